package com.garbenor.im;

import android.content.Context;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.EventCode;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.IMServicePlugin;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.im.protocol.MessageEventProvider;
import com.garbenor.im.ui.IMGlobalSetting;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.model.ServerInfo;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageEvent;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

import stubs.im.IMHostConnection;

/**
 * The IM kernel: the user whose session the app holds (kept across restarts, so the app can come back
 * logged in), the user module started for that user (the UserInitialListener and UserReleaseListener
 * managers follow it), and the connection to the IM host. The host's notices (message stanzas with an
 * "event" of kind "notice") go to the IMNoticePlugin managers and the IM_Notice event; its chat
 * messages become XMessages handed to the recent chats (HandleRecentChat).
 */
public class IMKernel {

	private static final String KEY_User = "user";
	private static final String KEY_Pwd = "im_pwd";

	static{
		ProviderManager.getInstance().addExtensionProvider("event", "jabber:client", new MessageEventProvider());
		ProviderManager.getInstance().addExtensionProvider("event", "", new MessageEventProvider());
	}

	private static IMKernel instance = new IMKernel();

	private String mUserId;
	private boolean mUserInitial;
	private IMHostConnection mConnection;
	/** Logins to the host one at a time (a later login there ends the user's other session). */
	private final Object mLoginLock = new Object();
	private final List<IMBasePlugin> mIMPlugins = new ArrayList<IMBasePlugin>();

	public static IMKernel getInstance(){
		return instance;
	}

	private IMKernel(){
	}

	/**
	 * Remembers the user and password the app logged in with and logs the user in to the IM host.
	 */
	public static void login(String userId, String pwd){
		SharedPreferenceDefine.setStringValue(KEY_User, userId);
		SharedPreferenceDefine.setStringValue(KEY_Pwd, pwd);
		getInstance().connect(userId, pwd);
	}

	/**
	 * True when a user's login is remembered, so the app may open without the login screen.
	 */
	public static boolean canLogin(){
		return !TextUtils.isEmpty(SharedPreferenceDefine.getStringValue(KEY_User, null))
				&& !TextUtils.isEmpty(SharedPreferenceDefine.getStringValue(KEY_Pwd, null));
	}

	public static String getLocalUser(){
		String user = getInstance().mUserId;
		if(user == null){
			user = SharedPreferenceDefine.getStringValue(KEY_User, "");
		}
		return user;
	}

	public static boolean isLocalUser(String userId){
		return !TextUtils.isEmpty(userId) && TextUtils.equals(removeSuffix(userId), getLocalUser());
	}

	/**
	 * An IM address "uid@host/resource" gives "uid".
	 */
	public static String removeSuffix(String from){
		if(from == null){
			return null;
		}
		int index = from.indexOf('@');
		if(index < 0){
			index = from.indexOf('/');
		}
		return index >= 0 ? from.substring(0, index) : from;
	}

	public static boolean isInBackground(Context context){
		return SystemUtils.isInBackground(context);
	}

	public boolean isFoceground(){
		return !isInBackground(XApplication.getApplication());
	}

	public String getUserId(){
		return mUserId;
	}

	public boolean isUserInitial(){
		return mUserInitial;
	}

	public synchronized boolean isConnected(){
		return mConnection != null && mConnection.isConnected();
	}

	/**
	 * Starts the user's module: the user's listeners learn who is logged in (autoLogin: the app came
	 * back with a remembered login, which also logs in to the IM host again).
	 */
	public void initialUserModule(String userId, boolean autoLogin){
		if(mUserInitial && TextUtils.equals(userId, mUserId)){
			return;
		}
		if(mUserInitial){
			releaseUserModule();
		}
		mUserId = userId;
		mUserInitial = true;
		for(UserInitialListener l : XApplication.getManagers(UserInitialListener.class)){
			l.onUserInitial(userId, autoLogin);
		}
		if(autoLogin && canLogin()){
			connect(userId, SharedPreferenceDefine.getStringValue(KEY_Pwd, ""));
		}
	}

	/**
	 * Ends the user's module: the IM connection closes and the remembered login is forgotten (logout).
	 */
	public void releaseUserModule(){
		String userId = mUserId;
		boolean connected = disconnect();
		mUserInitial = false;
		mUserId = null;
		SharedPreferenceDefine.remove(KEY_User);
		SharedPreferenceDefine.remove(KEY_Pwd);
		if(userId != null){
			for(UserReleaseListener l : XApplication.getManagers(UserReleaseListener.class)){
				l.onUserRelease(userId);
			}
		}
		if(connected){
			AndroidEventManager.getInstance().runEvent(EventCode.IM_LoginOuted);
		}
	}

