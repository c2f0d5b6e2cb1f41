package com.garbenor.waiqing.im;

import com.garbenor.im.IMConfigManager;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.XMessageRecentChatProvider;

/**
 * A conversation's messages are notified while the user's push switch (key) is on; on by default.
 */
public class SimpleMessageNotifyProvider implements XMessageRecentChatProvider.MessageNotifyProvider{

	private String mPushKey;

	public SimpleMessageNotifyProvider(String pushKey){
		mPushKey = pushKey;
	}

	@Override
	public boolean isNotify(XMessage msg) {
		return IMConfigManager.getInstance().isNotify(mPushKey, true);
	}
}
