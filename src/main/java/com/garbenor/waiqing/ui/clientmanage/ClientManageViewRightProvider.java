package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.im.XMessage;

/**
 * The same client card for client messages the local user sent.
 */
public class ClientManageViewRightProvider extends ClientManageViewLeftProvider{

	public ClientManageViewRightProvider(int msgType) {
		super(msgType);
	}

	@Override
	public boolean acceptHandle(XMessage msg) {
		return msg.isFromSelf() && msg.getType() == mMsgType;
	}
}
