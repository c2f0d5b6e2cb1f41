package com.garbenor.waiqing.function;

import com.garbenor.im.IMConfigManager;
import com.garbenor.im.IMNotice;
import com.garbenor.im.IMNoticePlugin;
import com.garbenor.waiqing.WQApplication;

/**
 * The handler of a function's "new record" notice (FunctionManager.registerFunIMNoticeHandler):
 * each notice adds one to the function's sub unread count, or, with markOnly, just marks the
 * function as having news (the count stays 1). The status bar is told (NewNoticeNotificationManager)
 * unless the user turned off the notice's push key (a switch of the new-message settings; null:
 * none).
 */
public class AddFunctionSubUnreadIMNoticeProvider implements IMNoticePlugin{

	private final String	mFunId;
	private final String	mPushKey;
	private final boolean	mMarkOnly;

	public AddFunctionSubUnreadIMNoticeProvider(String funId, String pushKey){
		this(funId, pushKey, false);
	}

	public AddFunctionSubUnreadIMNoticeProvider(String funId, String pushKey, boolean markOnly){
		mFunId = funId;
		mPushKey = pushKey;
		mMarkOnly = markOnly;
	}

	@Override
	public void onHandleIMNotice(IMNotice notice) {
		boolean notify = mPushKey == null || IMConfigManager.getInstance().isNotify(mPushKey, true);
		WQApplication.addFunctionSubUnread(mFunId, mMarkOnly, notify);
	}
}
