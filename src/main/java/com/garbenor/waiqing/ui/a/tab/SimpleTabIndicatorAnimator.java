package com.garbenor.waiqing.ui.a.tab;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.view.ViewPropertyAnimator;

/**
 * An indicator as wide as one tab, slid to the tab's place (all tabs equally wide).
 */
public class SimpleTabIndicatorAnimator implements TabIndicatorAnimator{

	private View mIndicator;
	private int mTabWidth;
	
	public SimpleTabIndicatorAnimator(View indicator, int tabWidth){
		mIndicator = indicator;
		mTabWidth = tabWidth;
		ViewGroup.LayoutParams lp = indicator.getLayoutParams();
		if(lp != null){
			lp.width = tabWidth;
			indicator.setLayoutParams(lp);
		}
	}
	
	@Override
	public void startAnimation(int position) {
		ViewPropertyAnimator.animate(mIndicator).translationX(position * mTabWidth).setDuration(200);
	}
}
