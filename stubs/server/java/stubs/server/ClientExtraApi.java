// Stand-in for the app's back end: the client endpoints beyond ClientApi: the farmer
// clients (fun 47) on their /farmer/... paths, answered by the same client handlers with fun_id 47 so that
// farmers are kept apart from other clients; the client photos; the checks before starting work for a client
// (visit limit, inspection plan, inspection limit); the client analysis lists (followed and new clients, the
// sales from the "orders" collection, staff ranks) over the clients the user sees; and the card recognition
// behind the scan, an OCR service that can't be had: its stand-in answers the words stored for the picture in
// the "ocr_words" collection.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Handler;
import stubs.server.StubServer.Req;

class ClientExtraApi {

	/** The /farmer/... paths and the client paths answering them. */
	static final String[][] FARMER = {
		{"/farmer/clientele/list", "/clientele/list"}, {"/farmer/clientele/detail", "/clientele/detail"},
		{"/farmer/clientele/add", "/client/clientele/add"}, {"/farmer/clientele/edit", "/clientele/edit"},
		{"/farmer/clientele/del", "/clientele/del"}, {"/farmer/clientele/nearby", "/clientele/nearby"},
		{"/farmer/clientele/remark", "/clientele/remark"}, {"/farmer/clientele/upsertremark", "/clientele/upsertremark"},
		{"/farmer/clientele/delremark", "/clientele/delremark"}, {"/farmer/clientele/auth", "/client/clientele/auth"},
		{"/farmer/clientele/check", "/client/clientele/check"}, {"/farmer/clientele/setting", "/client/clientele/setting"},
		{"/farmer/clientele/verify", "/client/clientele/verify"}, {"/farmer/clientele/setphoto", "/client/clientele/setphoto"},
		{"/farmer/clientele/editlocation", "/client/clientele/editlocation"},
		{"/farmer/clienteleAttr/gettype", "/client/clienteleAttr/gettype"}, {"/farmer/clienteleAttr/level", "/client/clienteleAttr/level"},
		{"/farmer/clienteleAttr/getarea", "/client/clienteleAttr/getarea"}, {"/farmer/clienteleAttr/superior", "/client/clienteleAttr/superior"},
		{"/farmer/clienteleAttr/classify", "/clientele/classify"}, {"/farmer/clienteleAttr/passage", "/clientele/passage"},
		{"/farmer/clienteleAttr/source", "/clientele/source"}, {"/farmer/clienteleAttr/progress", "/clientele/progress"},
		{"/farmer/clienteleContact/getlistcontact", "/clientele/getlistcontact"},
		{"/farmer/clienteleContact/contactlist", "/clientele/contactlist"}, {"/farmer/clienteleContact/setmajor", "/clientele/setmajor"},
		{"/farmer/clienteleContact/cancelmajor", "/clientele/cancelmajor"}, {"/farmer/clienteleContact/majorcontact", "/clientele/majorcontact"},
		{"/farmer/clienteleContact/contactdel", "/clientele/contactdel"}, {"/farmer/clienteleContact/contactdetail", "/client/clienteleContact/contactdetail"},
		{"/farmer/clienteleContact/getcontact", "/client/clienteleContact/getcontact"},
		{"/farmer/clienteleContact/contactadd", "/message/contactadd"}, {"/farmer/clienteleContact/contactedit", "/message/contactedit"},
		{"/farmer/phonebook/contactlist", "/message/contactlist"}, {"/farmer/phonebook/contactdel", "/message/contactdel"},
		{"/farmer/choose/search", "/clientele/search"}, {"/farmer/choose/clilist", "/clientele/clilist"},
		{"/farmer/choose/selectnear", "/clientele/selectnear"},
	};

