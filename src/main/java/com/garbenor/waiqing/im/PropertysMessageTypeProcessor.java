package com.garbenor.waiqing.im;

import com.garbenor.im.XMessage;
import com.garbenor.waiqing.Propertys;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

/**
 * Keeps the values of a received body's "json" attribute as the message's Propertys (extObj).
 */
public class PropertysMessageTypeProcessor extends MessageTypeJsonProcessor{

	@Override
	public void onHandleJson(JSONObject jsonObject, XMessage message, Message packet) {
		message.setExtObj(new Propertys(jsonObject));
	}
}
