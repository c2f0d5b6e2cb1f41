// Stand-in for the app's back end: the start-up endpoints - company server lookup, login,
// logout, user info and auth, face settings and judgement, weather, locate info and consent, templates, language
// pack, custom fields, the management-report settings and file upload. All answers come from the Store.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class StartApi {

	static void register(StubServer s) {
		s.route("/special/getapi", StartApi::getApi);
		s.route("/index/login", StartApi::login);
		s.route("/special/getapicode", StartApi::getApiCode);
		s.route("/index/logout", r -> {
			r.server.logout(r);
			return new JsonObject();
		});
		s.route("/index/info", StartApi::info);
		s.route("/index/auth", StartApi::auth);
		s.route("/facerecognition/setting/index", StartApi::faceSetting);
		s.route("/facerecognition/face/judge", StartApi::faceJudge);
		s.route("/common/baseData/weather", StartApi::weather);
		s.route("/common/baseData/weatherWeb", StartApi::weatherWeb);
		s.route("/index/location", StartApi::locateInfo);
		s.route("/locus/agree", r -> {
			r.user().addProperty("locus_agree", 1);
			return new JsonObject();
		});
		s.route("/templet/base/list", StartApi::templets);
		s.route("/index/getLanguagePack", r -> {
			JsonObject reply = new JsonObject();
			reply.add("language_ver", r.store().seed.get("language_ver"));
			reply.add("language_pack", r.store().seed.get("language_pack"));
			return reply;
		});
		s.route("/index/field", StartApi::fields);
		s.route("/chart/manage/get", StartApi::chartGet);
		s.route("/chart/manage/save", StartApi::chartSave);
		s.route("/common/upfile/index", StartApi::upload);
		// a tapped push notice is acknowledged: kept with its log id
		s.route("/loc/report/pushAck", r -> Crud.dataReply(Crud.add(r, "push_acks", Crud.record(r))));
	}

	static JsonObject company(Store s) {
		return s.seed.getAsJsonObject("company");
	}

	/** The reply with its fields both at the top level and under "data" (for callers that read either). */
	static JsonObject both(JsonObject fields) {
		JsonObject reply = fields.deepCopy();
		reply.add("data", fields);
		return reply;
	}

	/** Resolves the company's API server: this server itself, under the base the app used. */
	static JsonObject getApi(Req r) throws ApiError {
		JsonObject c = company(r.store());
		String name = r.str("com_name", r.str("company", r.str("comname", r.str("name"))));
		if (name != null && !name.equals(c.get("com_name").getAsString()) && !name.equals(c.get("com_id").getAsString())
				&& !name.equals(c.get("code").getAsString())) {
			throw new ApiError(10003, "企业不存在，请确认企业名称是否正确");
		}
		JsonObject info = new JsonObject();
		info.add("com_id", c.get("com_id"));
		info.add("com_name", c.get("com_name"));
		info.addProperty("url", r.base);
		info.addProperty("url_ip", "127.0.0.1");
		info.addProperty("web", r.base);
		info.addProperty("imurl", "127.0.0.1");
		info.add("import", c.get("im_port"));
		return both(info);
	}

	/**
	 * The e-cloud channel: the code its OAuth gave (kept in ecloud_codes with the account it was
	 * issued for) is exchanged once for the account, its password and the company's server.
	 */
	static JsonObject getApiCode(Req r) throws ApiError {
		JsonObject code = r.store().find("ecloud_codes", "code", r.str("code", ""));
		JsonObject u = code == null ? null : r.store().find("users", "account", code.get("account").getAsString());
		if (u == null) {
			throw new ApiError(10004, "授权已失效，请重新登录");
		}
		r.store().collection("ecloud_codes").remove(code);
		JsonObject info = getApi(r).getAsJsonObject("data").deepCopy();
		info.add("account", u.get("account"));
		info.add("pwd", u.get("pwd"));
		return both(info);
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Checks account and password (the app sends the password's MD5) against the store. */
	static JsonObject login(Req r) throws ApiError {
		Store s = r.store();
		JsonObject u = s.find("users", "account", r.str("account"));
		String pwd = r.str("pwd", "");
		if (u == null || !pwd.equalsIgnoreCase(md5(u.get("pwd").getAsString()))) {
			throw new ApiError(10001, "用户名或密码错误");
		}
		if (u.has("status") && u.get("status").getAsInt() == 0) {
			throw new ApiError(10002, "该账号已被停用，请联系管理员");
		}
		String uid = u.get("uid").getAsString();
		u.addProperty("registration_id", r.str("registration_id", ""));
		u.addProperty("phonemodel", r.str("phonemodel", ""));
		JsonObject c = company(s);
		JsonObject reply = userInfo(s, u);
		reply.addProperty("key", r.server.login(r, uid));
		// the token the H5 pages carry (cookies, wq_token)
		reply.add("jwttoken", reply.get("key"));
		reply.add("com_id", c.get("com_id"));
		reply.add("com_name", c.get("com_name"));
		reply.addProperty("servertime", System.currentTimeMillis() / 1000);
		// the user's next punch times (the punch reminders the app sets at login)
		try {
			reply.add("click_next_time_new", AttendanceApi.nextTimes(r, u, new JsonObject()).get("click_next_time"));
		} catch (ApiError e) {
			// no shift set up: no reminders
		}
		// the user's function tree (what the home screen shows); the functions bought are none unless test code
		// marked them (StubServer.markBought)
		reply.add("funs", c.get("fun_tree").deepCopy());
		JsonArray funList = new JsonArray();
		for (String id : s.bought) {
			funList.add(id);
		}
		reply.add("fun_list", funList);
		reply.add("auth_list", authList(s, u));
		for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("login_flags").entrySet()) {
			reply.add(e.getKey(), e.getValue());
		}
		reply.add("home_name", c.get("home_name"));
		// the company's privacy page (About's ?type=1 privacy policy, ?type=2 user agreement), served here
		reply.addProperty("private_url", r.base + c.get("private_url").getAsString());
		reply.addProperty("isleader", ClientApi.lookRange(s, u, "3").isEmpty() ? 0 : 1);
		reply.add("can_manage_face", u.get("is_admin"));
		reply.add("language_ver", s.seed.get("language_ver"));
		return reply;
	}

	/** The public fields of a user, with the department's name. */
	static JsonObject userInfo(Store s, JsonObject u) {
		JsonObject o = new JsonObject();
		for (String k : new String[] {"uid", "account", "name", "phone", "avatar", "position", "dept_id", "is_admin"}) {
			if (u.has(k)) {
				o.add(k, u.get(k));
			}
		}
		o.add("id", u.get("uid"));
		JsonObject dept = s.get("departments", u.get("dept_id").getAsString());
		o.addProperty("dept_name", dept == null ? "" : dept.get("name").getAsString());
		o.addProperty("info", o.get("dept_name").getAsString() + " " + u.get("position").getAsString());
		return o;
	}

	static JsonObject info(Req r) throws ApiError {
		String uid = r.str("user_id", r.str("id", r.str("uid")));
		JsonObject u = uid == null ? r.user() : r.store().find("users", "uid", uid);
		if (u == null) {
			throw new ApiError(40401, "该用户不存在");
		}
		return both(userInfo(r.store(), u));
	}

	/** The user's rights per function: the seed's, with the admin's wider view. */
	static JsonObject authList(Store s, JsonObject u) {
		JsonObject a = s.seed.getAsJsonObject("auth_list").deepCopy();
		boolean admin = u.get("is_admin").getAsInt() == 1;
		for (Map.Entry<String, JsonElement> e : a.entrySet()) {
			e.getValue().getAsJsonObject().addProperty("view_type", admin);
			e.getValue().getAsJsonObject().addProperty("plan_auth", admin);
		}
		return a;
	}

	/**
	 * The user's rights in one function (fun_id): its seed entry, whose data he sees (view_type 1 all,
	 * 2 his and his subordinates', 3 his own) and whose plans (plan_type, the same range when the function
	 * works by plans, else 0). Without fun_id: every function's, as the login gives them.
	 */
	static JsonObject auth(Req r) throws ApiError {
		JsonObject u = r.user();
		String fun = r.str("fun_id");
		if (fun == null) {
			return both(authList(r.store(), u));
		}
		JsonObject all = r.store().seed.getAsJsonObject("auth_list");
		JsonObject a = all.has(fun) ? all.getAsJsonObject(fun).deepCopy() : new JsonObject();
		boolean admin = u.get("is_admin").getAsInt() == 1;
		boolean leader = !ClientApi.lookRange(r.store(), u, "3").isEmpty();
		int range = admin ? 1 : leader ? 2 : 3;
		a.addProperty("view_type", range);
		boolean usePlan = a.has("use_plan") && a.get("use_plan").getAsBoolean();
		a.addProperty("plan_type", usePlan ? range : 0);
		return both(a);
	}

	/** GET reads the company's face settings; a request carrying *_is_use values saves them. */
	static JsonObject faceSetting(Req r) throws ApiError {
		r.user();
		JsonObject set = company(r.store()).getAsJsonObject("face_setting");
		for (Map.Entry<String, JsonElement> e : r.params.entrySet()) {
			if (e.getKey().endsWith("_is_use")) {
				int on = r.num(e.getKey(), 0);
				if (on == 1 && set.get(e.getKey()).getAsInt() == 0) {
					set.addProperty(e.getKey().replace("_is_use", "_open_time"), System.currentTimeMillis() / 1000);
				}
				set.addProperty(e.getKey(), on);
			}
		}
		return both(set.deepCopy());
	}

	/**
	 * judge_status for the user and the setting named by setting_key (else attendance): 4 when it is off, else by the user's face
	 * record (collection "faces"): 3 none entered, 0 entered and awaiting approval, 1 approved (verify now).
	 */
	static JsonObject faceJudge(Req r) throws ApiError {
		JsonObject u = r.user();
		// without a setting_key: the attendance check (the punch screen and the enrolment ask so)
		String key = r.str("setting_key", "attendance_is_use");
		JsonObject set = company(r.store()).getAsJsonObject("face_setting");
		int status;
		if (!set.has(key) || set.get(key).getAsInt() == 0) {
			status = 4;
		} else {
			JsonObject face = r.store().find("faces", "uid", u.get("uid").getAsString());
			status = face == null ? 3 : face.has("status") && face.get("status").getAsInt() == 1 ? 1 : 0;
		}
		JsonObject data = new JsonObject();
		data.addProperty("judge_status", status);
		JsonElement open = set.get(key.replace("_is_use", "_open_time"));
		data.addProperty("login_open_time", open == null ? "0" : open.getAsString());
		JsonObject reply = new JsonObject();
		reply.add("data", data);
		return reply;
	}

	static JsonObject weather(Req r) throws ApiError {
		String city = r.str("city");
		if (city == null) {
			throw new ApiError(10004, "请选择城市");
		}
		JsonObject all = r.store().seed.getAsJsonObject("weather");
		JsonObject w = all.has(city) ? all.getAsJsonObject(city) : all.getAsJsonObject("default");
		JsonObject data = w.deepCopy();
		data.addProperty("city", city);
		return both(data);
	}

	/** The weather page of a city (kept as a served file): the address of a page made from its weather. */
	static JsonObject weatherWeb(Req r) throws ApiError {
		JsonObject w = weather(r).getAsJsonObject("data");
		String html = "<html><head><meta charset=\"utf-8\"></head><body><h3>" + w.get("city").getAsString() + "</h3><p>"
				+ w.get("weather").getAsString() + " " + w.get("temp_low").getAsString() + "~" + w.get("temp_high").getAsString()
				+ "℃</p><p>" + w.get("aqi_levnm").getAsString() + " " + w.get("aqi_remark").getAsString() + "</p></body></html>";
		String id = r.store().newId();
		r.store().files.put(id, html.getBytes(StandardCharsets.UTF_8));
		JsonObject page = new JsonObject();
		page.addProperty("url", r.server.baseUrl() + "/files/" + id + "/weather.html");
		return both(page);
	}

	/** The company's locating setting for the user: islocation 0 off, 2 waiting for the user's consent, 1 on. */
	static JsonObject locateInfo(Req r) throws ApiError {
		JsonObject u = r.user();
		JsonObject set = company(r.store()).getAsJsonObject("locate_set");
		JsonObject info = new JsonObject();
		int on = set.get("is_use").getAsInt();
		info.addProperty("islocation", on == 0 ? 0 : u.has("locus_agree") ? 1 : 2);
		info.add("locate_set", set.deepCopy());
		for (String k : new String[] {"texttime", "textweek", "start_time", "end_time"}) {
			info.add(k, set.get(k));
		}
		info.addProperty("istoday", true);
		info.addProperty("servertime", System.currentTimeMillis() / 1000);
		return both(info);
	}

	static JsonObject templets(Req r) throws ApiError {
		r.user();
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject t : r.store().collection("templets")) {
			if (r.str("type_id") == null || r.str("type_id").equals(t.get("type_id").getAsString())) {
				out.add(t);
			}
		}
		return Crud.list(r, out);
	}

	/** The custom fields of a function; is_update tells whether they changed since update_time. */
	static JsonObject fields(Req r) throws ApiError {
		r.user();
		JsonObject all = r.store().seed.getAsJsonObject("fields");
		String funId = r.str("fun_id", "");
		JsonObject f = all.has(funId) ? all.getAsJsonObject(funId) : new JsonObject();
		long changed = f.has("servertime") ? f.get("servertime").getAsLong() : 0;
		JsonObject reply = new JsonObject();
		reply.add("list", f.has("list") ? f.get("list").deepCopy() : new JsonArray());
		reply.add("sub_list", f.has("sub_list") ? f.get("sub_list").deepCopy() : new JsonArray());
		reply.addProperty("servertime", changed);
		reply.addProperty("is_update", changed > r.lng("update_time", 0));
		return reply;
	}

	/** Keeps an uploaded file ("file") and answers where this server serves it (url, thumburl, objectName). */
	static JsonObject upload(Req r) throws ApiError {
		r.user();
		byte[] data = r.files.get("file");
		if (data == null) {
			throw new ApiError(10005, "请选择要上传的文件");
		}
		String id = r.store().newId();
		r.store().files.put(id, data);
		String name = r.str("file", "file").replaceAll("[^A-Za-z0-9._-]", "_");
		JsonObject reply = new JsonObject();
		reply.addProperty("url", r.server.baseUrl() + "/files/" + id + "/" + name);
		reply.addProperty("thumburl", r.server.baseUrl() + "/files/" + id + "/" + name);
		reply.addProperty("objectName", id + "/" + name);
		return reply;
	}

	/** The user's home report cards: behaviour reports in "data", client reports in "client_list". */
	static JsonObject chartSet(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		JsonObject set = r.store().find("chart_set", "uid", uid);
		if (set == null) {
			set = r.store().seed.getAsJsonObject("chart_default").deepCopy();
			set.addProperty("uid", uid);
			r.store().add("chart_set", set);
		}
		return set;
	}

	static JsonObject chartGet(Req r) throws ApiError {
		JsonObject set = chartSet(r);
		JsonObject reply = new JsonObject();
		reply.add("data", set.get("behavior").deepCopy());
		// the report set screen reads the behaviour reports under "list"
		reply.add("list", set.get("behavior").deepCopy());
		reply.add("client_list", set.get("client").deepCopy());
		return reply;
	}

	/** "set" is a JSON object of type to "1"/"0". */
	static JsonObject chartSave(Req r) throws ApiError {
		JsonObject set = chartSet(r);
		JsonObject values;
		try {
			values = JsonParser.parseString(r.str("set", "{}")).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new ApiError(10005, "参数错误");
		}
		for (String group : new String[] {"behavior", "client"}) {
			for (JsonElement item : set.getAsJsonArray(group)) {
				JsonObject o = item.getAsJsonObject();
				String type = o.get("type").getAsString();
				if (values.has(type)) {
					o.addProperty("val", "1".equals(values.get(type).getAsString()) || "true".equals(values.get(type).getAsString()));
				}
			}
		}
		return new JsonObject();
	}
}
