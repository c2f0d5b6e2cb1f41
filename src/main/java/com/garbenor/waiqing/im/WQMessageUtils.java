package com.garbenor.waiqing.im;

import com.garbenor.im.XMessage;

/**
 * Message helpers of the app's function message types.
 */
public class WQMessageUtils {

	/**
	 * The first message type of a function's own message types (base + 1, base + 2...): ten per
	 * function id, above the fixed types of the IM and the apply/approval messages.
	 */
	public static int getFunMessageTypeBase(String funId){
		return 10000 + Integer.parseInt(funId) * 10;
	}

	/**
	 * The apply card of the message, or null when it holds none.
	 */
	public static MessageApplyItem getMessageApplyItem(XMessage message){
		Object obj = message.getExtObj();
		if(obj instanceof MessageApplyItem){
			return (MessageApplyItem)obj;
		}
		return null;
	}

	public static void setMessageApplyItem(XMessage message, MessageApplyItem item){
		message.setExtObj(item);
	}
}
