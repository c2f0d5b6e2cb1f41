/*
 * Adds a "latest comments" tab button, plus an unread plugin for that button, when attached to an
 * activity. When that button is clicked it opens the configured comment screen. Clicks on other
 * buttons return false so other handlers can take them.
 */
package com.garbenor.waiqing.ui.clientvisit;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonUnreadActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class CommentsTabButtonActivityPlugin extends ActivityPlugin<BaseActivity> implements TabButtonClickActivityPlugin{

	public TabButtonAdapter mAdapter;
	
	private Class<?> mCommentActivityClass = CommentMessageActivity.class;
	
	public CommentsTabButtonActivityPlugin(TabButtonAdapter adapter) {
		mAdapter = adapter;
	}
	
	/**
	 * The screen of the comments the button opens.
	 */
	public CommentsTabButtonActivityPlugin setCommentActivityClass(Class<?> cls) {
		// Returns this for chaining. The class is read only on click, so it can be changed at any
		// time before that.
		mCommentActivityClass = cls;
		return this;
	}

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mAdapter.addItem(R.string.latest_comments,R.drawable.tab_btn_chat);
		activity.registerPlugin(new TabButtonUnreadActivityPlugin(mAdapter, activity.getString(R.string.latest_comments)));
	}
	
	@Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter,
			TabButtonAdapter.TabButtonInfo tbi) {
		boolean handle = false;
		// Matches by the button's label text, so the id compared here is a string rather than a
		// resource id.
		if(tbi.getId().equals(WUtils.getString(R.string.latest_comments))){
			SystemUtils.launchActivity(mActivity, mCommentActivityClass);
			handle = true;
		}
		return handle;
	}


}
