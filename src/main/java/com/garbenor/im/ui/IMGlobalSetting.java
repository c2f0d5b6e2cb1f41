package com.garbenor.im.ui;

import com.garbenor.im.XMessage;

/**
 * Settings shared by the IM parts: msgFactory makes the messages (the app may put its own factory).
 */
public class IMGlobalSetting {

	public static MessageFactory msgFactory = new MessageFactory();

	public static class MessageFactory{
		public XMessage createXMessage(String id, int type){
			return new XMessage(id, type);
		}
	}
}
