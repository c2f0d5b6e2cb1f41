package com.garbenor.waiqing.ui.a.tabbutton;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.WUtils;

/**
 * Shows the screen's function unread count on one tab button (found by its id), as "label(n)",
 * and keeps it current when the count changes.
 */
public class TabButtonUnreadActivityPlugin extends ActivityPlugin<BaseActivity> implements BaseActivity.ActivityEventHandler{

	private TabButtonAdapter	mAdapter;
	private String				mId;
	
	public TabButtonUnreadActivityPlugin(TabButtonAdapter adapter, String id) {
		mAdapter = adapter;
		mId = id;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		activity.registerActivityEventHandlerEx(WQEventCode.Notify_Function_Unread_Changed, this);
		updateUnread();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateUnread();
	}

	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		updateUnread();
	}
	
	private void updateUnread(){
		int count = WQApplication.getFunctionUnread(WUtils.getFunId(mActivity));
		mAdapter.setTabButtonText(mId, count > 0 ? mId + "(" + count + ")" : mId);
	}
}
