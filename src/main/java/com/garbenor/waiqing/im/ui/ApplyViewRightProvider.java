package com.garbenor.waiqing.im.ui;

import com.garbenor.im.XMessage;

/**
 * The same apply card for the messages of the type sent by the local user.
 */
public class ApplyViewRightProvider extends ApplyViewLeftProvider{

	public ApplyViewRightProvider(int msgType, ApplyViewUIDelegate delegate) {
		super(msgType, delegate);
	}

	@Override
	public boolean acceptHandle(XMessage msg) {
		return msg.isFromSelf() && msg.getType() == mMsgType;
	}
}
