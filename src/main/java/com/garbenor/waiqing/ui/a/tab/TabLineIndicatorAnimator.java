/*
 * Slides one or more views under the chosen tab. Each view is sized to the provider's line width
 * and centred within the tab.
 */
package com.garbenor.waiqing.ui.a.tab;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * A line under the current tab, as wide as its title, centred in the tab; tab and line widths come
 * from the provider.
 */
public class TabLineIndicatorAnimator implements TabIndicatorAnimator{
	
	public static interface TabViewProvider{
		public int getTabWidth(int position);
		
		public int getLineWidth(int position);
	}

	private TabViewProvider mProvider;
	private List<View> mViews = new ArrayList<View>();
	
	public TabLineIndicatorAnimator(TabViewProvider provider){
		mProvider = provider;
	}
	
	public TabLineIndicatorAnimator addAnimatorView(View view){
		mViews.add(view);
		return this;
	}
	
	@Override
	public void startAnimation(int position) {
		int left = 0;
		// The tab's left edge is the sum of the earlier tabs' widths. With widths 100 and 120 and
		// a line of 60, position 1 gives left 100 and x = 100 + (120 - 60) / 2 = 130.
		for(int i = 0; i < position; ++i){
			left += mProvider.getTabWidth(i);
		}
		int lineWidth = mProvider.getLineWidth(position);
		int x = left + (mProvider.getTabWidth(position) - lineWidth) / 2;
		for(View v : mViews){
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			if(lp != null){
				lp.width = lineWidth;
				v.setLayoutParams(lp);
			}
			// Every view gets the same width and offset, animated over 200ms.
			ViewPropertyAnimator.animate(v).translationX(x).setDuration(200);
		}
	}
}
