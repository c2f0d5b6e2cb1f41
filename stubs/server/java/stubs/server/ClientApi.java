// Stand-in for the app's back end: the client-management endpoints, answered from the store's
// "clients" collection: add / edit with the duplicate-name rule, check for duplicates, list with the look range and
// the filters, detail, delete, nearby by distance, search, the attribute lists, settings and rights, remarks,
// contacts (the major one shown on the client), verification of new clients (the administrators are sent the card), claim from the open sea and moving.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class ClientApi {

	static final String C = "clients";
	static final String CC = "client_contacts";

	static void register(StubServer s) {
		s.route("/client/clientele/add", r -> save(r, null));
		s.route("/clientele/add", r -> save(r, null));
		s.route("/clientele/edit", r -> save(r, r.str("id")));
		s.route("/clientele/del", ClientApi::del);
		s.route("/clientele/detail", ClientApi::detail);
		s.route("/clientele/list", r -> page(r, filter(r, false)));
		s.route("/clientele/newadd", r -> page(r, filter(r, false)));
		s.route("/clientele/clilist", r -> page(r, filter(r, false)));
		s.route("/clientele/search", r -> page(r, filter(r, false)));
		s.route("/client/clientele/check", ClientApi::check);
		s.route("/clientele/nearby", r -> page(r, filter(r, true)));
		s.route("/clientele/selectnear", r -> page(r, filter(r, true)));
		s.route("/client/clienteleAttr/gettype", r -> Crud.list(r, r.store().collection("client_types")));
		s.route("/client/clienteleAttr/level", r -> Crud.list(r, r.store().collection("client_levels")));
		s.route("/client/clienteleAttr/getarea", r -> Crud.list(r, r.store().collection("client_areas")));
		s.route("/client/clientele/setting", r -> {
			JsonObject set = new JsonObject();
			set.add("is_verify", StartApi.company(r.store()).get("client_verify"));
			return StartApi.both(set);
		});
		// the user's rights on clients, under "auth" as the list's answer gives them
		s.route("/client/clientele/auth", r -> {
			JsonObject rights = new JsonObject();
			rights.add("auth", auth(r.user()));
			return StartApi.both(rights);
		});
		s.route("/clientele/classify", r -> Crud.list(r, r.store().collection("client_classify")));
		s.route("/clientele/passage", r -> Crud.list(r, r.store().collection("client_passages")));
		s.route("/clientele/source", r -> Crud.list(r, r.store().collection("client_sources")));
		s.route("/clientele/progress", r -> Crud.list(r, r.store().collection("client_progress")));
		s.route("/client/clienteleAttr/superior", ClientApi::superiors);
		s.route("/clientele/remark", ClientApi::remarks);
		s.route("/clientele/upsertremark", ClientApi::saveRemark);
		s.route("/clientele/delremark", r -> {
			Crud.del(r, "client_remarks", r.str("id", r.str("remark_id")));
			return new JsonObject();
		});
		s.route("/client/clientele/ApprovalInfo", ClientApi::approvalInfo);
		s.route("/client/clientele/verify", ClientApi::verify);
		for (String path : new String[] {"/message/contactlist", "/clientele/contactlist", "/clientele/getlistcontact"}) {
			s.route(path, ClientApi::contacts);
		}
		s.route("/message/contactadd", r -> saveContact(r, null));
		s.route("/message/contactedit", r -> saveContact(r, r.str("id")));
		s.route("/message/contactdel", ClientApi::delContact);
		s.route("/clientele/contactdel", ClientApi::delContact);
		s.route("/clientele/setmajor", r -> major(r, true));
		s.route("/clientele/cancelmajor", r -> major(r, false));
		s.route("/clientele/majorcontact", r -> {
			JsonObject m = r.store().find(CC, "major_of", client(r).get("id").getAsString());
			return StartApi.both(m == null ? new JsonObject() : m.deepCopy());
		});
		s.route("/client/clienteleContact/contactdetail", r -> StartApi.both(contact(r, Crud.detail(r, CC, r.str("id")))));
		s.route("/client/clienteleContact/getcontact", r -> StartApi.both(contact(r, Crud.detail(r, CC, r.str("id")))));
		s.route("/client/highSea/claimClient", ClientApi::claim);
		s.route("/client/clientele/editlocation", ClientApi::moveLocation);
	}

	/** The user's rights on clients: an admin may delete, everybody may add and edit. */
	static JsonObject auth(JsonObject u) {
		boolean admin = u.get("is_admin").getAsInt() == 1;
		JsonObject a = new JsonObject();
		a.addProperty("add", true);
		a.addProperty("edit", true);
		a.addProperty("del", admin);
		a.addProperty("look", true);
		return a;
	}

	/** Department ids under (and with) the given one. */
	static Set<String> deptTree(Store s, String root) {
		Set<String> ids = new HashSet<String>();
		ids.add(root);
		boolean grew = true;
		while (grew) {
			grew = false;
			for (JsonObject d : s.collection("departments")) {
				if (ids.contains(d.get("parent_id").getAsString()) && ids.add(d.get("id").getAsString())) {
					grew = true;
				}
			}
		}
		return ids;
	}

	/** The uids a user sees for look range type: 1 me and my subordinates, 2 me, 3 my subordinates. */
	static Set<String> lookRange(Store s, JsonObject u, String type) {
		String me = u.get("uid").getAsString();
		Set<String> uids = new HashSet<String>();
		if (!"2".equals(type)) {
			Set<String> depts = deptTree(s, u.get("dept_id").getAsString());
			for (JsonObject o : s.collection("users")) {
				String dept = o.get("dept_id").getAsString();
				boolean below = u.get("is_admin").getAsInt() == 1 || depts.contains(dept) && !dept.equals(u.get("dept_id").getAsString());
				if (below) {
					uids.add(o.get("uid").getAsString());
				}
			}
			if ("3".equals(type)) {
				uids.remove(me);
				return uids;
			}
		}
		uids.add(me);
		return uids;
	}

	/** What the app reads of a client: the record with its contact (contact_json, contact_*) and the user's rights. */
	static JsonObject view(Req r, JsonObject c) throws ApiError {
		JsonObject o = c.deepCopy();
		// its major contact's own values (the client's telephone is the company's)
		JsonObject major = r.store().find(CC, "major_of", str(c, "id"));
		JsonObject contact = new JsonObject();
		for (String k : new String[] {"name", "position", "cellphone", "telephone", "email"}) {
			contact.addProperty(k, major == null ? "" : str(major, k));
		}
		o.add("contact_json", contact);
		o.addProperty("contact_name", str(c, "name"));
		o.addProperty("contact_phone", str(c, "cellphone"));
		o.addProperty("contact_position", str(c, "position"));
		JsonObject a = auth(r.user());
		// the user may open the clients of the look range and those of the open sea
		boolean enter = lookRange(r.store(), r.user(), "1").contains(str(c, "uid")) || "1".equals(str(c, "is_for_high_sea"));
		o.addProperty("is_enter", enter ? "1" : "0");
		o.addProperty("is_can_claim_client", "1".equals(str(c, "is_for_high_sea")));
		o.add("auth", a);
		o.addProperty("edit", a.get("edit").getAsBoolean());
		// its follower (the owner), as the form and the detail read it
		JsonArray follow = new JsonArray();
		if (!str(c, "uid").isEmpty()) {
			JsonObject f = new JsonObject();
			f.add("id", c.get("uid"));
			f.addProperty("name", str(c, "follow_name"));
			follow.add(f);
		}
		o.add("cli_follow_list", follow);
		o.add("ext_field", fieldValues(r, r.str("fun_id", "9"), c));
		return o;
	}

	/** The function's fields (/index/field), the company's own ones with the record's values (ext_field). */
	static JsonArray fieldValues(Req r, String funId, JsonObject c) {
		JsonArray ext = new JsonArray();
		JsonElement set = r.store().seed.getAsJsonObject("fields").get(funId);
		for (JsonElement e : set == null ? new JsonArray() : set.getAsJsonObject().getAsJsonArray("list")) {
			JsonObject f = e.getAsJsonObject().deepCopy();
			if (!f.get("is_system").getAsBoolean()) {
				f.addProperty("val", str(c, f.get("name").getAsString()));
			}
			// a choice keeps its options' ids; its value is read as the options chosen ([{id, name}])
			if (f.get("type").getAsString().endsWith("select") && f.has("content")) {
				JsonArray chosen = new JsonArray();
				for (JsonElement opt : JsonParser.parseString(f.get("content").getAsString()).getAsJsonArray()) {
					if (("," + f.get("val").getAsString() + ",").contains("," + opt.getAsJsonObject().get("id").getAsString() + ",")) {
						chosen.add(opt);
					}
				}
				f.addProperty("val", chosen.toString());
			}
			ext.add(f);
		}
		return ext;
	}

	static long num(JsonObject o, String key, long def) {
		try {
			return o.has(key) ? o.get(key).getAsLong() : def;
		} catch (RuntimeException e) {
			return def;
		}
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** Add (id null) or edit: the company name is required and may not be another client's. */
	static JsonObject save(Req r, String id) throws ApiError {
		JsonObject u = r.user();
		JsonObject fields = Crud.record(r);
		// the client form posts the client's name under its field id "name" (the contact's is contact_json-name)
		if (!fields.has("company") && fields.has("name")) {
			fields.add("company", fields.remove("name"));
		}
		// the form sends the contact either as contact_json (a JSON text) or as contact_json-name... fields; they are
		// the contact's, kept apart from the client's own (its telephone is the company's)
		JsonObject contact = new JsonObject();
		if (fields.has("contact_json")) {
			try {
				JsonObject cj = JsonParser.parseString(r.str("contact_json")).getAsJsonObject();
				for (Map.Entry<String, JsonElement> e : cj.entrySet()) {
					contact.add(e.getKey(), e.getValue());
				}
			} catch (RuntimeException e) {
				throw new ApiError(10005, "联系人信息格式错误");
			}
			fields.remove("contact_json");
		}
		for (String k : new ArrayList<String>(fields.keySet())) {
			if (k.startsWith("contact_json-")) {
				contact.add(k.substring(13), fields.remove(k));
			}
		}
		for (String k : new String[] {"lat", "lng"}) {
			if (fields.has(k)) {
				try {
					fields.addProperty(k, Double.parseDouble(fields.get(k).getAsString()));
				} catch (NumberFormatException e) {
					fields.remove(k);
				}
			}
		}
		String company = fields.has("company") ? fields.get("company").getAsString().trim() : null;
		if (id == null && (company == null || company.isEmpty()) || company != null && company.isEmpty()) {
			throw new ApiError(10006, "请填写客户名称");
		}
		if (company != null) {
			JsonObject same = r.store().find(C, "company", company);
			if (same != null && !same.get("id").getAsString().equals(id)) {
				// the form offers to open the existing client named by "id"
				throw new ApiError(11001, "客户“" + company + "”已存在，跟进人：" + str(same, "follow_name"))
						.put("id", same.get("id").getAsString());
			}
		}
		JsonObject c;
		if (id == null) {
			fields.remove("id");
			boolean verify = StartApi.company(r.store()).get("client_verify").getAsInt() == 1 && u.get("is_admin").getAsInt() != 1;
			// the follower the form posts (uid) owns it, else its adder; the adder is create_uid
			JsonObject owner = r.store().find("users", "uid", r.str("uid"));
			owner = owner == null ? u : owner;
			fields.addProperty("uid", owner.get("uid").getAsString());
			fields.addProperty("create_uid", u.get("uid").getAsString());
			fields.addProperty("follow_name", owner.get("name").getAsString());
			fields.addProperty("dept_id", owner.get("dept_id").getAsString());
			fields.addProperty("create_time", System.currentTimeMillis() / 1000);
			fields.addProperty("verify_status", verify ? 1 : 0);
			fields.addProperty("is_for_high_sea", "0");
			fields.addProperty("visit_num", "0");
			c = r.store().add(C, fields);
			if (verify) {
				// the company's administrators are asked to verify it: the client's card in a chat from its adder
				JsonObject card = new JsonObject();
				card.addProperty("cli_id", c.get("id").getAsString());
				card.addProperty("cli_name", company);
				for (JsonObject a : r.store().collection("users")) {
					if (a.get("is_admin").getAsInt() == 1 && a.get("status").getAsInt() == 1) {
						ImApi.queue(a.get("uid").getAsString(), "<message from=\"" + u.get("uid").getAsString() + "@im\" nick=\""
								+ ImApi.escape(u.get("name").getAsString()) + "\" type=\"chat\"><body type=\"clientverifylink\" json=\""
								+ ImApi.escape(card.toString()) + "\">新增客户待审核</body></message>");
					}
				}
			}
		} else {
			client(r);
			c = r.store().update(C, id, fields);
		}
		if (contact.size() > 0) {
			// the contact filled on the form is the client's major contact
			String cliId = c.get("id").getAsString();
			JsonObject major = r.store().find(CC, "major_of", cliId);
			if (major == null) {
				major = new JsonObject();
				major.addProperty("cli_id", cliId);
				major.addProperty("major_of", cliId);
				r.store().add(CC, major);
			}
			for (Map.Entry<String, JsonElement> e : contact.entrySet()) {
				major.add(e.getKey(), e.getValue());
			}
			syncMajor(r, major);
		}
		JsonObject reply = view(r, c);
		reply.addProperty("status", c.get("verify_status").getAsInt());
		return reply;
	}

	static JsonObject del(Req r) throws ApiError {
		if (!auth(r.user()).get("del").getAsBoolean()) {
			throw new ApiError(10007, "您没有删除客户的权限");
		}
		client(r);
		Crud.del(r, C, r.str("ids", r.str("id")));
		return new JsonObject();
	}

	/** The client named by the request ("id" or "cli_id"); a missing one gives 90001 with its id and fun_id. */
	static JsonObject client(Req r) throws ApiError {
		String id = r.str("cli_id", r.str("id", r.str("client_id")));
		JsonObject c = r.store().get(C, id);
		if (c == null) {
			throw new ApiError(90001, "该客户已被删除").put("id", id).put("fun_id", r.str("fun_id", "9"));
		}
		return c;
	}

	static JsonObject detail(Req r) throws ApiError {
		return StartApi.both(view(r, client(r)));
	}

	/** Clients that may be another's superior: all but the one being edited. */
	static JsonObject superiors(Req r) throws ApiError {
		r.user();
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : r.store().collection(C)) {
			if (!c.get("id").getAsString().equals(r.str("cli_id", r.str("id")))) {
				JsonObject o = new JsonObject();
				o.add("id", c.get("id"));
				o.add("name", c.get("company"));
				out.add(o);
			}
		}
		return Crud.list(r, out);
	}

	/** A client's follow-up remarks, newest first. */
	static JsonObject remarks(Req r) throws ApiError {
		String id = client(r).get("id").getAsString();
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject m : r.store().collection("client_remarks")) {
			if (id.equals(str(m, "cli_id"))) {
				out.add(0, m);
			}
		}
		return Crud.list(r, out);
	}

	/** Adds a remark to a client, or edits the remark named by "remark_id" (the writer's own only). */
	static JsonObject saveRemark(Req r) throws ApiError {
		JsonObject u = r.user();
		JsonObject c = client(r);
		String text = r.str("remark", "").trim();
		if (text.isEmpty()) {
			throw new ApiError(10006, "请填写备注内容");
		}
		long now = System.currentTimeMillis() / 1000;
		JsonObject m = r.store().get("client_remarks", r.str("remark_id"));
		if (m == null) {
			m = new JsonObject();
			m.add("cli_id", c.get("id"));
			m.add("uid", u.get("uid"));
			m.add("name", u.get("name"));
			m.add("avatar", u.get("avatar"));
			r.store().add("client_remarks", m);
		} else if (!str(m, "uid").equals(u.get("uid").getAsString())) {
			throw new ApiError(10007, "只能修改自己的备注");
		}
		m.addProperty("remark", text);
		m.addProperty("time", now);
		c.addProperty("remark", text);
		c.addProperty("remark_time", now);
		return StartApi.both(m.deepCopy());
	}

	/** Client contacts (of one client with cli_id), with the client's name; the major contact first. */
	static JsonObject contacts(Req r) throws ApiError {
		r.user();
		String cliId = r.str("cli_id");
		String text = r.str("keyword", r.str("search", ""));
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject m : r.store().collection(CC)) {
			JsonObject c = r.store().get(C, str(m, "cli_id"));
			if (c != null && (cliId == null || cliId.equals(str(m, "cli_id")))
					&& (str(m, "name") + str(m, "cellphone") + str(c, "company")).contains(text)) {
				JsonObject o = contact(r, m);
				out.add(o.get("is_major").getAsInt() == 1 ? 0 : out.size(), o);
			}
		}
		return Crud.list(r, out);
	}

	/** A contact as the app reads it: with its client's name and whether it is the client's major contact. */
	static JsonObject contact(Req r, JsonObject m) {
		JsonObject o = m.deepCopy();
		JsonObject c = r.store().get(C, str(m, "cli_id"));
		o.addProperty("company", c == null ? "" : str(c, "company"));
		o.addProperty("is_major", str(m, "major_of").isEmpty() ? 0 : 1);
		// the client's visits
		o.addProperty("new_visit_num", c == null ? 0 : num(c, "visit_num", 0));
		return o;
	}

	/** Adds (id null) or edits a contact of a client: a name and the client are needed. */
	static JsonObject saveContact(Req r, String id) throws ApiError {
		JsonObject fields = Crud.record(r);
		if (id == null || fields.has("cli_id")) {
			client(r);
		}
		if (id == null && r.str("name", "").trim().isEmpty() || fields.has("name") && r.str("name").trim().isEmpty()) {
			throw new ApiError(10006, "请填写联系人姓名");
		}
		fields.remove("major_of");
		JsonObject m = id == null ? Crud.add(r, CC, fields) : Crud.edit(r, CC, id, fields);
		syncMajor(r, m);
		return Crud.dataReply(m);
	}

	static JsonObject delContact(Req r) throws ApiError {
		r.user();
		for (String id : r.str("ids", r.str("id", "")).split(",")) {
			JsonObject m = Crud.detail(r, CC, id);
			if (!str(m, "major_of").isEmpty()) {
				m.remove("major_of");
				syncMajor(r, r.store().get(C, str(m, "cli_id")));
			}
			r.store().remove(CC, id);
		}
		return new JsonObject();
	}

	/** Makes the contact its client's major contact (one a client), or cancels that. */
	static JsonObject major(Req r, boolean set) throws ApiError {
		r.user();
		JsonObject m = Crud.detail(r, CC, r.str("id", r.str("contact_id")));
		String cliId = str(m, "cli_id");
		if (set) {
			for (JsonObject o : r.store().collection(CC)) {
				if (cliId.equals(str(o, "major_of"))) {
					o.remove("major_of");
				}
			}
			m.addProperty("major_of", cliId);
		} else {
			m.remove("major_of");
		}
		syncMajor(r, m);
		return new JsonObject();
	}

	/** The client shows its major contact's name, position and phone (or none when it has none). */
	static void syncMajor(Req r, JsonObject m) {
		JsonObject c = r.store().get(C, str(m, "cli_id").isEmpty() ? str(m, "id") : str(m, "cli_id"));
		if (c == null) {
			return;
		}
		JsonObject major = r.store().find(CC, "major_of", c.get("id").getAsString());
		for (String k : new String[] {"name", "position", "cellphone"}) {
			c.addProperty(k, major == null ? "" : str(major, k));
		}
	}

	/** The verification state of a new client: verify_status 1 waiting, 2 passed, 3 refused (0 needs none). */
	static JsonObject approvalInfo(Req r) throws ApiError {
		r.user();
		JsonObject c = client(r);
		JsonObject o = new JsonObject();
		o.add("id", c.get("id"));
		o.add("cli_name", c.get("company"));
		o.addProperty("verify_status", str(c, "verify_status"));
		o.addProperty("approval_id", str(c, "approval_id"));
		o.addProperty("approval_name", str(c, "approval_name"));
		return StartApi.both(o);
	}

	/** An admin passes (type 1: status 2) or refuses (status 3) a client that waits for verification. */
	static JsonObject verify(Req r) throws ApiError {
		JsonObject u = r.user();
		JsonObject c = client(r);
		if (u.get("is_admin").getAsInt() != 1) {
			throw new ApiError(10007, "您没有审核客户的权限");
		}
		if (!"1".equals(str(c, "verify_status"))) {
			throw new ApiError(10010, "该客户已审核");
		}
		// the list sends type 1 to pass and another type to refuse
		String type = r.str("type");
		String status = type == null ? r.str("verify_status", r.str("status", "")) : "1".equals(type) ? "2" : "3";
		if (!"2".equals(status) && !"3".equals(status)) {
			throw new ApiError(10005, "审核状态错误");
		}
		c.addProperty("verify_status", Integer.parseInt(status));
		c.add("approval_id", u.get("uid"));
		c.add("approval_name", u.get("name"));
		return approvalInfo(r);
	}

	/** Clients whose name holds the search text (3 characters at least), with their followers. */
	static JsonObject check(Req r) throws ApiError {
		r.user();
		String text = r.str("search", r.str("keyword", r.str("company", ""))).trim();
		if (text.length() < 3) {
			throw new ApiError(10008, "请输入至少3个字进行查重");
		}
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : r.store().collection(C)) {
			if (str(c, "company").contains(text)) {
				JsonObject o = new JsonObject();
				o.add("id", c.get("id"));
				o.add("company", c.get("company"));
				JsonArray follow = new JsonArray();
				if (!str(c, "uid").isEmpty()) {
					JsonObject f = new JsonObject();
					f.add("id", c.get("uid"));
					f.addProperty("name", str(c, "follow_name"));
					follow.add(f);
				}
				o.add("cli_follow_list", follow);
				out.add(o);
			}
		}
		return Crud.list(r, out);
	}

	/** Metres between two points (haversine). */
	static int distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	/** Comma-separated values of a filter parameter, or null when it is not given. */
	static Set<String> values(Req r, String... keys) {
		for (String k : keys) {
			String v = r.str(k);
			if (v != null && !v.isEmpty()) {
				return new HashSet<String>(Arrays.asList(v.split(",")));
			}
		}
		return null;
	}

	/**
	 * The clients the request asks for: the look range ("type"), the open sea ("is_for_high_sea"), the attribute
	 * filters, the add time, tagged or not (is_location 2), the search text; with lat/lng each carries its distance;
	 * nearby ones (within "distance" metres, 5000 by default) come nearest first, others in the "sort" order.
	 */
	static List<JsonObject> filter(Req r, boolean nearby) throws ApiError {
		JsonObject u = r.user();
		boolean openSea = "1".equals(r.str("is_for_high_sea"));
		Set<String> uids = lookRange(r.store(), u, r.str("type", "1"));
		Set<String> follow = values(r, "follow_id");
		String[][] attrs = {{"area_id"}, {"cli_type_id", "type_id", "cli_type"}, {"cli_level_id"}, {"cli_passage_id", "cli_passage_ids"},
				{"cli_classify_id"}, {"cli_source_id"}, {"cli_progress_id", "cli_progress_ids"}, {"superior_id"}, {"verify_status"}};
		long from = r.lng("start_time", 0);
		long to = r.lng("end_time", Long.MAX_VALUE);
		String text = r.str("keyword", r.str("search", r.str("key", r.str("company"))));
		double lat = r.dbl("lat", 0);
		double lng = r.dbl("lng", 0);
		int radius = r.num("distance", r.num("radius", 5000));
		if (nearby && (r.str("lat") == null || r.str("lng") == null)) {
			throw new ApiError(10005, "定位失败，请重新定位后再试");
		}
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : r.store().collection(C)) {
			boolean ok = ClientExtraApi.funOf(r.str("fun_id")).equals(ClientExtraApi.funOf(str(c, "fun_id")))
					&& openSea == "1".equals(str(c, "is_for_high_sea"))
					&& (openSea || uids.contains(str(c, "uid")))
					&& (follow == null || follow.contains(str(c, "uid")));
			for (String[] keys : attrs) {
				Set<String> want = values(r, keys);
				ok = ok && (want == null || want.contains(str(c, keys[0])));
			}
			long created = num(c, "create_time", 0);
			ok = ok && created >= from && created <= to;
			boolean tagged = c.has("lat") && c.get("lat").getAsDouble() != 0;
			ok = ok && (!"2".equals(r.str("is_location")) || !tagged);
			ok = ok && (text == null || text.isEmpty() || (str(c, "company") + str(c, "simple") + str(c, "cli_code") + str(c, "name")).contains(text));
			if (!ok || nearby && !tagged) {
				continue;
			}
			JsonObject o = view(r, c);
			if (tagged && r.str("lat") != null) {
				int d = distance(lat, lng, c.get("lat").getAsDouble(), c.get("lng").getAsDouble());
				if (nearby && d > radius) {
					continue;
				}
				o.addProperty("distance", d);
			}
			out.add(o);
		}
		// sort: 1 newest first (the default), 2 nearest first, 9 earliest into the pool first, 10 latest first
		final String sort = nearby ? "2" : r.str("sort", "1");
		out.sort((a, b) -> {
			if ("2".equals(sort)) {
				return Long.compare(num(a, "distance", Integer.MAX_VALUE), num(b, "distance", Integer.MAX_VALUE));
			}
			String key = "9".equals(sort) || "10".equals(sort) ? "high_sea_time" : "create_time";
			int byTime = Long.compare(num(a, key, num(a, "create_time", 0)), num(b, key, num(b, "create_time", 0)));
			return "9".equals(sort) ? byTime : -byTime;
		});
		return out;
	}

	/** A page of clients with the totals, the user's rights and whether the duplicate check is offered. */
	static JsonObject page(Req r, List<JsonObject> clients) throws ApiError {
		JsonObject reply = Crud.list(r, clients);
		reply.addProperty("total_data_count", clients.size());
		reply.addProperty("count_num", clients.size());
		reply.addProperty("is_all", true);
		reply.add("auth", auth(r.user()));
		reply.addProperty("is_use_check_repeat", true);
		return reply;
	}

	/** Takes a client from the open sea: it becomes the user's. */
	static JsonObject claim(Req r) throws ApiError {
		JsonObject u = r.user();
		JsonObject c = client(r);
		if (!"1".equals(str(c, "is_for_high_sea"))) {
			throw new ApiError(10009, "该客户已被认领");
		}
		c.addProperty("is_for_high_sea", "0");
		c.addProperty("uid", u.get("uid").getAsString());
		c.addProperty("follow_name", u.get("name").getAsString());
		c.addProperty("dept_id", u.get("dept_id").getAsString());
		return StartApi.both(view(r, c));
	}

	static JsonObject moveLocation(Req r) throws ApiError {
		JsonObject c = client(r);
		try {
			c.addProperty("lat", Double.parseDouble(r.str("lat")));
			c.addProperty("lng", Double.parseDouble(r.str("lng")));
		} catch (RuntimeException e) {
			throw new ApiError(10005, "位置信息错误");
		}
		c.addProperty("location", r.str("location", str(c, "location")));
		return StartApi.both(view(r, c));
	}
}
