/*
 * Shows the same verification card for messages the local user sent; only the acceptance test
 * differs from the parent.
 */
package com.garbenor.waiqing.ui.clientmanage.im;

import com.garbenor.im.XMessage;

public class DoVerifyViewRightProvider extends DoVerifyViewLeftProvider{

	public DoVerifyViewRightProvider(int msgType, DoVerifyViewUIDelegate delegate) {
		super(msgType, delegate);
	}	
	
	@Override
	public boolean acceptHandle(XMessage msg) {
		return msg.isFromSelf() && msg.getType() == mMsgType;
	}

}
