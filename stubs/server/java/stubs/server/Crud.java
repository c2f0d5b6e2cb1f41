// Stand-in for the app's back end: generic store-backed add / edit / del / list / detail on a collection, reusable by
// every area. A path whose last segment is (or ends with) one of these verbs works on the collection named by the
// path without the verb: /message/contactadd and /message/contactlist share the collection "/message/contact".
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Crud {

	static final String[] VERBS = {"detail", "add", "edit", "del", "list"};
	/** Parameters that steer a list rather than filter it. */
	static final Set<String> LIST_KEYS = new HashSet<String>(Arrays.asList("com_id", "offset", "page", "pagesize",
			"page_size", "pageSize", "limit", "keyword", "search", "key", "uid", "sort", "order", "update_time"));
	static final int PAGE_SIZE = 20;

	/** The verb of a path ("add", "list"...) or null. */
	static String verbOf(String path) {
		String last = path.substring(path.lastIndexOf('/') + 1);
		for (String v : VERBS) {
			if (last.endsWith(v)) {
				return v;
			}
		}
		return null;
	}

	/** The generic handler for a path, or null when its last segment names no verb. */
	static StubServer.Handler generic(String path) {
		String verb = verbOf(path);
		if (verb == null) {
			return null;
		}
		String name = path.substring(0, path.length() - verb.length());
		if (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		return handler(name, verb);
	}

	/** A handler doing verb on the named collection. */
	public static StubServer.Handler handler(final String name, final String verb) {
		return r -> {
			switch (verb) {
			case "add":
				return dataReply(add(r, name, record(r)));
			case "edit":
				return dataReply(edit(r, name, r.str("id"), record(r)));
			case "del":
				del(r, name, r.str("ids", r.str("id")));
				return new JsonObject();
			case "detail":
				return dataReply(detail(r, name, r.str("id")));
			default:
				return list(r, filter(r, r.store().collection(name)));
			}
		};
	}

	/** The request's parameters as a record to store (without the common ones). */
	public static JsonObject record(StubServer.Req r) {
		JsonObject o = r.params.deepCopy();
		o.remove("com_id");
		return o;
	}

	public static JsonObject add(StubServer.Req r, String name, JsonObject record) throws StubServer.ApiError {
		record.remove("id");
		JsonObject u = r.user();
		record.addProperty("uid", u.get("uid").getAsString());
		record.addProperty("user_name", u.get("name").getAsString());
		record.addProperty("add_time", System.currentTimeMillis() / 1000);
		return r.store().add(name, record);
	}

	public static JsonObject edit(StubServer.Req r, String name, String id, JsonObject fields) throws StubServer.ApiError {
		fields.addProperty("edit_time", System.currentTimeMillis() / 1000);
		JsonObject o = r.store().update(name, id, fields);
		if (o == null) {
			throw new StubServer.ApiError(40401, "记录不存在或已被删除");
		}
		return o;
	}

	public static void del(StubServer.Req r, String name, String ids) throws StubServer.ApiError {
		if (r.store().remove(name, ids) == 0) {
			throw new StubServer.ApiError(40401, "记录不存在或已被删除");
		}
	}

	public static JsonObject detail(StubServer.Req r, String name, String id) throws StubServer.ApiError {
		JsonObject o = r.store().get(name, id);
		if (o == null) {
			throw new StubServer.ApiError(40401, "记录不存在或已被删除");
		}
		return o;
	}

	/** A record's fields at the top level and under "data" (callers read either). */
	public static JsonObject dataReply(JsonObject record) {
		return StartApi.both(record.deepCopy());
	}

	/** Records whose fields equal every filtering parameter given, and that hold the keyword if one is given. */
	public static List<JsonObject> filter(StubServer.Req r, List<JsonObject> all) {
		String keyword = r.str("keyword", r.str("search", r.str("key")));
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject o : all) {
			boolean ok = keyword == null || o.toString().contains(keyword);
			for (Map.Entry<String, JsonElement> p : r.params.entrySet()) {
				String v = r.str(p.getKey());
				if (ok && !LIST_KEYS.contains(p.getKey()) && !v.isEmpty() && o.has(p.getKey())) {
					JsonElement f = o.get(p.getKey());
					ok = !f.isJsonNull() && v.equals(f.isJsonPrimitive() ? f.getAsString() : f.toString());
				}
			}
			if (ok) {
				out.add(o);
			}
		}
		return out;
	}

	/**
	 * One page of a list: {"list": [...], "data": (the same), "offset": next page, "hasmore": bool,
	 * "page": {currentPage, totalPages}}; the app's parsers read the items under "list" or "data".
	 * The page comes from "offset" or "page" (1 = first, as HttpPageParam hands back the next page number).
	 */
	public static JsonObject list(StubServer.Req r, List<JsonObject> items) {
		int size = r.num("pagesize", r.num("pageSize", r.num("page_size", PAGE_SIZE)));
		int page = Math.max(1, r.num("offset", r.num("page", 1)));
		int total = Math.max(1, (items.size() + size - 1) / size);
		JsonArray data = new JsonArray();
		for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) {
			data.add(items.get(i).deepCopy());
		}
		JsonObject reply = new JsonObject();
		reply.add("list", data);
		reply.add("data", data.deepCopy());
		reply.addProperty("offset", String.valueOf(page + 1));
		reply.addProperty("hasmore", page < total);
		reply.addProperty("count", items.size());
		JsonObject p = new JsonObject();
		p.addProperty("currentPage", page);
		p.addProperty("totalPages", total);
		p.addProperty("totalCount", items.size());
		reply.add("page", p);
		return reply;
	}
}
