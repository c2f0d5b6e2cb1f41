package com.garbenor.waiqing.ui.a.tabbutton;

import android.os.Bundle;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.clientvisit.CommentsTabButtonActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;

/**
 * Named in the intent of each page of a user's records (SystemUtils.addPluginClassName): once the
 * page has made its own tab buttons, the "latest comments" button is added to its tab bar, so the
 * comments on the records can be viewed from the page.
 */
public class TabButtonViewCommentPlugin extends ActivityPlugin<BaseActivity>{

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TabButtonAdapter adapter = WUtils.initBottomTabUI(mActivity);
		if(adapter != null){
			mActivity.registerPlugin(new CommentsTabButtonActivityPlugin(adapter));
		}
	}
}
