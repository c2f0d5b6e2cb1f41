package com.garbenor.im;

import android.text.TextUtils;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.XApplication;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.IMGlobalSetting;

import org.jivesoftware.smack.packet.Message;

/**
 * Joins a message type to the IM: its config says which body type ("type" attribute of the body)
 * carries it and makes the processor that reads such bodies. Made once per type, it registers itself
 * as a manager.
 */
public class MessagePlugin {

	private final PluginConfig mConfig;
	private MessageTypeProcessor mProcessor;

	public MessagePlugin(PluginConfig config){
		mConfig = config;
		XApplication.addManager(this);
	}

	public PluginConfig getConfig(){
		return mConfig;
	}

	synchronized MessageTypeProcessor getMessageTypeProcessor(){
		if(mProcessor == null){
			mProcessor = mConfig.createMessageTypeProcessor();
		}
		return mProcessor;
	}

	/**
	 * The XMessage of a received chat message: of the type whose body type the body names (plain text
	 * when none does), filled by that type's processor.
	 */
	static XMessage createReceiveMessage(Message m, Message.Body body){
		String bodyType = body.attributes.getAttributeValue("type");
		MessagePlugin plugin = null;
		if(!TextUtils.isEmpty(bodyType)){
			for(MessagePlugin p : XApplication.getManagers(MessagePlugin.class)){
				if(bodyType.equals(p.mConfig.getBodyType())){
					plugin = p;
					break;
				}
			}
		}
		XMessage xm = IMGlobalSetting.msgFactory.createXMessage(XMessage.buildMessageId(),
				plugin == null ? XMessage.TYPE_TEXT : plugin.mConfig.mMessageType);
		String from = IMKernel.removeSuffix(m.getFrom());
		xm.setUserId(from);
		xm.setUserName(m.attributes.getAttributeValue("nick"));
		xm.setFromSelf(IMKernel.isLocalUser(from));
		xm.setContent(body.getMessage());
		xm.setSendTime(XApplication.getFixSystemTime());
		if(plugin != null){
			MessageTypeProcessor processor = plugin.getMessageTypeProcessor();
			if(processor != null){
				processor.onParseReceiveAttribute(xm, m, body);
			}
		}
		return xm;
	}

	public static abstract class PluginConfig{

		protected int mMessageType;

		private String mBodyType;

		public PluginConfig(int messageType){
			mMessageType = messageType;
		}

		public int getMessageType(){
			return mMessageType;
		}

		public PluginConfig setBodyType(String bodyType){
			mBodyType = bodyType;
			return this;
		}

		public String getBodyType(){
			return mBodyType;
		}

		public abstract MessageTypeProcessor createMessageTypeProcessor();

		/**
		 * The plugin this message type adds to a chat screen (its views, its opener), or null.
		 */
		public ActivityBasePlugin createChatActivityPlugin(ChatActivity activity){
			return null;
		}
	}
}
