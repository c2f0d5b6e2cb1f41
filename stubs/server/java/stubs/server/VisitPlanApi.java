// Stand-in for the app's back end: the classic visit plans (ClientVisitURL's /visitplan/...): a user's
// clients to visit on a day, kept in "visit_plans" (uid, cli_id, day in seconds, remark); a planned client is done
// once the user has a visit of it that day.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class VisitPlanApi {

	static final String P = "visit_plans";
	static final long DAY = 24 * 3600;

	static void register(StubServer s) {
		s.route("/visitplan/list", VisitPlanApi::list);
		s.route("/visitplan/branch", TrackApi::branch);
		s.route("/visitplan/add", VisitPlanApi::save);
		s.route("/visitplan/edit", VisitPlanApi::save);
		s.route("/visitplan/del", r -> {
			for (JsonObject p : day(r, r.str("plan_id"))) {
				r.store().collection(P).remove(p);
			}
			return new JsonObject();
		});
		s.route("/visitplan/delcli", r -> {
			Crud.del(r, P, r.str("ids", r.str("id")));
			return new JsonObject();
		});
		s.route("/visitplan/search", VisitPlanApi::search);
	}

	/** The plan rows of a day plan's id ("uid_day"). */
	static List<JsonObject> day(Req r, String planId) throws ApiError {
		List<JsonObject> out = new ArrayList<JsonObject>();
		if (planId == null || !planId.contains("_")) {
			throw new ApiError(60003, "计划不存在");
		}
		String uid = planId.substring(0, planId.lastIndexOf('_'));
		long day = Long.parseLong(planId.substring(planId.lastIndexOf('_') + 1));
		for (JsonObject p : r.store().collection(P)) {
			if (uid.equals(PatrolApi.str(p, "uid")) && ClientApi.num(p, "day", 0) == day) {
				out.add(p);
			}
		}
		return out;
	}

	/** Whether the plan's user visited its client on its day. */
	static boolean visited(Req r, JsonObject p) {
		long day = ClientApi.num(p, "day", 0);
		for (JsonObject v : r.store().collection(VisitApi.V)) {
			long t = ClientApi.num(v, "time", 0);
			if (PatrolApi.str(v, "cli_id").equals(PatrolApi.str(p, "cli_id")) && PatrolApi.str(v, "uid").equals(PatrolApi.str(p, "uid"))
					&& t >= day && t < day + DAY) {
				return true;
			}
		}
		return false;
	}

	/** The user's (uid, else the caller) plan of the day (start_time): one section of its clients, and the statistic. */
	static JsonObject list(Req r) throws ApiError {
		String uid = r.str("uid", r.user().get("uid").getAsString());
		long day = r.lng("start_time", VisitApi.now() - VisitApi.now() % DAY);
		JsonArray clients = new JsonArray();
		JsonArray days = new JsonArray();
		int complete = 0;
		for (JsonObject p : r.store().collection(P)) {
			if (!uid.equals(PatrolApi.str(p, "uid"))) {
				continue;
			}
			if (!days.contains(p.get("day"))) {
				days.add(p.get("day"));
			}
			if (ClientApi.num(p, "day", 0) == day) {
				JsonObject o = p.deepCopy();
				boolean done = visited(r, p);
				o.addProperty("status", done ? 2 : 1);
				JsonObject c = r.store().get("clients", PatrolApi.str(p, "cli_id"));
				for (String k : new String[] {"lat", "lng", "location"}) {
					if (c != null && c.has(k)) {
						o.add(k, c.get(k));
					}
				}
				clients.add(o);
				complete += done ? 1 : 0;
			}
		}
		JsonObject section = new JsonObject();
		section.addProperty("name", "拜访计划");
		section.add("planvisits", clients);
		List<JsonObject> sections = new ArrayList<JsonObject>();
		sections.add(section);
		JsonObject reply = Crud.list(r, sections);
		if (clients.size() > 0) {
			reply.addProperty("plan_id", uid + "_" + day);
		}
		reply.add("has_plan", days);
		reply.addProperty("plan_num", clients.size());
		reply.addProperty("complete_num", complete);
		return reply;
	}

	/**
	 * Plans the clients (cli_id, comma separated) for the user (uid) on the day (start_time, seconds), each with its
	 * remark (remarks, a JSON object by client id); with a plan_id the day's clients not yet visited give way to the ones
	 * chosen, a visited one stays on its day, and a chosen one already planned on the new day takes the remark posted for
	 * it. A client is planned once a day.
	 */
	static JsonObject save(Req r) throws ApiError {
		String uid = r.str("uid", r.user().get("uid").getAsString());
		long day = r.lng("start_time", 0);
		java.util.Set<String> kept = new java.util.HashSet<String>();
		for (JsonObject p : r.str("plan_id") == null ? new ArrayList<JsonObject>() : day(r, r.str("plan_id"))) {
			if (!visited(r, p)) {
				r.store().collection(P).remove(p);
			}
		}
		for (JsonObject p : r.store().collection(P)) {
			if (uid.equals(PatrolApi.str(p, "uid")) && ClientApi.num(p, "day", 0) == day) {
				kept.add(PatrolApi.str(p, "cli_id"));
			}
		}
		JsonArray added = new JsonArray();
		JsonObject remarks = JsonParser.parseString(r.str("remarks", "{}")).getAsJsonObject();
		for (String cliId : r.str("cli_id", "").split(",")) {
			JsonObject c = r.store().get("clients", cliId.trim());
			if (c == null) {
				throw new ApiError(10001, "请选择客户");
			}
			String remark = remarks.has(cliId.trim()) ? remarks.get(cliId.trim()).getAsString() : "";
			if (kept.add(cliId.trim())) {
				added.add(plan(r, uid, cliId.trim(), day, remark));
			} else if (r.str("plan_id") != null) {
				plan(r, uid, cliId.trim(), day, remark).addProperty("remark", remark);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("list", added);
		return reply;
	}

	/** The client's row on the user's plan of the day: the one there, else one added with the remark. */
	static JsonObject plan(Req r, String uid, String cliId, long day, String remark) {
		for (JsonObject p : r.store().collection(P)) {
			if (uid.equals(PatrolApi.str(p, "uid")) && cliId.equals(PatrolApi.str(p, "cli_id")) && ClientApi.num(p, "day", 0) == day) {
				return p;
			}
		}
		JsonObject p = new JsonObject();
		p.addProperty("uid", uid);
		p.addProperty("cli_id", cliId);
		p.add("name", r.store().get("clients", cliId).get("company"));
		p.addProperty("day", day);
		p.addProperty("remark", remark);
		return r.store().add(P, p);
	}

	/** The planned clients and their users holding the keyword: users under "user", clients under "cli". */
	static JsonObject search(Req r) throws ApiError {
		r.user();
		String key = r.str("keyword", r.str("search", r.str("key", "")));
		JsonArray users = new JsonArray();
		JsonArray clients = new JsonArray();
		java.util.Set<String> seen = new java.util.HashSet<String>();
		for (JsonObject p : r.store().collection(P)) {
			JsonObject u = r.store().find("users", "uid", PatrolApi.str(p, "uid"));
			if (u != null && PatrolApi.str(u, "name").contains(key) && seen.add("u" + PatrolApi.str(u, "uid"))) {
				JsonObject o = new JsonObject();
				o.add("id", u.get("uid"));
				o.add("name", u.get("name"));
				users.add(o);
			}
			if (PatrolApi.str(p, "name").contains(key) && seen.add("c" + PatrolApi.str(p, "cli_id"))) {
				JsonObject o = new JsonObject();
				o.add("id", p.get("cli_id"));
				o.add("name", p.get("name"));
				clients.add(o);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("user", users);
		reply.add("cli", clients);
		return reply;
	}
}
