/*
 * Stand-in for the connection to the IM (XMPP) host, an outside server that can't be had here. It logs
 * a user in and carries message stanzas between the app and the host, over HTTP against the stand-in
 * back end (stubs/server: /im/login, /im/poll, /im/send) at the app's server base. Each stanza read
 * goes through the Reader the app wraps (its traffic counters see it), is parsed into a packet by
 * PacketParserUtils and handed to the listener on the connection's reader thread.
 */
package stubs.im;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class IMHostConnection {

	public interface PacketListener {
		void processPacket(Packet packet);
	}

	/** Told when the host ends the session (the user logged in elsewhere, or was logged out). */
	public interface SessionListener {
		void onSessionEnded();
	}

	/** The host's answer that the session is gone. */
	static class SessionEndedException extends IOException {
		SessionEndedException(String message) {
			super(message);
		}
	}

	/** Wraps the streams of the connection (e.g. to count the traffic). */
	public interface StreamWrapper {
		Reader wrapReader(Reader reader);

		Writer wrapWriter(Writer writer);
	}

	/** The host's error id for a session that is gone. */
	static final int SESSION_ENDED = 10002;

	/** How long the reader waits between two polls of the host. */
	public static long PollInterval = 500;

	private final String mHost;
	private StreamWrapper mWrapper;
	private SessionListener mSessionListener;
	private String mUser;
	private String mSession;
	private volatile boolean mConnected;
	private Thread mReader;

	/** host: the base URL of the server the app works with. */
	public IMHostConnection(String host) {
		mHost = host;
	}

	public void setStreamWrapper(StreamWrapper wrapper) {
		mWrapper = wrapper;
	}

	public void setSessionListener(SessionListener listener) {
		mSessionListener = listener;
	}

	/** Logs the user in; throws when the host refuses or can't be reached. */
	public void login(String user, String pwd) throws IOException {
		JSONObject reply = post("/im/login", "uid", user, "pwd", pwd);
		mUser = user;
		mSession = reply.optString("session");
		mConnected = true;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public String getUser() {
		return mUser;
	}

	/** Starts reading the stanzas the host holds for the user. */
	public void startReading(final PacketListener listener) {
		mReader = new Thread("im-reader") {
			@Override
			public void run() {
				while (mConnected) {
					try {
						JSONObject reply = post("/im/poll", "uid", mUser, "session", mSession);
						String stanzas = reply.optString("stanzas");
						if (stanzas.length() > 0) {
							Reader reader = new StringReader("<stream xmlns=\"jabber:client\">" + stanzas + "</stream>");
							if (mWrapper != null) {
								reader = mWrapper.wrapReader(reader);
							}
							parse(reader, listener);
						}
						Thread.sleep(PollInterval);
					} catch (InterruptedException e) {
						break;
					} catch (SessionEndedException e) {
						if (mConnected) {
							mConnected = false;
							mSession = null;
							if (mSessionListener != null) {
								mSessionListener.onSessionEnded();
							}
						}
						break;
					} catch (Exception e) {
						if (!mConnected) {
							break;
						}
						try {
							Thread.sleep(PollInterval * 4);
						} catch (InterruptedException e1) {
							break;
						}
					}
				}
			}
		};
		mReader.setDaemon(true);
		mReader.start();
	}

	private void parse(Reader reader, PacketListener listener) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(reader);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG && "message".equals(parser.getName())) {
				Packet packet = PacketParserUtils.parseMessage(parser);
				if (mConnected) {
					listener.processPacket(packet);
				}
			}
			eventType = parser.next();
		}
	}

	/** Sends one stanza (XML text) to the host. */
	public void send(String stanza) throws IOException {
		if (!mConnected) {
			throw new IOException("not connected");
		}
		StringWriter sw = new StringWriter();
		Writer writer = mWrapper == null ? sw : mWrapper.wrapWriter(sw);
		writer.write(stanza);
		writer.flush();
		post("/im/send", "uid", mUser, "session", mSession, "stanza", sw.toString());
	}

	public void disconnect() {
		mConnected = false;
		if (mReader != null) {
			mReader.interrupt();
			mReader = null;
		}
		if (mSession != null) {
			final String user = mUser;
			final String session = mSession;
			mSession = null;
			new Thread("im-logout") {
				@Override
				public void run() {
					try {
						post("/im/logout", "uid", user, "session", session);
					} catch (IOException e) {
					}
				}
			}.start();
		}
	}

	private JSONObject post(String path, String... keyValues) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keyValues[i + 1] == null ? "" : keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(mHost + path).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(sb.toString().getBytes("UTF-8"));
			os.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bo.write(buf, 0, n);
			}
			in.close();
			JSONObject reply = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
			if (reply.optInt("errorid", 0) == SESSION_ENDED) {
				throw new SessionEndedException(reply.optString("error"));
			}
			if (reply.optInt("errorid", 0) != 0) {
				throw new IOException(reply.optString("error"));
			}
			return reply;
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		} finally {
			conn.disconnect();
		}
	}
}
