package com.garbenor.waiqing.ui.clientmanage.analysis;

import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The clients a member of staff follows (the client list of that follower).
 */
public class FollowListBuilder extends ClientAnalyzeeListActivity.Builder {

	private static final long serialVersionUID = 1L;

	@Override
	public ClientAnalyzeeListActivity.Builder setUserIdAndName(String uid, String uname) {
		// the client list names the follower "follow_id"
		addHttpValue("follow_id", uid);
		return super.setUserIdAndName(uid, uname);
	}

	public void buildTitle(){
		buildTitle(mTimeStr, mUserName, mClientTypeName, WUtils.getString(R.string.clientmanage_analyzee_follow_list));
	}

	@Override
	boolean isClientRow() {
		return true;
	}

	@Override
	String getValueKey() {
		return null;
	}
}
