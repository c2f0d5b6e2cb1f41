// Stand-in IM (XMPP) host, part of the stand-in back end: logs a user in (uid and plain password), holds
// the message stanzas queued for each user until the app's IM connection polls them (stubs/java
// stubs.im.IMHostConnection), and keeps what the app sends. The server's notices (fun_changed, locate,
// uploadlocation, dynamic, fence_warning, stay_supervision...) are queued with notice(...).
// Also the IM area's HTTP endpoints: do not disturb, chat history, complaint reasons and complaints,
// company news (dynamics, seeded from seed.json) and the record of their shares, the organisation chooser.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

public class ImApi {

	private static final Pattern CHAT = Pattern.compile("<message to=\"([^\"]*)\" type=\"chat\"><body>(.*)</body></message>", Pattern.DOTALL);
	private static final Map<String, String> sessions = new HashMap<String, String>();
	private static final Map<String, List<String>> queues = new HashMap<String, List<String>>();

	/** A stopped server's IM sessions and undelivered stanzas go with it. */
	static void reset() {
		synchronized (sessions) {
			sessions.clear();
		}
		synchronized (queues) {
			queues.clear();
		}
	}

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
		// a stanza from the app; a chat text to a user is delivered to him and kept in his chat history
		s.route("/im/send", r -> {
			String from = session(r);
			String stanza = r.str("stanza", "");
			JsonObject sent = new JsonObject();
			sent.addProperty("from", from);
			sent.addProperty("stanza", stanza);
			sent.addProperty("time", System.currentTimeMillis() / 1000);
			r.store().add("im_sent", sent);
			Matcher m = CHAT.matcher(stanza);
			JsonObject to = m.find() ? r.store().find("users", "uid", unescape(m.group(1))) : null;
			if (to != null) {
				JsonObject me = r.store().find("users", "uid", from);
				JsonObject record = new JsonObject();
				record.addProperty("from", from);
				record.add("to", to.get("uid"));
				record.add("nick", me.get("name"));
				record.addProperty("content", unescape(m.group(2)));
				record.addProperty("time", System.currentTimeMillis() / 1000);
				r.store().add("chat_records", record);
				queue(to.get("uid").getAsString(), "<message from=\"" + from + "@im\" nick=\"" + escape(me.get("name").getAsString())
						+ "\" type=\"chat\"><body>" + m.group(2) + "</body></message>");
			}
			return new JsonObject();
		});
		// do not disturb of one chat (type 1 user, 2 department, 3 group): operation_type 1 on, 0 off
		s.route("/common/BaseData/SetAvoidDisturb", r -> {
			JsonObject u = r.user();
			String type = r.str("type", "1");
			String dataId = r.str("data_id");
			if (dataId == null || dataId.isEmpty()) {
				throw new ApiError(10000, "缺少会话");
			}
			for (JsonObject o : r.store().collection("avoid_disturb")) {
				if (o.get("uid").getAsString().equals(u.get("uid").getAsString()) && type.equals(o.get("type").getAsString())
						&& dataId.equals(o.get("data_id").getAsString())) {
					o.addProperty("operation_type", r.str("operation_type", "1"));
					return new JsonObject();
				}
			}
			JsonObject o = new JsonObject();
			o.add("uid", u.get("uid"));
			o.addProperty("type", type);
			o.addProperty("data_id", dataId);
			o.addProperty("operation_type", r.str("operation_type", "1"));
			r.store().add("avoid_disturb", o);
			return new JsonObject();
		});
		// the history of a chat with a user: the text messages between the two, oldest first
		s.route("/message/gethistory", r -> {
			String me = r.user().get("uid").getAsString();
			String other = r.str("id", "");
			JsonArray data = new JsonArray();
			for (JsonObject o : r.store().collection("chat_records")) {
				String from = o.get("from").getAsString();
				String to = o.get("to").getAsString();
				if ((from.equals(me) && to.equals(other)) || (from.equals(other) && to.equals(me))) {
					data.add(o.deepCopy());
				}
			}
			JsonObject reply = new JsonObject();
			reply.add("data", data);
			return reply;
		});
		s.route("/complaint/type/list", r -> Crud.list(r, r.store().collection("complaint_types")));
		s.route("/complaint/record/edit", r -> {
			if (r.str("type_id", "").isEmpty() || r.str("explain", "").isEmpty()) {
				throw new ApiError(10000, "请填写投诉原因和内容");
			}
			return Crud.dataReply(Crud.add(r, "complaints", Crud.record(r)));
		});
		s.route("/dynamic/dynamic/list", r -> {
			List<JsonObject> list = new ArrayList<JsonObject>(r.store().collection("dynamics"));
			list.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
			return Crud.list(r, list);
		});
		// a share of a piece of news (type 1 WeChat, 2 Moments, 3 QQ, 4 QZone)
		s.route("/dynamic/dynamic/share", r -> {
			if (r.store().get("dynamics", r.str("dynamic_id", "")) == null) {
				throw new ApiError(10000, "动态不存在");
			}
			return Crud.dataReply(Crud.add(r, "dynamic_shares", Crud.record(r)));
		});
		// the organisation chooser (OrgActivity): one level of the company's departments with the people in it,
		// or the people whose name holds "search"
		s.route("/message/branch", r -> org(r, r.str("dept_id", "0"), null));
		s.route("/message/searchpeople", r -> org(r, null, r.str("search", "")));
		s.route("/im/logout", r -> {
			synchronized (sessions) {
				sessions.remove(r.str("session", ""));
			}
			return new JsonObject();
		});
	}

	static JsonObject org(Req r, String dept, String search) {
		JsonArray list = new JsonArray();
		if (search == null) {
			for (JsonObject d : r.store().collection("departments")) {
				if (dept.equals(d.get("parent_id").getAsString())) {
					JsonObject o = new JsonObject();
					o.add("id", d.get("id"));
					o.add("name", d.get("name"));
					o.addProperty("isdept", true);
					list.add(o);
				}
			}
		}
		for (JsonObject u : r.store().collection("users")) {
			if (u.get("status").getAsInt() == 1 && (search == null ? dept.equals(u.get("dept_id").getAsString())
					: u.get("name").getAsString().contains(search))) {
				JsonObject o = new JsonObject();
				o.add("id", u.get("uid"));
				o.add("name", u.get("name"));
				o.add("avatar", u.get("avatar"));
				o.add("duty_name", u.get("position"));
				list.add(o);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("list", list);
		return reply;
	}

	static JsonObject login(Req r) throws ApiError {
		JsonObject u = r.store().find("users", "uid", r.str("uid"));
		if (u == null || !u.get("pwd").getAsString().equals(r.str("pwd", ""))) {
			throw new ApiError(10001, "IM登录失败");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		synchronized (sessions) {
			// one device per user: a new login ends the user's other session
			sessions.values().removeIf(uid -> uid.equals(u.get("uid").getAsString()));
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

	static String unescape(String s) {
		return s.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
