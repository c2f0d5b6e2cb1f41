/*
 * Registers the H5 message type with the chat layer and turns received "notice2" bodies into a
 * display name, content and url read from a JSON attribute. One object serves as plugin config,
 * chat screen plugin and message type processor, so its factory methods hand back itself. Once the
 * chat screen finishes initialising, it registers an opener that passes the message url to every
 * WebManager.
 */
package com.garbenor.web.message.h5;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.XApplication;
import com.garbenor.im.MessagePlugin;
import com.garbenor.im.MessageTypeProcessor;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.IMMessageAdapter;
import com.garbenor.web.WebManager;
import com.garbenor.web.message.XMessageType;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class H5MessagePluginConfig extends MessagePlugin.PluginConfig
	implements ChatActivity.AddMessageViewProviderPlugin,ChatActivity.ChatActivityInitFinishPlugin,MessageTypeProcessor{
	
	public H5MessagePluginConfig(){
		super(XMessageType.TYPE_H5);
		
		setBodyType("notice2");
	}
	
	@Override
	public void onBuildSendXmlAttribute(Message designObj, XMessage msg,Message.Body body) {
	}

	@Override
	public void onParseReceiveAttribute(XMessage msg, Message designObj, Message.Body body) {
		try {
            // The "json" attribute must hold detail_url, group_name, title and content. getString
            // throws JSONException if any is missing, and since all four are read before any
            // setter runs, the message is then left unchanged.
            JSONObject json = new JSONObject(body.attributes.getAttributeValue("json"));
            String detail_url = json.getString("detail_url");
            String groupName = json.getString("group_name");
            String title = json.getString("title");
            String content = json.getString("content");
            // Example: group "Sales" and title "Notice" give "Sales-Notice", while an empty group
            // gives just "Notice".
            if (TextUtils.isEmpty(groupName)) {
                msg.setDisplayName(title);
            } else {
                msg.setDisplayName(groupName + "-" + title);
            }
            msg.setContent(content);
            msg.setUrl(detail_url);
            // The whole parsed object stays on the message, so later code can read fields beyond
            // the four used here.
            msg.setExtObj(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	@Override
	public void onAddMessageViewProvider(IMMessageAdapter adapter) {
		adapter.addIMMessageViewProvider(new H5MessageLeftProvider());
	}

	@Override
	public ActivityBasePlugin createChatActivityPlugin(ChatActivity activity) {
		// Returns this same instance, so one object adds view providers, reacts to init and
		// processes the type.
		return this;
	}
	
	@Override
	public MessageTypeProcessor createMessageTypeProcessor() {
		return this;
	}

	@Override
	public void onChatActivityInitFinish(ChatActivity activity) {
		// The opener is keyed by this config's message type, so only H5 messages reach it.
		activity.registerMessageOpener(mMessageType, new H5MessageOpener());
	}
	
	public static class H5MessageOpener implements ChatActivity.MessageOpener{

		@Override
		public void onOpenMessage(XMessage msg, ChatActivity ac) {
			// Each registered WebManager is asked to open the url, with an empty title and an
			// empty Bundle. With none registered, opening does nothing.
			for(WebManager webManager : XApplication.getManagers(WebManager.class)){
				webManager.lunchWebViewActivity(ac, msg.getUrl(), "", new Bundle());
			}
		}
	}
}
