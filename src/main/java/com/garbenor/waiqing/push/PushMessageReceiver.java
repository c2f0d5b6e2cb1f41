/*
 * Receives Baidu push payloads, parses them as XMPP message XML with Smack, and either posts one
 * status-bar notification or passes a notice to plugins. onBind stores the push user id as the
 * push token. onMessage walks the XML events: a message with no "event" extension must pass
 * config, per-contact and filter-plugin checks, and a "notice" event goes to IMNoticePushPlugin
 * managers instead. The static fields persist across calls to throttle sound and vibration and to
 * vary the ticker text.
 */
package com.garbenor.waiqing.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMConfigManager;
import com.garbenor.im.IMKernel;
import com.garbenor.im.IMNotice;
import com.garbenor.im.MessageNotifyManager;
import com.garbenor.im.extention.push.IMNoticePushPlugin;
import com.garbenor.im.extention.push.PushManager;
import com.garbenor.im.protocol.MessageEventProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing_core.R;

import java.io.StringReader;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageEvent;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PushMessageReceiver extends com.baidu.android.pushservice.PushMessageReceiver {
   
	static{
		// Runs once when the class loads, so parseMessage can return a MessageEvent extension for
		// "event" elements in either the jabber:client or the empty namespace.
		ProviderManager.getInstance().addExtensionProvider("event", "jabber:client", new MessageEventProvider());
        ProviderManager.getInstance().addExtensionProvider("event", "", new MessageEventProvider());
	}
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Time in milliseconds of the last posted notification; it starts at 0, so the first
	 * notification always counts as new.
	 */
	private static long mLastNotifyTime;
	private static boolean tickerflag;
    @Override
    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId) {
        // An errorCode of 0 means binding succeeded, and the push userId becomes the token.
        if(errorCode==0){
        	XApplication.getLogger().info("Push Bind Success");
        	PushManager.getInstance().setPushToken(userId);
        }else{
        	XApplication.getLogger().info("Push Bind Fail:"+errorCode);
        }
    }
 
    @Override
    public void onMessage(final Context context, String message,
            String customContentString) {
    	
    	
    	try{
    		XApplication.getLogger().info("push message:"+message);
    		// When login is not possible, push work is stopped altogether and the message is
    		// dropped.
    		if(!IMKernel.canLogin()){
    			com.baidu.android.pushservice.PushManager.stopWork(context);
    			return;
    		}
    		// This is the default text, used when no nick is found.
    		String showText = context.getString(R.string.has_push_message);
    		XmlPullParser xmlPullParser =XmlPullParserFactory.newInstance().newPullParser();
    		xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            xmlPullParser.setInput(new StringReader(message));
			int eventType = xmlPullParser.getEventType();
			boolean isTextMessage;
			do{
				isTextMessage = false;
				// Only message start tags are parsed; parseMessage consumes the element, and
				// next() resumes after it.
				if (eventType == XmlPullParser.START_TAG && "message".equals(xmlPullParser.getName())) {
    				Message m = (Message)PacketParserUtils.parseMessage(xmlPullParser);
    				MessageEvent messageEvent = (MessageEvent)m.getExtension("event", "jabber:client");
					// A missing event marks an ordinary chat message; each failed check returns
					// without notifying.
					if(messageEvent == null){
						if(!IMConfigManager.getInstance().isReceiveNewMessageNotify()){
	    					return;
	    				}
						// The local part of the sender JID is used as the key for the per-contact
						// notify setting.
						String id = StringUtils.parseName(m.getFrom());
						if(!MessageNotifyManager.getInstance().isNotify(id)){
							return;
						}
    					if(TextUtils.isEmpty(m.getBody())){
    						return;
    					}
    					// Any plugin that returns true suppresses the notification.
    					for(MessagePushFilterPlugin plugin:XApplication.getManagers(MessagePushFilterPlugin.class)){
    						if(plugin.isFilterMessage(m)){
    							return;
    						}
    					}
    					String nick = m.attributes.getAttributeValue("nick");
    					if(!TextUtils.isEmpty(nick)){
    						showText = context.getString(R.string.statusbar_single_contact_text_notify,nick);
    					}
					}else{
						
						// Events of any other kind fall through to the generic notification with
						// the default text.
						if("notice".equals(messageEvent.mAttris.getAttributeValue("kind"))){
							String title = m.attributes.getAttributeValue("nick");
        					final IMNotice im = new IMNotice(IMKernel.removeSuffix(m.getFrom()), title, messageEvent);
                        	// Plugins run on a background thread, and the return skips the
                        	// status-bar notification.
                        	XApplication.runOnBackground(new Runnable() {
								
								@Override
								public void run() {
									for(IMNoticePushPlugin plugin:XApplication.getManagers(IMNoticePushPlugin.class)){
		        						plugin.onHandlePushIMNotice(im);
		        					}
								}
							});
                        	
                        	return;
						}
					}
				}
				eventType = xmlPullParser.next();
			}while(eventType!=XmlPullParser.END_DOCUMENT);
			
    		StringBuffer sb = new StringBuffer();
    		
    		sb.append(showText);
    		if(sb.length()>0){
	    		NotificationManager nm = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));

	            Intent notifyIntent = new Intent(XApplication.getApplication(), MainActivity.class);
	            notifyIntent
	                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for every
	            // notification.
	            PendingIntent pi=PendingIntent.getActivity(XApplication.getApplication(), 0, notifyIntent,
	            		PendingIntent.FLAG_UPDATE_CURRENT);
	            Notification notification =SystemUtils.getNotification(
	            		XApplication.getApplication().getString(R.string.app_name), 
	            		R.drawable.ic_launcher, sb.toString(), 
	            		tickerflag?showText+" ":showText, pi);
	            
	            long lastNotifyCurrentTime = System.currentTimeMillis();
	            final boolean bNew = lastNotifyCurrentTime - mLastNotifyTime <= 2000 ? false : true;
	            mLastNotifyTime = lastNotifyCurrentTime;
	            if(bNew){
		            if(IMConfigManager.getInstance().isReceiveNewMessageSoundNotify()){
		            	notification.defaults |= Notification.DEFAULT_SOUND;
		            }
		            if(IMConfigManager.getInstance().isReceiveNewMessageVibrateNotify()){
		            	notification.defaults |= Notification.DEFAULT_VIBRATE;
		            }
	            }
	            // Plain assignment replaces any flags set earlier; FLAG_AUTO_CANCEL removes the
	            // notification when tapped.
	            notification.flags = Notification.FLAG_AUTO_CANCEL;
	            tickerflag = tickerflag?isTextMessage:true;
	            // The fixed id makes each push replace the previous notification instead of
	            // stacking.
	            nm.notify(NOTIFICATION_ID, notification);
    		}
    	}catch(Exception e){
    		// Any parsing or notification error is printed and swallowed, so nothing is shown.
    		e.printStackTrace();
    		
    	}
    }
 
    /**
     * This callback and the remaining ones have empty bodies, so those push events are ignored.
     */
    @Override
    public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {

    }
 
    @Override
    public void onNotificationArrived(Context context, String title,
            String description, String customContentString) {

    }
 
    @Override
    public void onSetTags(Context context, int errorCode,
            List<String> successTags, List<String> failTags, String requestId) {

    }
 
    @Override
    public void onDelTags(Context context, int errorCode,
            List<String> successTags, List<String> failTags, String requestId) {

    }
 
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
            String requestId) {

    }
 
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {

    }
}
