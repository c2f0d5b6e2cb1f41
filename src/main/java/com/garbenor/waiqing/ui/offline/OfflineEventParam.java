package com.garbenor.waiqing.ui.offline;

import android.app.Activity;

import com.garbenor.waiqing.utils.WUtils;

/**
 * Rides on a request's event: the screen's function (and parent function) and whether the screen
 * works offline, in which case OfflineManager answers the request from the phone's data.
 */
public class OfflineEventParam {

	public final String		mFunId;
	public final String		mParentFunId;
	public final boolean	mOffline;

	public OfflineEventParam(Activity activity) {
		mFunId = WUtils.getFunId(activity);
		mParentFunId = WUtils.getParentFunId(activity);
		mOffline = WUtils.isOfflineMode(activity);
	}
}
