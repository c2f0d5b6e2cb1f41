package com.garbenor.waiqing.ui.a.tab;

/**
 * Moves a tab strip's indicator to a tab.
 */
public interface TabIndicatorAnimator {
	public void startAnimation(int position);
}
