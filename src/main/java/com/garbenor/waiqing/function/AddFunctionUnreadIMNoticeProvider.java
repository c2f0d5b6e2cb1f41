package com.garbenor.waiqing.function;

import com.garbenor.im.IMNotice;
import com.garbenor.im.IMNoticePlugin;
import com.garbenor.waiqing.WQApplication;

/**
 * The handler of a function's notice (FunctionManager.registerFunIMNoticeHandler): each notice
 * adds one to the function's unread count.
 */
public class AddFunctionUnreadIMNoticeProvider implements IMNoticePlugin{

	private final String mFunId;

	public AddFunctionUnreadIMNoticeProvider(String funId){
		mFunId = funId;
	}

	@Override
	public void onHandleIMNotice(IMNotice notice) {
		WQApplication.addFunctionUnread(mFunId);
	}
}
