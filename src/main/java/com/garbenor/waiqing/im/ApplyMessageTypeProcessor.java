package com.garbenor.waiqing.im;

import com.garbenor.im.MessageTypeProcessor;
import com.garbenor.im.XMessage;
import com.garbenor.waiqing.utils.WUtils;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an apply message: the body's "json" attribute (id, status, applyinfo, typename, explain)
 * becomes the message's MessageApplyItem. Subclasses read other bodies in onCreateMessageApplyItem.
 */
public class ApplyMessageTypeProcessor implements MessageTypeProcessor{

	@Override
	public void onParseReceiveAttribute(XMessage msg, Message designObj, Message.Body body) {
		MessageApplyItem item = onCreateMessageApplyItem(msg, designObj, body);
		if(item != null){
			WQMessageUtils.setMessageApplyItem(msg, item);
		}
	}

	/**
	 * The card of the received body, or null when the body holds none.
	 */
	public MessageApplyItem onCreateMessageApplyItem(XMessage message, Message xmppMsg, Message.Body body){
		String content = body.attributes.getAttributeValue("json");
		if(content == null){
			return null;
		}
		try {
			JSONObject json = new JSONObject(content);
			return new MessageApplyItem(WUtils.safeGetString(json, "id"),
					WUtils.safeGetString(json, "status"), "",
					WUtils.safeGetString(json, "applyinfo"), WUtils.safeGetString(json, "typename"),
					WUtils.safeGetString(json, "explain"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onBuildSendXmlAttribute(Message designObj, XMessage msg, Message.Body body) {
	}
}