	static void register(StubServer s) {
		for (String[] p : FARMER) {
			final Handler h = s.routes.get(p[1].toLowerCase());
			if (h != null) {
				s.route(p[0], r -> {
					r.params.addProperty("fun_id", "47");
					return h.handle(r);
				});
			}
		}
		s.route("/client/clientele/setphoto", ClientExtraApi::setPhoto);
		s.route("/client/visit/limit", r -> limit(r, "client_visits", "client_visit_limit", "client_visit_limit_exceeded"));
		s.route("/patrol/set/limit", r -> limit(r, "patrols", "patrol_limit", "patrol_set_limit_exceeded"));
		s.route("/patrol/Patrol/ClientHasPlan", ClientExtraApi::hasPlan);
		s.route("/common/baseData/wordRecognition", ClientExtraApi::words);
		// a client added from a map place (POI) of an H5 page is linked to the place
		s.route("/api/poi/createClientelePoiRelation", r -> {
			r.user();
			JsonObject link = new JsonObject();
			link.addProperty("poiId", r.str("poiId", ""));
			link.addProperty("clienteleId", r.str("clienteleId", ""));
			if (r.store().get(ClientApi.C, r.str("clienteleId", "")) == null) {
				throw new ApiError(90001, "该客户已被删除");
			}
			return StartApi.both(r.store().add("clientele_poi", link));
		});
		for (String pre : new String[] {"/client", "/farmer"}) {
			s.route(pre + "/staff/develop", r -> Crud.list(r, developed(r)));
			s.route(pre + "/staff/follow", r -> rank(r, "follow_num"));
			s.route(pre + "/staff/developrank", r -> rank(r, "develop_num"));
			s.route(pre + "/staff/salesrank", r -> rank(r, "sales"));
		}
		s.route("/client/clientele/sales", r -> Crud.list(r, sales(r, true)));
		s.route("/farmer/clientele/sales", r -> Crud.list(r, sales(r, true)));
		s.route("/client/clientele/nosales", r -> Crud.list(r, sales(r, false)));
		s.route("/farmer/clientele/nosales", r -> Crud.list(r, sales(r, false)));
	}

	/** Whether a record's create_time (seconds or milliseconds) falls in the request's time_start..time_end (seconds). */
	static boolean inTime(Req r, JsonObject o) {
		long t = ClientApi.num(o, "create_time", 0);
		t = t < 100000000000L ? t : t / 1000;
		return t >= r.lng("time_start", 0) && t <= r.lng("time_end", Long.MAX_VALUE);
	}

	/** The clients the user sees (look range "type", all by default, and the attribute filters). */
	static List<JsonObject> seen(Req r) throws ApiError {
		if (r.str("type") == null) {
			r.params.addProperty("type", "1");
		}
		return ClientApi.filter(r, false);
	}