	/**
	 * Logs in to the IM host on a background thread; the IM plugins of the IMServicePlugin managers
	 * start once it is connected.
	 */
	private void connect(final String userId, final String pwd){
		disconnect();
		final IMHostConnection connection = new IMHostConnection(getIMHost());
		connection.setStreamWrapper(new IMHostConnection.StreamWrapper() {
			@Override
			public Reader wrapReader(Reader reader) {
				for(IMDataPlugin p : XApplication.getManagers(IMDataPlugin.class)){
					reader = p.onCreateReaderWrapper(reader);
				}
				return reader;
			}

			@Override
			public Writer wrapWriter(Writer writer) {
				for(IMDataPlugin p : XApplication.getManagers(IMDataPlugin.class)){
					writer = p.onCreateWriterWrapper(writer);
				}
				return writer;
			}
		});
		connection.setSessionListener(new IMHostConnection.SessionListener() {
			@Override
			public void onSessionEnded() {
				synchronized (IMKernel.this) {
					if(mConnection != connection){
						return;
					}
				}
				disconnect();
				AndroidEventManager.getInstance().runEvent(EventCode.IM_LoginOuted);
			}
		});
		synchronized (this) {
			mConnection = connection;
		}
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				try{
					synchronized (mLoginLock) {
						synchronized (IMKernel.this) {
							if(mConnection != connection){
								return;
							}
						}
						connection.login(userId, pwd);
					}
				}catch(Exception e){
					XApplication.getLogger().info("IM login fail:" + e.getMessage());
					return;
				}
				synchronized (IMKernel.this) {
					if(mConnection != connection){
						connection.disconnect();
						return;
					}
					for(IMServicePlugin p : XApplication.getManagers(IMServicePlugin.class)){
						IMBasePlugin plugin = p.createIMPlugin();
						if(plugin != null){
							mIMPlugins.add(plugin);
							plugin.onInitial(IMKernel.this);
						}
					}
				}
				connection.startReading(new IMHostConnection.PacketListener() {
					@Override
					public void processPacket(Packet packet) {
						if(packet instanceof Message){
							onReceiveMessage((Message)packet);
						}
					}
				});
			}
		});
	}

	/**
	 * The IM host: the server the app works with, else the company's server it learned at login.
	 */
	private static String getIMHost(){
		String host = XApplication.GetHttpBaseUrl();
		if(TextUtils.isEmpty(host)){
			ServerInfo info = ServerInfo.read();
			host = info == null || info.url == null ? "" : info.url;
		}
		return host;
	}

	/**
	 * Closes the IM connection; true when there was one.
	 */
	private boolean disconnect(){
		List<IMBasePlugin> plugins;
		boolean had;
		synchronized (this) {
			had = mConnection != null;
			if(mConnection != null){
				mConnection.disconnect();
				mConnection = null;
			}
			plugins = new ArrayList<IMBasePlugin>(mIMPlugins);
			mIMPlugins.clear();
		}
		for(IMBasePlugin plugin : plugins){
			plugin.onRelease();
		}
		return had;
	}

	/**
	 * Sends one stanza to the IM host; false when not connected or the host can't be reached.
	 */
	boolean sendStanza(String stanza){
		IMHostConnection connection;
		synchronized (this) {
			connection = mConnection;
		}
		if(connection == null || !connection.isConnected()){
			return false;
		}
		try{
			connection.send(stanza);
			return true;
		}catch(Exception e){
			XApplication.getLogger().info("IM send fail:" + e.getMessage());
			return false;
		}
	}

	/**
	 * Sends a text to a user (on a background thread); the message joins the chat with him at once.
	 */
	public void sendTextMessage(String toUserId, String toUserName, String text){
		final String stanza = "<message to=\"" + escape(toUserId) + "\" type=\"chat\"><body>" + escape(text) + "</body></message>";
		XMessage xm = IMGlobalSetting.msgFactory.createXMessage(XMessage.buildMessageId(), XMessage.TYPE_TEXT);
		xm.setUserId(toUserId);
		xm.setUserName(toUserName);
		xm.setFromSelf(true);
		xm.setReaded(true);
		xm.setContent(text);
		xm.setSendTime(XApplication.getFixSystemTime());
		AndroidEventManager.getInstance().runEvent(EventCode.HandleRecentChat, xm);
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				sendStanza(stanza);
			}
		});
	}

	private static String escape(String s){
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * A notice goes to the IMNoticePlugin managers and then to the IM_Notice listeners; a chat message
	 * goes to the recent chats.
	 */
	void onReceiveMessage(Message m){
		MessageEvent me = (MessageEvent)m.getExtension(MessageEvent.ELEMENT_NAME, MessageEvent.NAMESPACE);
		if(me != null){
			if("notice".equals(me.mAttris.getAttributeValue("kind"))){
				IMNotice notice = new IMNotice(removeSuffix(m.getFrom()), m.attributes.getAttributeValue("nick"), me);
				notice.mTime = XApplication.getFixSystemTime();
				for(IMNoticePlugin plugin : XApplication.getManagers(IMNoticePlugin.class)){
					try{
						plugin.onHandleIMNotice(notice);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				AndroidEventManager.getInstance().runEvent(EventCode.IM_Notice, notice);
			}
			return;
		}
		Message.Body body = m.getBodies().isEmpty() ? null : m.getBodies().get(0);
		if(body == null){
			return;
		}
		XMessage xm = MessagePlugin.createReceiveMessage(m, body);
		AndroidEventManager.getInstance().runEvent(EventCode.HandleRecentChat, xm);
	}
}
