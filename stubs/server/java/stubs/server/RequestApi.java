// Stand-in for the app's back end: the requests that go through approval. Leave (/leave/...),
// reimbursement (/restitution/...), fee application (/approve/cost/..., /cost/...), attendance-abnormal
// (/approve/abnormal/...), travel (/travel/..., function 3), overtime (/overtime/..., 104), rest (/rest/..., 107) and generic (/approve/diyapprove/..., function 106) requests are kept in the "approvals" collection beside the seeded ones (ApprovalApi's
// header names the fields), with their "kind". A submit stores the posted fields, the submitter (uid, uname), the
// type's name, the total cost of the detail rows ("data") and the approvers chosen (approval_id, comma separated)
// as the process, and names the users it is copied to (cc_to) as the screens read them (cc_to_list: uid, user_name);
// a modify (id given) replaces the fields and starts the process again. An approve (id, type "1"
// pass or "2" no pass, approve_remark, optionally approval_id of a next approver) is taken only from the approver
// whose turn it is; a delete only from the submitter. Every answer carries the stored request as the app reads
// it (ApplyItem: fields, status, process_list), at the top level and under "data".
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class RequestApi {

	static final String APPROVALS = "approvals";

	static void register(StubServer s) {
		s.route("/leave/gettype", r -> types(r, "leave_types"));
		s.route("/leave/add", r -> submit(r, "leave", "QJ"));
		s.route("/leave/update", r -> submit(r, "leave", "QJ"));
		s.route("/leave/list", r -> list(r, "leave"));
		s.route("/leave/detail", r -> detail(r, "leave"));
		s.route("/leave/approve", r -> approve(r, "leave"));
		s.route("/leave/del", r -> delete(r, "leave"));
		s.route("/vacation/manage/userInfo", RequestApi::vacation);

		s.route("/restitution/gettype", r -> types(r, "restitution_types"));
		s.route("/restitution/adds", r -> submit(r, "restitution", "BX"));
		s.route("/restitution/details", r -> detail(r, "restitution"));
		s.route("/restitution/approve", r -> approve(r, "restitution"));
		s.route("/restitution/del", r -> delete(r, "restitution"));

		s.route("/cost/gettype", r -> types(r, "cost_types"));
		s.route("/approve/cost/adds", r -> submit(r, "cost", "FY"));
		s.route("/approve/cost/details", r -> detail(r, "cost"));
		s.route("/cost/approve", r -> approve(r, "cost"));
		s.route("/cost/del", r -> delete(r, "cost"));

		s.route("/approve/abnormal/getType", r -> types(r, "abnormal_types"));
		s.route("/approve/abnormal/edit", RequestApi::abnormalEdit);
		s.route("/approve/abnormal/approve", r -> approve(r, "abnormal"));
		s.route("/approve/abnormal/del", r -> delete(r, "abnormal"));
		s.route("/approve/abnormal/list", r -> list(r, "abnormal"));

		s.route("/travel/add", r -> submit(r, "travel", "CC"));
		s.route("/travel/update", r -> submit(r, "travel", "CC"));
		s.route("/travel/approve", r -> approve(r, "travel"));
		s.route("/travel/del", r -> delete(r, "travel"));
		s.route("/travel/list", r -> list(r, "travel"));

		// overtime (function 104) and rest (107), as travel
		for (String kind : new String[] { "overtime", "rest" }) {
			String code = "overtime".equals(kind) ? "JB" : "TX";
			s.route("/" + kind + "/add", r -> submit(r, kind, code));
			s.route("/" + kind + "/update", r -> submit(r, kind, code));
			s.route("/" + kind + "/approve", r -> approve(r, kind));
			s.route("/" + kind + "/del", r -> delete(r, kind));
			s.route("/" + kind + "/list", r -> list(r, kind));
		}

		s.route("/approve/diyapprove/add", r -> submit(r, "common", "SP"));
		s.route("/approve/diyapprove/detail", r -> detail(r, "common"));
		s.route("/approve/diyapprove/approve", r -> approve(r, "common"));
		s.route("/approve/diyapprove/del", r -> delete(r, "common"));
		s.route("/approve/diyapprove/list", r -> list(r, "common"));
		// the approval search of a function's list (URLUtils.ApprovalSearch): its requests holding the keyword
		s.route("/approve/diyapprove/search", r -> list(r, "108".equals(r.str("fun_id")) ? "abnormal" : "common"));
	}

	/** The seeded types of a kind of request: {"data": [{"id", "name"}], "list": (the same)}. */
	static JsonObject types(Req r, String collection) {
		JsonArray data = new JsonArray();
		for (JsonObject o : r.store().collection(collection)) {
			data.add(o.deepCopy());
		}
		JsonObject reply = new JsonObject();
		reply.add("data", data);
		reply.add("list", data.deepCopy());
		return reply;
	}

	/** The collection of the kind's types, or null when the kind has none. */
	static String typesOf(String kind) {
		return "leave".equals(kind) ? "leave_types" : "restitution".equals(kind) ? "restitution_types"
				: "cost".equals(kind) ? "cost_types" : "abnormal".equals(kind) ? "abnormal_types" : null;
	}

	/** The request of this kind, or the error the app shows. */
	static JsonObject request(Req r, String kind, String id) throws ApiError {
		JsonObject a = r.store().get(APPROVALS, id);
		if (a == null || !kind.equals(a.has("kind") ? a.get("kind").getAsString() : null)) {
			throw new ApiError(40401, "审批单不存在或已被删除");
		}
		return a;
	}

	static JsonObject reply(JsonObject a) {
		JsonObject o = shown(a);
		// a request with detail rows keeps them under "data" (the record is read at the top)
		return o.has("data") && o.get("data").isJsonArray() ? o : Crud.dataReply(o);
	}

	/** The request as its answers show it: without its approvers' steps; one without a period of its own is
	 * shown by its day (the punch's, else the submit's). */
	static JsonObject shown(JsonObject a) {
		JsonObject o = a.deepCopy();
		o.remove("approvers");
		o.remove("step");
		if (!o.has("start_time")) {
			JsonElement day = o.has("abnormal_time") ? o.get("abnormal_time") : o.get("time_create");
			o.add("start_time", day);
			o.add("end_time", day);
		}
		return o;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** What the server keeps of a request itself, never taken from the posted fields. */
	static final String[] RESERVED = { "id", "kind", "uid", "uname", "user_name", "dept_name", "code", "status", "approvers",
			"step", "process_list", "time_create", "time_modified", "time_approval", "key", "token" };

	/** Adds the request (or, with an id, replaces the submitter's own request) and starts its process. */
	static JsonObject submit(Req r, String kind, String codePrefix) throws ApiError {
		JsonObject u = r.user();
		String uid = u.get("uid").getAsString();
		JsonObject fields = Crud.record(r);
		String id = r.str("id");
		JsonObject a;
		if (id != null && !id.isEmpty()) {
			a = request(r, kind, id);
			if (!uid.equals(a.get("uid").getAsString())) {
				throw new ApiError(40301, "只能修改自己的申请");
			}
			if ("1".equals(a.get("status").getAsString())) {
				throw new ApiError(40302, "审批单已通过，不能修改");
			}
		} else {
			a = new JsonObject();
			a.addProperty("kind", kind);
			a.addProperty("uid", uid);
			a.addProperty("uname", u.get("name").getAsString());
			a.addProperty("user_name", u.get("name").getAsString());
			JsonObject dept = r.store().get("departments", u.get("dept_id").getAsString());
			a.addProperty("dept_name", dept == null ? "" : dept.get("name").getAsString());
			a.addProperty("time_create", now());
			a = r.store().add(APPROVALS, a);
			a.addProperty("code", codePrefix + a.get("id").getAsString());
		}
		for (String k : RESERVED) {
			fields.remove(k);
		}
		for (String k : fields.keySet()) {
			a.add(k, fields.get(k));
		}
		if (id != null && !id.isEmpty()) {
			a.addProperty("time_modified", now());
		}
		setTypeName(r, kind, a);
		setCost(a);
		setCcList(r, a);
		startProcess(r, a, r.str("approval_id", ""));
		return reply(a);
	}

	/** The function of each kind without types, whose name such a request carries as its type's. */
	static final Map<String, String> FUNS = Map.of("travel", "3", "overtime", "104", "rest", "107", "common", "106", "driving", "109");

	/** The name of the chosen type (type_id or type) from the kind's types, else of the kind's function. */
	static void setTypeName(Req r, String kind, JsonObject a) {
		String type = a.has("type_id") ? a.get("type_id").getAsString() : a.has("type") ? a.get("type").getAsString() : null;
		JsonObject t = type == null || typesOf(kind) == null ? null : r.store().get(typesOf(kind), type);
		if (t != null) {
			a.addProperty("type", type);
			a.addProperty("typename", t.get("name").getAsString());
		}
		for (JsonElement g : StartApi.company(r.store()).getAsJsonArray("fun_tree")) {
			for (JsonElement f : g.getAsJsonObject().getAsJsonArray("childs")) {
				if (f.getAsJsonObject().get("fun_id").getAsString().equals(FUNS.get(kind))) {
					a.add("typename", f.getAsJsonObject().get("name"));
				}
			}
		}
	}

	/** The detail rows ("data", posted as a JSON array) parsed, and their costs summed into "cost". */
	static void setCost(JsonObject a) {
		JsonElement data = a.get("data");
		if (data != null && data.isJsonPrimitive()) {
			try {
				data = JsonParser.parseString(data.getAsString());
				a.add("data", data);
			} catch (RuntimeException e) {
				return;
			}
		}
		if (data != null && data.isJsonArray()) {
			double total = 0;
			for (JsonElement e : data.getAsJsonArray()) {
				if (e.isJsonObject() && e.getAsJsonObject().has("cost")) {
					try {
						total += Double.parseDouble(e.getAsJsonObject().get("cost").getAsString());
					} catch (NumberFormatException ex) {
						// a row without a number adds nothing
					}
				}
			}
			a.addProperty("cost", total);
		}
	}

	/** The known users of cc_to (comma separated uids) as "cc_to_list": [{uid, user_name}]. */
	static void setCcList(Req r, JsonObject a) {
		JsonArray list = new JsonArray();
		for (String uid : (a.has("cc_to") ? a.get("cc_to").getAsString() : "").split(",")) {
			JsonObject u = r.store().find("users", "uid", uid.trim());
			if (u != null) {
				JsonObject c = new JsonObject();
				c.addProperty("uid", uid.trim());
				c.addProperty("user_name", u.get("name").getAsString());
				list.add(c);
			}
		}
		a.add("cc_to_list", list);
	}

	/** The approvers (comma separated uids) become the process, all waiting; the request waits for the first. */
	static void startProcess(Req r, JsonObject a, String approvalIds) throws ApiError {
		JsonArray approvers = new JsonArray();
		JsonArray process = new JsonArray();
		for (String uid : approvalIds.split(",")) {
			JsonObject u = r.store().find("users", "uid", uid.trim());
			if (u != null) {
				approvers.add(uid.trim());
				process.add(node(u));
			}
		}
		if (approvers.size() == 0) {
			throw new ApiError(10005, "请选择审批人");
		}
		a.add("approvers", approvers);
		a.addProperty("step", 0);
		a.add("process_list", process);
		a.addProperty("status", "2");
		sendCard(a, approvers.get(0).getAsString());
	}

	/**
	 * Sends the approver the request's card in a chat from its submitter, as the app's message plugins read it
	 * (body type and its json: id, status, typename, explain); only the kinds whose card the app shows (abnormal).
	 */
	static void sendCard(JsonObject a, String to) {
		if (!"abnormal".equals(a.get("kind").getAsString())) {
			return;
		}
		JsonObject card = new JsonObject();
		for (String k : new String[] { "id", "status", "typename", "explain" }) {
			if (a.has(k)) {
				card.add(k, a.get(k));
			}
		}
		ImApi.queue(to, "<message from=\"" + a.get("uid").getAsString() + "@im\" nick=\"" + ImApi.escape(a.get("uname").getAsString())
				+ "\" type=\"chat\"><body type=\"presence_abnormal_link\" json=\"" + ImApi.escape(card.toString()) + "\">"
				+ ImApi.escape(a.has("typename") ? a.get("typename").getAsString() : "") + "</body></message>");
	}

	static JsonObject node(JsonObject u) {
		JsonObject n = new JsonObject();
		n.addProperty("status", "2");
		JsonArray users = new JsonArray();
		JsonObject user = new JsonObject();
		user.addProperty("id", u.get("uid").getAsString());
		user.addProperty("name", u.get("name").getAsString());
		users.add(user);
		n.add("user", users);
		return n;
	}

	static JsonObject detail(Req r, String kind) throws ApiError {
		r.user();
		JsonObject a = request(r, kind, r.str("id", "")).deepCopy();
		// the fields of the kind's function, the company's own ones with the request's values
		a.add("ext_field", ClientApi.fieldValues(r, String.valueOf(FUNS.get(kind)), a));
		JsonObject reply = reply(a);
		// each detail row with the name of its type (type or type_id) from the kind's seeded types
		JsonElement rows = reply.get("data");
		for (int i = 0; typesOf(kind) != null && rows != null && rows.isJsonArray() && i < rows.getAsJsonArray().size(); i++) {
			JsonObject row = rows.getAsJsonArray().get(i).getAsJsonObject();
			JsonElement type = row.has("type") ? row.get("type") : row.get("type_id");
			JsonObject t = type == null ? null : r.store().get(typesOf(kind), type.getAsString());
			if (t != null) {
				row.addProperty("typename", t.get("name").getAsString());
			}
		}
		return reply;
	}

	/**
	 * Passes ("type" 1) or rejects the request for the approver whose turn it is; a pass with a next approver
	 * (approval_id) adds that approver's step, a pass of the last step passes the request.
	 */
	static JsonObject approve(Req r, String kind) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		JsonObject a = request(r, kind, r.str("id", ""));
		String why = ApprovalApi.refusal(a, uid);
		if (why != null) {
			throw new ApiError(40303, why);
		}
		boolean pass = "1".equals(r.str("type", "1"));
		JsonObject next = pass ? r.store().find("users", "uid", r.str("approval_id")) : null;
		if (next != null) {
			a.getAsJsonArray("approvers").add(next.get("uid").getAsString());
			a.getAsJsonArray("process_list").add(node(next));
		}
		ApprovalApi.decide(a, pass, r.str("approve_remark", ""), now());
		if (!"2".equals(a.get("status").getAsString())) {
			a.addProperty("time_approval", now());
		}
		return reply(a);
	}

	static JsonObject delete(Req r, String kind) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		JsonObject a = request(r, kind, r.str("id", ""));
		if (!uid.equals(a.get("uid").getAsString())) {
			throw new ApiError(40301, "只能删除自己的申请");
		}
		r.store().remove(APPROVALS, a.get("id").getAsString());
		return new JsonObject();
	}

	/**
	 * The user's leave balance and the company's leave settings as the leave screens read them: {"info":
	 * {annual_leave (days), annual_leave_valid, ot_leave (hours)}, "setting": {is_annual, is_otleave, annual_info:
	 * {hour (a day's hours)}, otleave_info: {hour}}, "leave_submit_limit": {switch, hour}} from the seeded
	 * "vacations" of the user (none: no annual leave).
	 */
	static JsonObject vacation(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		JsonObject v = r.store().find("vacations", "uid", uid);
		JsonObject info = new JsonObject();
		info.addProperty("annual_leave", v == null ? "0" : v.get("annual_leave").getAsString());
		info.addProperty("annual_leave_valid", v == null || !v.has("annual_leave_valid") ? "" : v.get("annual_leave_valid").getAsString());
		info.addProperty("ot_leave", v == null || !v.has("ot_leave") ? "0" : v.get("ot_leave").getAsString());
		int hour = v == null || !v.has("annualHour") ? 8 : v.get("annualHour").getAsInt();
		JsonObject setting = new JsonObject();
		setting.addProperty("is_annual", v == null ? "0" : "1");
		setting.addProperty("is_otleave", v != null && v.has("ot_leave") ? "1" : "0");
		JsonObject annual = new JsonObject();
		annual.addProperty("hour", hour);
		setting.add("annual_info", annual);
		setting.add("otleave_info", annual.deepCopy());
		JsonObject limit = new JsonObject();
		limit.addProperty("switch", 0);
		limit.addProperty("hour", 0);
		JsonObject data = new JsonObject();
		data.add("info", info);
		data.add("setting", setting);
		data.add("leave_submit_limit", limit);
		return StartApi.both(data);
	}

	/**
	 * Loads the abnormal request of a punch (presence_id; made from the stored punch on first load) or by id, or,
	 * when the correction is posted (correct_time, correct_location, explain or approval_id), submits it.
	 */
	static JsonObject abnormalEdit(Req r) throws ApiError {
		JsonObject u = r.user();
		boolean submit = r.str("approval_id") != null || r.str("correct_time") != null || r.str("correct_location") != null
				|| r.str("explain") != null;
		String presenceId = r.str("presence_id");
		JsonObject a = null;
		if (r.str("id") != null && !r.str("id").isEmpty()) {
			a = request(r, "abnormal", r.str("id"));
		} else if (presenceId != null) {
			for (JsonObject o : r.store().collection(APPROVALS)) {
				if ("abnormal".equals(o.has("kind") ? o.get("kind").getAsString() : null) && o.has("presence_id")
						&& presenceId.equals(o.get("presence_id").getAsString())) {
					a = o;
				}
			}
			if (a == null) {
				a = abnormalOf(r, u, presenceId);
			}
		}
		if (a == null) {
			throw new ApiError(40401, "考勤记录不存在");
		}
		if (!submit) {
			return reply(a);
		}
		String uid = u.get("uid").getAsString();
		if (!uid.equals(a.get("uid").getAsString())) {
			throw new ApiError(40301, "只能修改自己的申请");
		}
		if (a.has("status") && "1".equals(a.get("status").getAsString())) {
			throw new ApiError(6001217, "该异常已审批通过，无需再次申请");
		}
		for (String k : new String[] { "correct_time", "correct_location", "correct_lat", "correct_lng", "explain", "pics",
				"cc_to" }) {
			if (r.params.has(k)) {
				a.add(k, r.params.get(k));
			}
		}
		if (a.has("time_create") && a.has("process_list") && a.getAsJsonArray("process_list").size() > 0) {
			a.addProperty("time_modified", now());
		} else {
			a.addProperty("time_create", now());
		}
		setCcList(r, a);
		startProcess(r, a, r.str("approval_id", ""));
		return reply(a);
	}

	static final String[] PUNCH_STATUS = { "地点异常", "迟到", "早退" };

	/** A new abnormal request (not yet submitted) for the user's stored punch. */
	static JsonObject abnormalOf(Req r, JsonObject u, String presenceId) throws ApiError {
		JsonObject p = r.store().get("attendance_punches", presenceId);
		if (p == null) {
			return null;
		}
		JsonObject a = new JsonObject();
		a.addProperty("kind", "abnormal");
		a.addProperty("presence_id", presenceId);
		a.addProperty("uid", u.get("uid").getAsString());
		a.addProperty("uname", u.get("name").getAsString());
		a.addProperty("user_name", u.get("name").getAsString());
		a.addProperty("status", "0");
		long t = p.get("click_time").getAsLong();
		boolean on = p.get("type").getAsInt() == 1;
		a.addProperty("presence_type_text", on ? "上班" : "下班");
		a.addProperty("presence_status_text", p.has("is_rang_normal") && p.get("is_rang_normal").getAsInt() != 1 ? PUNCH_STATUS[0]
				: on ? PUNCH_STATUS[1] : PUNCH_STATUS[2]);
		a.addProperty("typename", a.get("presence_status_text").getAsString());
		a.addProperty("presence_date_text", new SimpleDateFormat("yyyy-MM-dd").format(new Date(t * 1000)));
		a.addProperty("presence_time_text", new SimpleDateFormat("HH:mm").format(new Date(t * 1000)));
		a.addProperty("presence_attendance", p.has("need_time") ? new SimpleDateFormat("HH:mm").format(new Date(p.get("need_time").getAsLong() * 1000)) : "");
		a.add("presence_location", p.get("location"));
		a.addProperty("abnormal_time", t);
		// its period is the punch's day, as every answer (list, detail, chat card) shows it
		a.addProperty("start_time", t);
		a.addProperty("end_time", t);
		JsonArray show = new JsonArray();
		show.add("correct_time");
		show.add("correct_location");
		a.add("show_field_type", show);
		a.addProperty("code", "YC" + presenceId);
		return r.store().add(APPROVALS, a);
	}

	/**
	 * The requests of the kind the user may see in the scope ("pending": theirs to approve now, "mine": submitted
	 * by them, "cc": copied to them, else all of these), filtered by keyword, status, submitter (submit_id), approver
	 * (approval_id), type (abnormal_type) and the submit, approval and punch day ranges (seconds).
	 */
	static JsonObject list(Req r, String kind) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		String scope = r.str("scope", "all");
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject a : r.store().collection(APPROVALS)) {
			if (!kind.equals(a.has("kind") ? a.get("kind").getAsString() : null) || !a.has("process_list")
					|| a.getAsJsonArray("process_list").size() == 0) {
				continue;
			}
			boolean mine = uid.equals(a.get("uid").getAsString());
			boolean pending = ApprovalApi.refusal(a, uid) == null;
			boolean approver = a.getAsJsonArray("approvers").toString().contains("\"" + uid + "\"");
			boolean cc = a.has("cc_to") && ("," + a.get("cc_to").getAsString() + ",").contains("," + uid + ",");
			boolean inScope = "pending".equals(scope) ? pending : "mine".equals(scope) ? mine : "cc".equals(scope) ? cc
					: mine || approver || cc;
			// a driving reimbursement links only the asker's own requests
			if ("1".equals(r.str("for_driving")) && !mine) {
				continue;
			}
			if (!inScope || !same(r, a, "status", "status") || !same(r, a, "submit_id", "uid") || !same(r, a, "templet_id", "templet_id")
					|| !same(r, a, "abnormal_type", "type")) {
				continue;
			}
			if (!hasKeyword(a, r.str("keyword"))) {
				continue;
			}
			String approvalId = r.str("approval_id");
			if (approvalId != null && !approvalId.isEmpty()
					&& !a.getAsJsonArray("approvers").toString().contains("\"" + approvalId + "\"")) {
				continue;
			}
			if (!within(r, a, "submit_time", "time_create") || !within(r, a, "approval_time", "time_approval")
					|| !within(r, a, "time_create", "time_create") || !within(r, a, "time_approval", "time_approval")
					|| !within(r, a, "presence_day", "abnormal_time")) {
				continue;
			}
			out.add(shown(a));
		}
		return Crud.list(r, out);
	}

	/** Whether the request's number, submitter, type or explanation holds the keyword (or none is given). */
	static boolean hasKeyword(JsonObject a, String keyword) {
		if (keyword == null || keyword.trim().isEmpty()) {
			return true;
		}
		for (String f : new String[] { "code", "uname", "typename", "explain", "applyinfo" }) {
			if (a.has(f) && a.get(f).isJsonPrimitive() && a.get(f).getAsString().contains(keyword.trim())) {
				return true;
			}
		}
		return false;
	}

	/** Whether the record's field equals the parameter (or the parameter is not given). */
	static boolean same(Req r, JsonObject a, String param, String field) {
		String v = r.str(param);
		if (v == null || v.isEmpty()) {
			return true;
		}
		for (String one : v.split(",")) {
			if (a.has(field) && one.equals(a.get(field).getAsString())) {
				return true;
			}
		}
		return false;
	}

	/** Whether the record's time field lies within param_start..param_end (either may be missing). */
	static boolean within(Req r, JsonObject a, String param, String field) {
		long start = r.lng(param + "_start", 0), end = r.lng(param + "_end", 0);
		if (start == 0 && end == 0) {
			return true;
		}
		long t = a.has(field) ? a.get(field).getAsLong() : 0;
		return t >= start && (end == 0 || t <= end);
	}
}