	/** The clients added by the member of staff "uid" in the time. */
	static List<JsonObject> developed(Req r) throws ApiError {
		String uid = r.str("uid", "");
		r.params.remove("uid");
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : seen(r)) {
			if (uid.equals(ClientApi.str(c, "create_uid")) && inTime(r, c)) {
				out.add(c);
			}
		}
		return out;
	}

	/** A client's sales: the total of its orders in the time. */
	static double salesOf(Req r, String cliId) {
		double sum = 0;
		for (JsonObject o : r.store().collection("orders")) {
			if (cliId.equals(ClientApi.str(o, "cli_id")) && inTime(r, o)) {
				try {
					sum += Double.parseDouble(ClientApi.str(o, "total_price"));
				} catch (NumberFormatException e) {
					// an order without a price adds nothing
				}
			}
		}
		return sum;
	}

	/** The clients with sales in the time, most first ("sort" 1: least first), or those without any. */
	static List<JsonObject> sales(Req r, boolean with) throws ApiError {
		String uid = r.str("uid");
		r.params.remove("uid");
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : seen(r)) {
			double sales = salesOf(r, c.get("id").getAsString());
			if ((uid == null || uid.equals(ClientApi.str(c, "uid"))) && (sales > 0) == with) {
				c.addProperty("sales", sales);
				out.add(c);
			}
		}
		final boolean asc = "1".equals(r.str("sort"));
		out.sort((a, b) -> asc ? Double.compare(a.get("sales").getAsDouble(), b.get("sales").getAsDouble())
				: Double.compare(b.get("sales").getAsDouble(), a.get("sales").getAsDouble()));
		return out;
	}

	/**
	 * The staff who follow the clients the user sees, each with the number of clients followed, of clients
	 * added in the time, or their clients' sales in the time (key), the highest first ("sort" 1: lowest first).
	 */
	static JsonObject rank(Req r, String key) throws ApiError {
		List<JsonObject> clients = seen(r);
		Map<String, JsonObject> rows = new LinkedHashMap<String, JsonObject>();
		for (JsonObject c : clients) {
			for (String uid : new String[] {ClientApi.str(c, "uid"), ClientApi.str(c, "create_uid")}) {
				JsonObject u = r.store().find("users", "uid", uid);
				if (u != null && !rows.containsKey(uid)) {
					JsonObject row = new JsonObject();
					row.addProperty("id", uid);
					row.add("name", u.get("name"));
					row.addProperty(key, 0);
					rows.put(uid, row);
				}
			}
		}
		for (JsonObject c : clients) {
			JsonObject follower = rows.get(ClientApi.str(c, "uid"));
			JsonObject creator = rows.get(ClientApi.str(c, "create_uid"));
			if ("follow_num".equals(key) && follower != null) {
				follower.addProperty(key, follower.get(key).getAsInt() + 1);
			} else if ("develop_num".equals(key) && creator != null && inTime(r, c)) {
				creator.addProperty(key, creator.get(key).getAsInt() + 1);
			} else if ("sales".equals(key) && follower != null) {
				follower.addProperty(key, follower.get(key).getAsDouble() + salesOf(r, c.get("id").getAsString()));
			}
		}
		List<JsonObject> out = new ArrayList<JsonObject>(rows.values());
		final boolean asc = "1".equals(r.str("sort"));
		out.sort((a, b) -> asc ? Double.compare(a.get(key).getAsDouble(), b.get(key).getAsDouble())
				: Double.compare(b.get(key).getAsDouble(), a.get(key).getAsDouble()));
		return Crud.list(r, out);
	}

	/** The client function a client belongs to: 47 (farmers) and 101 (terminals) keep their own, the rest are 9. */
	static String funOf(String funId) {
		return "47".equals(funId) || "101".equals(funId) ? funId : "9";
	}

	/** Sets the client's photos to the "pics" given (a JSON array of {pic, name, location, lat, lng, time}). */
	static JsonObject setPhoto(Req r) throws ApiError {
		JsonObject u = r.user();
		JsonObject c = ClientApi.client(r);
		JsonArray pics;
		try {
			pics = JsonParser.parseString(r.str("pics", "[]")).getAsJsonArray();
		} catch (RuntimeException e) {
			throw new ApiError(10005, "照片信息错误");
		}
		if (pics.size() > 10) {
			throw new ApiError(10007, "最多上传10张照片");
		}
		for (int i = 0; i < pics.size(); i++) {
			JsonObject p = pics.get(i).getAsJsonObject();
			if (!p.has("id")) {
				p.addProperty("id", c.get("id").getAsString() + "-" + System.nanoTime());
			}
			if (!p.has("time")) {
				p.addProperty("time", System.currentTimeMillis() / 1000);
			}
			if (!p.has("name")) {
				p.add("name", u.get("name"));
			}
		}
		c.add("pics", pics);
		JsonObject reply = new JsonObject();
		reply.add("pics", pics.deepCopy());
		return StartApi.both(reply);
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	static String day(JsonObject o) {
		long t = ClientApi.num(o, "create_time", 0);
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t < 100000000000L ? t * 1000 : t));
	}

	/**
	 * Whether the user may do one more of the work for the client today: the company's setting (records a
	 * client a day, 0 = no limit) against the user's records of that work for the client today.
	 */
	static JsonObject limit(Req r, String records, String setting, String key) throws ApiError {
		JsonObject u = r.user();
		String cliId = r.str("cli_id", "");
		JsonObject company = StartApi.company(r.store());
		long max = ClientApi.num(company, setting, 0);
		int done = 0;
		for (JsonObject o : r.store().collection(records)) {
			if (cliId.equals(ClientApi.str(o, "cli_id")) && u.get("uid").getAsString().equals(ClientApi.str(o, "uid"))
					&& today().equals(day(o))) {
				done++;
			}
		}
		JsonObject reply = new JsonObject();
		reply.addProperty(key, max > 0 && done >= max ? 1 : 0);
		return StartApi.both(reply);
	}

	/** Whether the user has an inspection plan for the client today. */
	static JsonObject hasPlan(Req r) throws ApiError {
		JsonObject u = r.user();
		String cliId = r.str("cli_id", "");
		boolean has = false;
		for (JsonObject o : r.store().collection("patrol_plans")) {
			has = has || cliId.equals(ClientApi.str(o, "cli_id")) && u.get("uid").getAsString().equals(ClientApi.str(o, "uid"))
					&& today().equals(ClientApi.str(o, "date"));
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("has_plan", has);
		return StartApi.both(reply);
	}

	/** OCR stand-in: the words stored for the picture (collection "ocr_words": img_url, words[]); none else. */
	static JsonObject words(Req r) throws ApiError {
		r.user();
		String url = r.str("img_url", "");
		JsonArray list = new JsonArray();
		JsonObject found = r.store().find("ocr_words", "img_url", url);
		if (found == null) {
			// a picture uploaded here (/files/<id>/<name>): the words kept for its file name
			found = r.store().find("ocr_words", "file", url.substring(url.lastIndexOf('/') + 1));
		}
		if (found != null) {
			for (int i = 0; i < found.getAsJsonArray("words").size(); i++) {
				JsonObject w = new JsonObject();
				w.add("words", found.getAsJsonArray("words").get(i));
				list.add(w);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("list", list);
		return StartApi.both(reply);
	}
}
