package com.garbenor.waiqing.im;

import com.garbenor.im.MessageTypeProcessor;
import com.garbenor.im.XMessage;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a received body's "json" attribute and hands the object to onHandleJson; a body without
 * valid JSON leaves the message as it is.
 */
public abstract class MessageTypeJsonProcessor implements MessageTypeProcessor{

	@Override
	public void onParseReceiveAttribute(XMessage msg, Message designObj, Message.Body body) {
		String content = body.attributes.getAttributeValue("json");
		if(content == null){
			return;
		}
		try {
			onHandleJson(new JSONObject(content), msg, designObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public abstract void onHandleJson(JSONObject jsonObject, XMessage message, Message packet);

	@Override
	public void onBuildSendXmlAttribute(Message designObj, XMessage msg, Message.Body body) {
	}
}
