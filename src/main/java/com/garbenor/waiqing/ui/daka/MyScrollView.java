/*
 * A NestedScrollView that passes touch dispatch straight to its parent class, with the three
 * standard view constructors.
 */
package com.garbenor.waiqing.ui.daka;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class MyScrollView extends NestedScrollView {

    public MyScrollView(Context context){
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
        return super.dispatchTouchEvent(me);
    }

}
