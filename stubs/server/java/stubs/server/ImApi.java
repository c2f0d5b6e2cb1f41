// Stand-in IM (XMPP) host, part of the stand-in back end: logs a user in (uid and plain password), holds
// the message stanzas queued for each user until the app's IM connection polls them (stubs/java
// stubs.im.IMHostConnection), and keeps what the app sends. The server's notices (fun_changed, locate,
// uploadlocation, dynamic, fence_warning, stay_supervision...) are queued with notice(...).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

public class ImApi {

	private static final Map<String, String> sessions = new HashMap<String, String>();
	private static final Map<String, List<String>> queues = new HashMap<String, List<String>>();

	static void register(StubServer s) {
		s.route("/im/login", ImApi::login);
		s.route("/im/poll", r -> {
			String uid = session(r);
			JsonObject reply = new JsonObject();
			StringBuilder sb = new StringBuilder();
			synchronized (queues) {
				List<String> q = queues.remove(uid);
				if (q != null) {
					for (String stanza : q) {
						sb.append(stanza);
					}
				}
			}
			reply.addProperty("stanzas", sb.toString());
			return reply;
		});
		s.route("/im/send", r -> {
			JsonObject sent = new JsonObject();
			sent.addProperty("from", session(r));
			sent.addProperty("stanza", r.str("stanza", ""));
			sent.addProperty("time", System.currentTimeMillis() / 1000);
			r.store().add("im_sent", sent);
			return new JsonObject();
		});
		s.route("/im/logout", r -> {
			synchronized (sessions) {
				sessions.remove(r.str("session", ""));
			}
			return new JsonObject();
		});
	}

	static JsonObject login(Req r) throws ApiError {
		JsonObject u = r.store().find("users", "uid", r.str("uid"));
		if (u == null || !u.get("pwd").getAsString().equals(r.str("pwd", ""))) {
			throw new ApiError(10001, "IM登录失败");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		synchronized (sessions) {
			sessions.put(token, u.get("uid").getAsString());
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("session", token);
		return reply;
	}

	private static String session(Req r) throws ApiError {
		synchronized (sessions) {
			String uid = sessions.get(r.str("session", ""));
			if (uid == null) {
				throw new ApiError(10002, "IM未登录");
			}
			return uid;
		}
	}

	/** Queues a message stanza (XML text) for the user. */
	public static void queue(String uid, String stanza) {
		synchronized (queues) {
			List<String> q = queues.get(uid);
			if (q == null) {
				q = new ArrayList<String>();
				queues.put(uid, q);
			}
			q.add(stanza);
		}
	}

	/** Queues a server notice for the user: an "event" of kind "notice" with its type, subtype and content. */
	public static void notice(String uid, String type, String subtype, String content) {
		queue(uid, "<message from=\"admin@im\" nick=\"系统通知\"><event kind=\"notice\" type=\"" + escape(type)
				+ "\" subtype=\"" + escape(subtype == null ? "" : subtype) + "\">" + escape(content) + "</event></message>");
	}

	/** True while the user has an IM session. */
	public static boolean isOnline(String uid) {
		synchronized (sessions) {
			return sessions.containsValue(uid);
		}
	}

	/** The records of a store collection (e.g. "im_sent": the stanzas the app sent), oldest first. */
	public static JsonArray records(String collection) {
		StubServer s = StubServer.get();
		synchronized (s.store) {
			return s.store.toArray(s.store.collection(collection));
		}
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
