package com.garbenor.waiqing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list as tall as its rows, up to a maximum height (none: all rows), e.g. a drop-down or a list
 * inside a dialog.
 */
public class AdjustHeightListView extends ListView{

	private int mMaxHeight;
	
	public AdjustHeightListView(Context context) {
		super(context);
	}
	
	public AdjustHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setMaxHeight(int maxHeight){
		mMaxHeight = maxHeight;
		requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int limit = mMaxHeight > 0 ? mMaxHeight : Integer.MAX_VALUE >> 2;
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
	}
}
