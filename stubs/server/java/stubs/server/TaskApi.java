// Stand-in for the app's back end: the task endpoints. Tasks are kept in "tasks" (title, content, the
// leader "lead_uid", the assignees "users" and who has viewed it, "viewed"); their summaries in "task_summaries"
// (task_id, the summary text and pictures, its comments). A task's detail lists its users as finished (summary
// given), still to do, and not yet viewed; reminders are kept in "task_notices".
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class TaskApi {

	static void register(StubServer s) {
		s.route("/hold/task/det", TaskApi::detail);
		s.route("/task/notice", TaskApi::notice);
		s.route("/task/del", r -> {
			r.user();
			Crud.del(r, "tasks", r.str("id", r.str("ids")));
			return new JsonObject();
		});
		s.route("/hold/task/add", TaskApi::add);
		s.route("/task/finish", TaskApi::finish);
		s.route("/task/finishlist", TaskApi::finishList);
		s.route("/task/finishdet", TaskApi::finishDetail);
		s.route("/task/addsummacomm", TaskApi::addComment);
		s.route("/task/delsummacomm", TaskApi::delComment);
	}

	static JsonObject task(Req r, String id) throws ApiError {
		JsonObject t = r.store().get("tasks", id);
		if (t == null) {
			throw new ApiError(40401, "任务不存在或已被删除");
		}
		return t;
	}

	static JsonObject user(Req r, String uid) {
		JsonObject u = r.store().find("users", "uid", uid);
		JsonObject o = new JsonObject();
		o.addProperty("id", uid);
		o.addProperty("name", u == null ? "" : u.get("name").getAsString());
		o.addProperty("avatar", u == null || !u.has("avatar") ? "" : u.get("avatar").getAsString());
		return o;
	}

	static List<JsonObject> summaries(Req r, String taskId) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject s : r.store().collection("task_summaries")) {
			if (taskId.equals(s.get("task_id").getAsString())) {
				out.add(s);
			}
		}
		return out;
	}

	static boolean contains(JsonArray a, String v) {
		for (JsonElement e : a) {
			if (v.equals(e.getAsString())) {
				return true;
			}
		}
		return false;
	}

	/** The task with its users by state; viewing it ("is_view" 1) marks the caller as having viewed it. */
	static JsonObject detail(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		JsonObject t = task(r, r.str("id"));
		if (!t.has("viewed")) {
			t.add("viewed", new JsonArray());
		}
		if (!"0".equals(r.str("is_view", "1")) && !contains(t.getAsJsonArray("viewed"), uid)) {
			t.getAsJsonArray("viewed").add(uid);
		}
		return detailOf(r, uid, t);
	}

	/** The task as the user sees it: its people by state, the user's summary and whether the user leads it. */
	static JsonObject detailOf(Req r, String uid, JsonObject t) {
		JsonArray done = new JsonArray();
		String summaId = "";
		for (JsonObject s : summaries(r, t.get("id").getAsString())) {
			done.add(s.get("uid").getAsString());
			if (uid.equals(s.get("uid").getAsString())) {
				summaId = s.get("id").getAsString();
			}
		}
		JsonArray taskUsers = new JsonArray(), finish = new JsonArray(), will = new JsonArray(), noView = new JsonArray();
		for (JsonElement e : t.getAsJsonArray("users")) {
			JsonObject u = user(r, e.getAsString());
			taskUsers.add(u);
			(contains(done, e.getAsString()) ? finish : will).add(u);
			if (!contains(t.getAsJsonArray("viewed"), e.getAsString())) {
				noView.add(u.deepCopy());
			}
		}
		JsonObject reply = t.deepCopy();
		JsonArray lead = new JsonArray();
		boolean isLead = false;
		for (String l : t.get("lead_uid").getAsString().split(",")) {
			lead.add(user(r, l));
			isLead |= uid.equals(l);
		}
		reply.add("lead_user", lead);
		reply.add("task_user", taskUsers);
		reply.add("finish", finish);
		reply.add("will", will);
		reply.add("no_view", noView);
		reply.addProperty("person_num", taskUsers.size());
		reply.addProperty("finish_num", finish.size());
		reply.addProperty("summa_id", summaId);
		reply.addProperty("is_lead", isLead);
		return reply;
	}

	/**
	 * Makes a task (its content, end_time, cli_id, the leaders "lead_uid" and assignees "uid", ids comma
	 * separated; the maker leads it when no leader is named) or changes one ("id", its leaders only), and
	 * answers its detail.
	 */
	static JsonObject add(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		String id = r.str("id", "");
		JsonObject t;
		if (id.isEmpty()) {
			t = new JsonObject();
			t.add("viewed", new JsonArray());
			t.addProperty("time_create", System.currentTimeMillis() / 1000);
		} else {
			t = task(r, id);
			if (!("," + t.get("lead_uid").getAsString() + ",").contains("," + uid + ",")) {
				throw new ApiError(40301, "只有任务的指派人可以修改任务");
			}
		}
		JsonArray users = new JsonArray();
		for (String u : r.str("uid", "").split(",")) {
			if (!u.trim().isEmpty()) {
				users.add(u.trim());
			}
		}
		if (users.size() == 0) {
			throw new ApiError(10005, "请选择执行人");
		}
		t.add("users", users);
		String lead = r.str("lead_uid", "").trim();
		t.addProperty("lead_uid", lead.isEmpty() ? uid : lead);
		for (String k : new String[] { "content", "end_time", "cli_id", "cli_name" }) {
			if (r.str(k) != null) {
				t.addProperty(k, r.str(k));
			}
		}
		if (id.isEmpty()) {
			t = r.store().add("tasks", t);
		}
		JsonObject reply = detailOf(r, uid, t);
		return reply;
	}

	/**
	 * An assignee finishes the task with a summary (its text and pictures, comma separated), or
	 * changes the summary given.
	 */
	static JsonObject finish(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		JsonObject t = task(r, r.str("task_id"));
		if (!contains(t.getAsJsonArray("users"), uid)) {
			throw new ApiError(40002, "你不是该任务的执行人");
		}
		String text = r.str("summarize", "").trim();
		if (text.isEmpty()) {
			throw new ApiError(10005, "总结内容不能为空");
		}
		JsonObject s = null;
		for (JsonObject o : summaries(r, t.get("id").getAsString())) {
			if (uid.equals(o.get("uid").getAsString())) {
				s = o;
			}
		}
		if (s == null) {
			s = new JsonObject();
			s.addProperty("task_id", t.get("id").getAsString());
			s.addProperty("uid", uid);
			s.add("comments", new JsonArray());
			s = Crud.add(r, "task_summaries", s);
		}
		s.addProperty("summarize", text);
		JsonArray pics = new JsonArray();
		for (String p : r.str("pics", "").split(",")) {
			if (!p.trim().isEmpty()) {
				pics.add(p.trim());
			}
		}
		s.add("pics", pics);
		s.addProperty("time", System.currentTimeMillis() / 1000);
		return summaryJson(r, s);
	}

	/** Reminds an assignee who has not summed up yet. */
	static JsonObject notice(Req r) throws ApiError {
		JsonObject t = task(r, r.str("task_id"));
		String uid = r.str("uid", "");
		if (!contains(t.getAsJsonArray("users"), uid)) {
			throw new ApiError(40002, "该同事不是任务执行人");
		}
		JsonObject n = new JsonObject();
		n.addProperty("task_id", t.get("id").getAsString());
		n.addProperty("to_uid", uid);
		Crud.add(r, "task_notices", n);
		return new JsonObject();
	}

	static JsonObject summaryJson(Req r, JsonObject s) {
		JsonObject o = s.deepCopy();
		o.remove("comments");
		o.addProperty("comm_num", String.valueOf(s.has("comments") ? s.getAsJsonArray("comments").size() : 0));
		JsonObject u = user(r, s.get("uid").getAsString());
		o.add("uname", u.get("name"));
		o.add("avatar", u.get("avatar"));
		return o;
	}

	static JsonObject finishList(Req r) throws ApiError {
		r.user();
		String taskId = task(r, r.str("task_id")).get("id").getAsString();
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject s : summaries(r, taskId)) {
			list.add(summaryJson(r, s));
		}
		JsonObject reply = Crud.list(r, list);
		reply.addProperty("finish_num", list.size());
		return reply;
	}

	static JsonObject summary(Req r, String id) throws ApiError {
		JsonObject s = r.store().get("task_summaries", id);
		if (s == null) {
			throw new ApiError(40401, "总结不存在或已被删除");
		}
		if (!s.has("comments")) {
			s.add("comments", new JsonArray());
		}
		return s;
	}

	/** A summary with its comments (paged under "list"). */
	static JsonObject finishDetail(Req r) throws ApiError {
		r.user();
		JsonObject s = summary(r, r.str("id"));
		List<JsonObject> comments = new ArrayList<JsonObject>();
		for (JsonElement e : s.getAsJsonArray("comments")) {
			comments.add(e.getAsJsonObject());
		}
		JsonObject reply = Crud.list(r, comments);
		for (java.util.Map.Entry<String, JsonElement> e : summaryJson(r, s).entrySet()) {
			reply.add(e.getKey(), e.getValue());
		}
		return reply;
	}

	/** A comment on a summary, or a reply to one of its comments ("comm_id"). */
	static JsonObject addComment(Req r) throws ApiError {
		JsonObject u = r.user();
		JsonObject s = summary(r, r.str("summa_id"));
		String content = r.str("content", "").trim();
		if (content.isEmpty()) {
			throw new ApiError(10005, "评论内容不能为空");
		}
		JsonObject c = new JsonObject();
		c.addProperty("id", r.store().newId());
		c.add("uid", u.get("uid"));
		c.add("uname", u.get("name"));
		c.addProperty("content", content);
		c.addProperty("time", System.currentTimeMillis() / 1000);
		String replyTo = r.str("comm_id");
		if (replyTo != null && !replyTo.isEmpty()) {
			for (JsonElement e : s.getAsJsonArray("comments")) {
				if (replyTo.equals(e.getAsJsonObject().get("id").getAsString())) {
					c.add("reply_uname", e.getAsJsonObject().get("uname"));
				}
			}
		}
		s.getAsJsonArray("comments").add(c);
		return c.deepCopy();
	}

	static JsonObject delComment(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		JsonObject s = summary(r, r.str("summa_id"));
		JsonArray comments = s.getAsJsonArray("comments");
		String id = r.str("del_uniqid", "");
		for (int i = 0; i < comments.size(); i++) {
			JsonObject c = comments.get(i).getAsJsonObject();
			if (id.equals(c.get("id").getAsString())) {
				if (!uid.equals(c.get("uid").getAsString())) {
					throw new ApiError(40003, "只能删除自己的评论");
				}
				comments.remove(i);
				return new JsonObject();
			}
		}
		throw new ApiError(40401, "评论不存在或已被删除");
	}
}
