// Stand-in for the app's back end: the offline-work endpoints. Each download builds its data
// file from what the store holds (clients, goods with types, prices, warehouses and settings as XML, the chosen
// clients' purchase records, the user's inspection plan of the day), keeps it as a file and answers its "url";
// /offline/uppatrol takes a store inspection made offline and marks the plan's store done.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class OfflineApi {

	static void register(StubServer s) {
		s.route("/offline/downclient", r -> {
			JsonObject file = new JsonObject();
			file.add("client_list", r.store().toArray(r.store().collection("clients")));
			return fileReply(r, "clients.json", file.toString());
		});
		s.route("/offline/downgoods", r -> fileReply(r, "goods.xml", goodsXml(r.store())));
		s.route("/offline/downclientorder", OfflineApi::purchases);
		s.route("/offline/downpatrol", OfflineApi::patrolPlan);
		s.route("/offline/uppatrol", OfflineApi::upPatrol);
	}

	/** Keeps the file and answers where to download it. */
	static JsonObject fileReply(Req r, String name, String content) {
		String id = r.store().newId();
		r.store().files.put(id, content.getBytes(StandardCharsets.UTF_8));
		JsonObject reply = new JsonObject();
		reply.addProperty("url", r.server.baseUrl() + "/files/" + id + "/" + name);
		return StartApi.both(reply);
	}

	/** Goods as XML elements (attributes are the fields): goods_list, type_list, level_price, special_price, warehouse, auth. */
	static String goodsXml(Store s) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><goods>");
		element(sb, "type_list", s.collection("goods_types"));
		element(sb, "goods_list", s.collection("goods"));
		element(sb, "level_price", s.collection("goods_level_prices"));
		element(sb, "special_price", s.collection("goods_special_prices"));
		element(sb, "warehouse", s.collection("warehouses"));
		sb.append("<auth is_show_warehouse=\"1\"/>");
		return sb.append("</goods>").toString();
	}

	private static void element(StringBuilder sb, String tag, List<JsonObject> items) {
		for (JsonObject o : items) {
			sb.append('<').append(tag);
			for (Map.Entry<String, JsonElement> e : o.entrySet()) {
				if (e.getValue().isJsonPrimitive()) {
					sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue().getAsString())).append('"');
				}
			}
			sb.append("/>");
		}
	}

	private static String escape(String v) {
		return v.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The purchase records of the chosen clients (cli_ids), by data type: list1, list2, list3. */
	static JsonObject purchases(Req r) throws ApiError {
		r.user();
		Set<String> ids = new HashSet<String>(Arrays.asList(r.str("cli_ids", "").split(",")));
		JsonObject file = new JsonObject();
		for (String type : new String[] {"1", "2", "3"}) {
			JsonArray a = new JsonArray();
			for (JsonObject o : r.store().collection("purchase_records")) {
				if (ids.contains(o.get("cli_id").getAsString()) && type.equals(o.get("data_type").getAsString())) {
					a.add(o.deepCopy());
				}
			}
			file.add("list" + type, a);
		}
		return fileReply(r, "purchases.json", file.toString());
	}

	/** The start of today, in seconds. */
	static long today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	/** The user's inspection plan of today: {"list": [{"date": day seconds, "data": [stores]}]}. */
	static JsonObject patrolPlan(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		JsonArray stores = new JsonArray();
		for (JsonObject p : r.store().collection("patrol_plans")) {
			if (uid.equals(p.get("uid").getAsString()) && PatrolApi.planDay(p) == today()) {
				stores.add(PatrolApi.record(p));
			}
		}
		JsonObject day = new JsonObject();
		day.addProperty("date", String.valueOf(today()));
		day.add("data", stores);
		JsonArray list = new JsonArray();
		list.add(day);
		JsonObject file = new JsonObject();
		file.add("list", list);
		return fileReply(r, "patrol.json", file.toString());
	}

	/** A store inspection made offline: kept as an inspection record; the plan's store (pat_cli_id) is done. */
	static JsonObject upPatrol(Req r) throws ApiError {
		JsonObject rec = Crud.record(r);
		String patCliId = r.str("pat_cli_id");
		JsonObject plan = r.store().get("patrol_plans", patCliId);
		if (plan != null) {
			plan.addProperty("status", "2");
			rec.addProperty("cli_id", plan.get("cli_id").getAsString());
			rec.addProperty("cli_name", plan.get("cli_name").getAsString());
		}
		rec.addProperty("pat_cli_id", patCliId);
		return Crud.dataReply(Crud.add(r, "patrol_records", rec));
	}
}
