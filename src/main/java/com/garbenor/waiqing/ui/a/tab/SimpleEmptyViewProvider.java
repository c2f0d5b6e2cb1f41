package com.garbenor.waiqing.ui.a.tab;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;

/**
 * The text a tab's list shows when it has nothing.
 */
public class SimpleEmptyViewProvider {

	private CharSequence mNoResultText;
	
	public void setNoResultText(CharSequence text){
		mNoResultText = text;
	}
	
	public void onShowTab(PullToRefreshActivity activity){
		if(mNoResultText != null){
			activity.setNoResultText(mNoResultText);
		}
	}
}
