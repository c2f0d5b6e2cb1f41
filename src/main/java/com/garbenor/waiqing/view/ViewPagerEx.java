package com.garbenor.waiqing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A view pager that, while asked to, keeps its parents from taking the touches it gets (so
 * pages swipe inside scrolling or sliding parents).
 */
public class ViewPagerEx extends ViewPager{

	private boolean mUseDisallowInterceptTouch = true;
	
	public ViewPagerEx(Context context) {
		super(context);
	}
	
	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setUseDisallowInterceptTouch(boolean use){
		mUseDisallowInterceptTouch = use;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(mUseDisallowInterceptTouch && getParent() != null){
			getParent().requestDisallowInterceptTouchEvent(ev.getAction() != MotionEvent.ACTION_UP
					&& ev.getAction() != MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}
}
