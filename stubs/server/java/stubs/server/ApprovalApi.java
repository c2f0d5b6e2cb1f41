// Stand-in for the app's back end: the approval endpoints. Requests waiting for approval are
// kept in the "approvals" collection: their submitter, type name, cost, status ("2" waiting, "1" passed, "3"
// rejected), the approvers in order ("approvers", uids) with the index of the one whose turn it is ("step") and the
// process as the app shows it ("process_list": time, status, remark, user). The batch check and approve are
// computed from them; the per-user approval settings are kept in "approval_usersets".
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class ApprovalApi {

	/** At most this many requests in one batch. */
	static final int MAX_BATCH = 50;

	static void register(StubServer s) {
		s.route("/api/approve/batch/check", ApprovalApi::batchCheck);
		s.route("/api/approve/batch/approve", ApprovalApi::batchApprove);
		s.route("/api/approve/userset/get", ApprovalApi::userSetGet);
		s.route("/api/approve/userset/save", ApprovalApi::userSetSave);
	}

	static String[] ids(Req r) throws ApiError {
		String ids = r.str("ids", r.str("id", ""));
		if (ids.trim().isEmpty()) {
			throw new ApiError(10005, "请选择审批单");
		}
		String[] out = ids.split(",");
		if (out.length > MAX_BATCH) {
			throw new ApiError(10006, "一次最多处理" + MAX_BATCH + "条审批");
		}
		return out;
	}

	/** Why the user can't decide the request now, or null when it is their turn. */
	static String refusal(JsonObject a, String uid) {
		if (a == null) {
			return "审批单不存在或已被删除";
		}
		if (!"2".equals(a.get("status").getAsString())) {
			return "审批单已处理";
		}
		JsonArray approvers = a.getAsJsonArray("approvers");
		int step = a.get("step").getAsInt();
		if (step >= approvers.size() || !uid.equals(approvers.get(step).getAsString())) {
			return "当前不是您审批";
		}
		return null;
	}

	static JsonObject batchCheck(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		JsonArray valid = new JsonArray(), invalid = new JsonArray();
		double total = 0;
		boolean hasCost = false;
		for (String id : ids(r)) {
			JsonObject a = r.store().get("approvals", id.trim());
			String why = refusal(a, uid);
			if (why != null) {
				JsonObject o = new JsonObject();
				o.addProperty("id", id.trim());
				o.addProperty("reason", why);
				invalid.add(o);
				continue;
			}
			JsonObject o = new JsonObject();
			for (String k : new String[] { "id", "code", "user_name", "dept_name", "typename", "cost", "time_create" }) {
				if (a.has(k)) {
					o.add(k, a.get(k));
				}
			}
			if (a.has("cost")) {
				hasCost = true;
				total += a.get("cost").getAsDouble();
			}
			valid.add(o);
		}
		JsonObject data = new JsonObject();
		data.add("valid", valid);
		data.add("invalid", invalid);
		if (hasCost) {
			data.addProperty("total_cost", total);
		}
		data.addProperty("approve_remark_must", 0);
		data.addProperty("deny_scope_locked", 0);
		JsonObject reply = new JsonObject();
		reply.add("data", data);
		return reply;
	}

	/**
	 * Passes ("type" 1) or rejects ("type" 2, with "deny_reason" and "deny_scope") each request whose turn it
	 * is; a pass hands the request to the next approver or, after the last, passes it.
	 */
	static JsonObject batchApprove(Req r) throws ApiError {
		JsonObject u = r.user();
		String uid = u.get("uid").getAsString();
		boolean pass = !"2".equals(r.str("type", "1")) && !"reject".equals(r.str("type"));
		String remark = pass ? r.str("approve_remark", r.str("remark", "")) : r.str("deny_reason", "");
		int ok = 0;
		JsonArray fails = new JsonArray();
		long now = System.currentTimeMillis() / 1000;
		for (String id : ids(r)) {
			JsonObject a = r.store().get("approvals", id.trim());
			String why = refusal(a, uid);
			if (why != null) {
				JsonObject f = new JsonObject();
				f.addProperty("id", id.trim());
				f.addProperty("reason", why);
				fails.add(f);
				continue;
			}
			decide(a, pass, remark, now);
			if (!pass) {
				a.addProperty("deny_scope", r.str("deny_scope", "from-start"));
			}
			ok++;
		}
		JsonObject data = new JsonObject();
		data.addProperty("success_count", ok);
		data.addProperty("fail_count", fails.size());
		data.add("fail_reasons", fails);
		JsonObject reply = new JsonObject();
		reply.add("data", data);
		return reply;
	}

	/**
	 * The decision of the approver whose turn it is: a pass hands the request to the next approver or, after the
	 * last, passes it; a rejection rejects it.
	 */
	static void decide(JsonObject a, boolean pass, String remark, long now) {
		int step = a.get("step").getAsInt();
		JsonObject node = processNode(a, step);
		node.addProperty("time", now);
		node.addProperty("remark", remark);
		if (pass) {
			node.addProperty("status", "1");
			a.addProperty("step", step + 1);
			if (step + 1 >= a.getAsJsonArray("approvers").size()) {
				a.addProperty("status", "1");
			}
		} else {
			node.addProperty("status", "3");
			a.addProperty("status", "3");
		}
	}

	/** The process node of the approver at step (the list holds one node per approver, waiting "2" at first). */
	static JsonObject processNode(JsonObject a, int step) {
		if (!a.has("process_list")) {
			a.add("process_list", new JsonArray());
		}
		JsonArray list = a.getAsJsonArray("process_list");
		while (list.size() <= step) {
			JsonObject n = new JsonObject();
			n.addProperty("status", "2");
			n.add("user", new JsonArray());
			list.add(n);
		}
		return list.get(step).getAsJsonObject();
	}

	static JsonObject userSetGet(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		String key = r.str("set_key", "");
		JsonObject data = new JsonObject();
		data.addProperty("set_key", key);
		for (JsonObject o : r.store().collection("approval_usersets")) {
			if (uid.equals(o.get("uid").getAsString()) && key.equals(o.get("set_key").getAsString())) {
				data.add("value", o.get("value"));
				data.add("update_time", o.get("update_time"));
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("data", data);
		return reply;
	}

	static JsonObject userSetSave(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		String key = r.str("set_key");
		if (key == null || key.isEmpty()) {
			throw new ApiError(10005, "参数错误");
		}
		JsonObject set = null;
		for (JsonObject o : r.store().collection("approval_usersets")) {
			if (uid.equals(o.get("uid").getAsString()) && key.equals(o.get("set_key").getAsString())) {
				set = o;
			}
		}
		if (set == null) {
			set = new JsonObject();
			set.addProperty("uid", uid);
			set.addProperty("set_key", key);
			r.store().add("approval_usersets", set);
		}
		JsonElement value = r.params.get("value");
		set.addProperty("value", value == null || value.isJsonNull() ? "" : value.getAsString());
		set.addProperty("update_time", System.currentTimeMillis() / 1000);
		return new JsonObject();
	}
}
