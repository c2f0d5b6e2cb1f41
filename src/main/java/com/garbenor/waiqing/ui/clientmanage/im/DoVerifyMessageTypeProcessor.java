/*
 * Turns an incoming chat message's json body attribute into a DoVerityItem stored as the message's
 * extra object. The item holds cli_id, status and cli_name, plus the local user as uid. Building
 * outgoing messages adds nothing.
 */
package com.garbenor.waiqing.ui.clientmanage.im;

import com.garbenor.core.XApplication;
import com.garbenor.im.MessageTypeProcessor;
import com.garbenor.im.XMessage;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class DoVerifyMessageTypeProcessor implements MessageTypeProcessor {
	
	@Override
	public void onParseReceiveAttribute(XMessage message, org.jivesoftware.smack.packet.Message smackmsg,
			Message.Body body) {
		try {
            // Invalid JSON is caught and printed, leaving the message without an extra object;
            // missing keys become empty strings through optString.
            JSONObject jsonObject = new JSONObject(body.attributes.getAttributeValue("json"));
            String id = jsonObject.optString("cli_id");
            String status = jsonObject.optString("status");
            String cliName = jsonObject.optString("cli_name");
            DoVerityItem doVerityItem = new DoVerityItem(id);
            doVerityItem.setStatus(status);
            doVerityItem.setCliName(cliName);
			doVerityItem.setUid(XApplication.GetLocalUser());
			message.setExtObj(doVerityItem);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onBuildSendXmlAttribute(org.jivesoftware.smack.packet.Message smackmsg, XMessage message,
			Message.Body body) {
	}

}
