// Stand-in for the app's back end: the client endpoints beyond ClientApi (jobs.md section 5): the farmer
// clients (fun 47) on their /farmer/... paths, answered by the same client handlers with fun_id 47 so that
// farmers are kept apart from other clients; the client photos; the checks before starting work for a client
// (visit limit, inspection plan, inspection limit); and the card recognition behind the scan, an OCR service
// that can't be had: its stand-in answers the words stored for the picture in the "ocr_words" collection.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;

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
