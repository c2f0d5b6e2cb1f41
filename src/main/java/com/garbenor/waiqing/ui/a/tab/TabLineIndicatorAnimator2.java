/*
 * Moves a single line view to the chosen tab. The provider gives the line's left and width; the
 * width goes into the layout params, and the left is reached by a 200ms translation.
 */
package com.garbenor.waiqing.ui.a.tab;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.view.ViewPropertyAnimator;

/**
 * A line under the current tab of a tab widget, placed and sized by its line provider.
 */
public class TabLineIndicatorAnimator2 implements TabIndicatorAnimator{
	
	public static interface LineProvider{
		public int getLineLeft(int position);
		
		public int getLineWidth(int position);
	}
	
	/**
	 * The line spans the tab's child view of the widget.
	 */
	public static class SimpleLineProvider implements LineProvider{
		private ViewGroup mTabWidget;
		
		public SimpleLineProvider(ViewGroup tabWidget){
			mTabWidget = tabWidget;
		}

		@Override
		public int getLineLeft(int position) {
			// The position is used directly as the widget's child index, so the line matches a tab
			// only when the children are the tabs in order.
			View v = mTabWidget.getChildAt(position);
			// A missing child gives 0 for both the left and the width.
			return v == null ? 0 : v.getLeft();
		}

		@Override
		public int getLineWidth(int position) {
			View v = mTabWidget.getChildAt(position);
			return v == null ? 0 : v.getWidth();
		}
	}

	private View mLine;
	private LineProvider mLineProvider;
	
	public TabLineIndicatorAnimator2(ViewGroup tabWidget, View line, LineProvider provider){
		mLine = line;
		mLineProvider = provider;
	}
	
	@Override
	public void startAnimation(int position) {
		ViewGroup.LayoutParams lp = mLine.getLayoutParams();
		int width = mLineProvider.getLineWidth(position);
		// A width of 0 leaves the line's last width in place, while a left of 0 still moves the
		// line to the start.
		if(lp != null && width > 0){
			lp.width = width;
			mLine.setLayoutParams(lp);
		}
		ViewPropertyAnimator.animate(mLine).translationX(mLineProvider.getLineLeft(position)).setDuration(200);
	}
}
