// Stand-in for the app's back end: the client visit endpoints. The classic visits (fun 8 and the
// farmer visits under /farmer/visit..., kept apart by fun_id 51) live in the "client_visits" collection: a visit is
// stored with its client, user, time, place and photos, and the client's visit count follows (its next visit time
// goes on the visit plans); comments are kept in
// "visit_comments". The H5 visits (fun 112/113) are the "actual_visits" (signed in and out at a client) and the
// plans are the "visit_schedules" (a client for a user on a day, by source: route, daily, frequency, temporary);
// lists, statistics, the nearest schedule and the plan summaries by date are computed from those collections. The org
// tree carries each member's visits of the day; whom a user follows is kept in "visit_follow"; the people and client
// searches and the clients offered for a plan come from the users and the clients the user sees.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class VisitApi {

	static final String V = "client_visits";
	static final String VC = "visit_comments";
	static final String AV = "actual_visits";
	static final String VS = "visit_schedules";
	/** The times an actual visit keeps (in milliseconds). */
	static final String[] TIMES = {"arrivalSignInTime", "departureSignOutTime", "createTime"};

	static void register(StubServer s) {
		VisitPlanApi.register(s);
		// seeded schedules name their day from the server's start ("dayOffset": 0 = today)
		for (JsonObject o : s.store().collection(VS)) {
			if (o.has("dayOffset")) {
				o.addProperty("scheduleDate", day(System.currentTimeMillis() + o.get("dayOffset").getAsLong() * 24L * 3600 * 1000));
			}
		}
		// and so do seeded visits: signed in at 9:00 of that day, their other times moved with it
		for (JsonObject o : s.store().collection(AV)) {
			if (o.has("dayOffset")) {
				long shift = parseDay(day(System.currentTimeMillis())) + 9 * 3600 * 1000L
						+ o.get("dayOffset").getAsLong() * 24L * 3600 * 1000 - ClientApi.num(o, "arrivalSignInTime", 0);
				for (String k : TIMES) {
					if (o.has(k)) {
						o.addProperty(k, ClientApi.num(o, k, 0) + shift);
					}
				}
			}
		}
		for (String pre : new String[] {"", "/farmer"}) {
			final String fun = pre.isEmpty() ? null : "51";
			s.route(pre + "/visit/add", r -> addVisit(fun(r, fun)));
			s.route(pre + "/visit/edit", r -> editVisit(fun(r, fun)));
			s.route(pre + "/visit/del", r -> {
				Crud.del(r, V, r.str("ids", r.str("id")));
				return new JsonObject();
			});
			s.route(pre + "/visit/detail", r -> Crud.dataReply(Crud.detail(r, V, r.str("id"))));
			s.route(pre + "/visit/list", r -> Crud.list(r, visits(fun(r, fun))));
			s.route(pre + "/visit/newadd", r -> Crud.list(r, visits(fun(r, fun))));
			s.route(pre + "/visitComm/comm", VisitApi::addComment);
			s.route(pre + "/visitComm/commlist", r -> Crud.list(r, comments(r)));
			s.route(pre + "/visitComm/delcomm", VisitApi::delComment);
			s.route(pre + "/visitComm/msgcomm", r -> Crud.list(r, commentMessages(fun(r, fun))));
			s.route(pre + "/visit/cover", r -> cover(fun(r, fun)));
			s.route(pre + "/visit/timecli", r -> timesClients(fun(r, fun)));
		}
		s.route("/client/visit/setting", r -> {
			r.user();
			JsonObject set = new JsonObject();
			JsonElement e = StartApi.company(r.store()).get("client_visit_setting");
			set.add("client_visit_setting", e != null ? e.deepCopy() : new JsonObject());
			return StartApi.both(set);
		});

		s.route("/api/actual-visit/find-actual-visit-list", r -> Crud.list(r, inSeconds(actualVisits(r))));
		s.route("/api/actual-visit/find-actual-visit-statistics", VisitApi::statistics);
		s.route("/api/template/findTemplates", r -> data(select(r, r.store().collection("visit_templates"), "type", "status")));
		s.route("/api/visit-process/find-available-visit-processes",
				r -> data(select(r, r.store().collection("visit_processes"), "visitProcessType")));
		s.route("/api/visit-detail-schedule/find-nearest-schedule", VisitApi::nearest);
		s.route("/api/visit-detail-schedule/find-visit-detail-schedules-group-by-source-type", VisitApi::bySource);
		s.route("/api/visit-detail-schedule/find-visit-detail-schedule-summaries", VisitApi::summaries);
		s.route("/api/visit-detail-schedule/find-visit-detail-schedule-summaries-by-date", VisitApi::summariesByDate);
		s.route("/organization-architecture/list-organization-architectures", r -> {
			r.user();
			JsonObject reply = new JsonObject();
			reply.add("data", orgTree(r));
			return reply;
		});
		s.route("/visit/customOrganizationArchitectures/getCustomOrganizationArchitectures", VisitApi::followed);
		s.route("/visit/customOrganizationArchitectures/updateCustomOrganizationArchitectures", VisitApi::follow);
		s.route("/api/users/find-users", r -> Crud.list(r, users(r)));
		s.route("/api/actual-visit/find-visited-clients-and-users", VisitApi::visitedClientsAndUsers);
		s.route("/api/visit-detail-schedule/find-scheduled-clients-and-users", VisitApi::visitedClientsAndUsers);
		s.route("/index/search", VisitApi::search);
		for (String pre : new String[] {"", "/farmer"}) {
			final String fun = pre.isEmpty() ? null : "51";
			s.route(pre + "/visit/branch", r -> branch(fun(r, fun)));
			s.route(pre + "/visit/setuser", VisitApi::setUsers);
		}
		s.route("/visit/draft", r -> {
			r.user();
			return Crud.dataReply(r.store().add("visit_drafts", Crud.record(r)));
		});
		s.route("/Clientele/PlanList", VisitApi::planClients);
		s.route("/api/visit-schedule-setting/find-visit-schedule-setting", r -> {
			r.user();
			JsonObject reply = new JsonObject();
			JsonElement e = r.store().seed.get("visit_schedule_setting");
			reply.add("data", e != null ? e.deepCopy() : new JsonObject());
			return reply;
		});
	}

	/** A farmer path keeps its visits apart under its fun_id. */
	static Req fun(Req r, String fun) {
		if (fun != null) {
			r.params.addProperty("fun_id", fun);
		}
		return r;
	}

	static JsonObject data(List<JsonObject> items) {
		JsonArray a = new JsonArray();
		for (JsonObject o : items) {
			a.add(o.deepCopy());
		}
		JsonObject reply = new JsonObject();
		reply.add("data", a);
		return reply;
	}

	/** The records whose given fields equal the request's values (a field not asked for matches all). */
	static List<JsonObject> select(Req r, List<JsonObject> all, String... keys) throws ApiError {
		r.user();
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject o : all) {
			boolean ok = true;
			for (String k : keys) {
				String v = r.str(k);
				ok = ok && (v == null || v.isEmpty() || v.equals(ClientApi.str(o, k)));
			}
			if (ok) {
				out.add(o);
			}
		}
		return out;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Stores a visit of the user to the client, with the client's name and its visit count raised by one. */
	static JsonObject addVisit(Req r) throws ApiError {
		JsonObject u = r.user();
		JsonObject c = r.store().get("clients", r.str("cli_id"));
		if (c == null) {
			throw new ApiError(10001, "请选择客户");
		}
		JsonObject v = Crud.record(r);
		v.remove("id");
		if (!v.has("visit_location") && v.has("location")) {
			// the list and detail read the visit's place as visit_location
			v.add("visit_location", v.get("location"));
		}
		v.addProperty("uid", u.get("uid").getAsString());
		v.add("uname", u.get("name"));
		v.add("avatar", u.get("avatar"));
		v.add("name", c.get("company"));
		long t = now();
		v.addProperty("time", t);
		v.addProperty("create_time", t);
		v.addProperty("comm_num", 0);
		v.addProperty("fun_id", r.str("fun_id", "8"));
		int num = (int) ClientApi.num(c, "visit_num", 0) + 1;
		c.addProperty("visit_num", String.valueOf(num));
		c.addProperty("last_visit_time", t);
		v.addProperty("visit_num", String.valueOf(num));
		JsonObject reply = Crud.dataReply(r.store().add(V, v));
		long next = r.lng("next_visit_time", 0);
		if (next > 0 && !"51".equals(ClientApi.str(v, "fun_id"))) {
			// the next visit time goes on the user's plan of its day (VisitPlanApi; a farmer visit's plans are not
			// kept here); the answer names that plan and its row
			long day = parseDay(day(next * 1000)) / 1000;
			reply.addProperty("plan_id", ClientApi.str(v, "uid") + "_" + day);
			reply.add("plan_cli_id", VisitPlanApi.plan(r, ClientApi.str(v, "uid"), r.str("cli_id"), day, "").get("id"));
		}
		return reply;
	}

	static JsonObject editVisit(Req r) throws ApiError {
		JsonObject fields = Crud.record(r);
		fields.remove("uid");
		fields.remove("cli_id");
		return Crud.dataReply(Crud.edit(r, V, r.str("id"), fields));
	}

	/** The visits of the function, of one user ("uid", -1 or empty = all) and client, in the time (seconds), newest first. */
	static List<JsonObject> visits(Req r) throws ApiError {
		r.user();
		String fun = r.str("fun_id", "8");
		String uid = r.str("uid", "-1");
		String cliId = r.str("cli_id");
		long start = r.lng("time_start", 0);
		long end = r.lng("time_end", Long.MAX_VALUE);
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject v : r.store().collection(V)) {
			long t = ClientApi.num(v, "time", 0);
			if (fun.equals(ClientApi.str(v, "fun_id")) && ("-1".equals(uid) || uid.equals(ClientApi.str(v, "uid")))
					&& (cliId == null || cliId.isEmpty() || cliId.equals(ClientApi.str(v, "cli_id"))) && t >= start && t <= end) {
				out.add(v);
			}
		}
		out.sort((a, b) -> Long.compare(ClientApi.num(b, "time", 0), ClientApi.num(a, "time", 0)));
		return out;
	}

	/**
	 * The clients visited exactly "times" times (the function's visits, of one user "uid" when asked) in the time
	 * asked (time_start..time_end, seconds; else this month): {data: [{id, name}]}.
	 */
	static JsonObject timesClients(Req r) throws ApiError {
		if (r.str("time_start") == null) {
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.set(java.util.Calendar.DAY_OF_MONTH, 1);
			r.params.addProperty("time_start", PatrolApi.day(String.valueOf(c.getTimeInMillis())));
		}
		long times = r.lng("times", 0);
		java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<String, Integer>();
		for (JsonObject v : visits(r)) {
			counts.merge(ClientApi.str(v, "cli_id"), 1, Integer::sum);
		}
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (java.util.Map.Entry<String, Integer> e : counts.entrySet()) {
			JsonObject c = r.store().get("clients", e.getKey());
			if (c != null && e.getValue() == times) {
				JsonObject o = new JsonObject();
				o.addProperty("id", e.getKey());
				o.addProperty("name", ClientApi.str(c, "company"));
				out.add(o);
			}
		}
		return data(out);
	}

	static JsonObject addComment(Req r) throws ApiError {
		JsonObject u = r.user();
		JsonObject v = Crud.detail(r, V, r.str("visit_id", r.str("id")));
		JsonObject c = new JsonObject();
		c.add("visit_id", v.get("id"));
		c.add("uid", u.get("uid"));
		c.add("uname", u.get("name"));
		c.addProperty("content", r.str("content", ""));
		c.addProperty("time", now());
		v.addProperty("comm_num", ClientApi.num(v, "comm_num", 0) + 1);
		String owner = ClientApi.str(v, "uid");
		if (!owner.equals(u.get("uid").getAsString())) {
			// the visit's owner is told of the comment (the classic visits' "visit_comm", the farmer's own type)
			ImApi.notice(owner, "51".equals(ClientApi.str(v, "fun_id")) ? "farmer_visit_comm" : "visit_comm", "",
					u.get("name").getAsString() + ": " + ClientApi.str(c, "content"));
		}
		return Crud.dataReply(r.store().add(VC, c));
	}

	static List<JsonObject> comments(Req r) throws ApiError {
		r.user();
		String visit = r.str("visit_id", r.str("id", ""));
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : r.store().collection(VC)) {
			if (visit.equals(ClientApi.str(c, "visit_id"))) {
				out.add(c);
			}
		}
		return out;
	}

	/** The comments others wrote on the user's visits of the function, newest first, with the visit's client name. */
	static List<JsonObject> commentMessages(Req r) throws ApiError {
		JsonObject u = r.user();
		String fun = r.str("fun_id", "8");
		String uid = ClientApi.str(u, "uid");
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : r.store().collection(VC)) {
			JsonObject v = r.store().get(V, ClientApi.str(c, "visit_id"));
			if (v != null && fun.equals(ClientApi.str(v, "fun_id")) && uid.equals(ClientApi.str(v, "uid"))
					&& !uid.equals(ClientApi.str(c, "uid"))) {
				JsonObject m = c.deepCopy();
				m.addProperty("name", ClientApi.str(v, "name"));
				out.add(m);
			}
		}
		out.sort((a, b) -> Long.compare(ClientApi.num(b, "time", 0), ClientApi.num(a, "time", 0)));
		return out;
	}

	/** The clients with how often they were visited in the time asked (num) and when last; no_visit_count counts those never. */
	static JsonObject cover(Req r) throws ApiError {
		List<JsonObject> visits = visits(r);
		List<JsonObject> items = new ArrayList<JsonObject>();
		int never = 0;
		for (JsonObject c : r.store().collection("clients")) {
			int n = 0;
			long last = 0;
			for (JsonObject v : visits) {
				if (ClientApi.str(c, "id").equals(ClientApi.str(v, "cli_id"))) {
					n++;
					last = Math.max(last, ClientApi.num(v, "time", 0));
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", ClientApi.str(c, "id"));
			o.addProperty("name", ClientApi.str(c, "company"));
			o.addProperty("num", n);
			o.addProperty("last_time", last);
			items.add(o);
			if (n == 0) {
				never++;
			}
		}
		JsonObject reply = Crud.list(r, items);
		reply.addProperty("no_visit_count", never);
		return reply;
	}

	static JsonObject delComment(Req r) throws ApiError {
		r.user();
		JsonObject c = Crud.detail(r, VC, r.str("id"));
		JsonObject v = r.store().get(V, ClientApi.str(c, "visit_id"));
		Crud.del(r, VC, c.get("id").getAsString());
		if (v != null) {
			v.addProperty("comm_num", ClientApi.num(v, "comm_num", 1) - 1);
		}
		return new JsonObject();
	}

	static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

	static String day(long millis) {
		return DAY.format(new Date(millis));
	}

	static long parseDay(String day) {
		try {
			return DAY.parse(day).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/** Whether a yyyy-MM-dd day lies in from..to (each may be empty). */
	static boolean inDays(String day, String from, String to) {
		return day != null && (from == null || from.isEmpty() || day.compareTo(from) >= 0)
				&& (to == null || to.isEmpty() || day.compareTo(to) <= 0);
	}

	/** The day of an actual visit: its sign-in, else its creation (milliseconds). */
	static String visitDay(JsonObject v) {
		long t = ClientApi.num(v, "arrivalSignInTime", ClientApi.num(v, "createTime", 0));
		return day(t);
	}

	/** The H5 visits of a follower and client, of a status and process, between startVisitDate and endVisitDate, newest first. */
	static List<JsonObject> actualVisits(Req r) throws ApiError {
		r.user();
		String follower = r.str("followerUserId", r.str("followerId"));
		String client = r.str("clienteleId");
		String status = r.str("visitStatus");
		String process = r.str("processType", r.str("visitProcessType"));
		String from = r.str("startVisitDate", r.str("startDate"));
		String to = r.str("endVisitDate", r.str("endDate"));
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject v : r.store().collection(AV)) {
			if ((follower == null || follower.isEmpty() || follower.equals(ClientApi.str(v, "followerUserId")))
					&& (client == null || client.isEmpty() || client.equals(ClientApi.str(v, "clienteleId")))
					&& (status == null || status.isEmpty() || status.equals(ClientApi.str(v, "visitStatus")))
					&& (process == null || process.isEmpty() || process.equals(ClientApi.str(v, "visitProcessType")))
					&& inDays(visitDay(v), from, to)) {
				// the app opens a visit by its actualVisitId (/visit/detail/<id>)
				if (!v.has("actualVisitId")) {
					v.addProperty("actualVisitId", ClientApi.str(v, "id"));
				}
				out.add(v);
			}
		}
		out.sort((a, b) -> visitDay(b).compareTo(visitDay(a)) != 0 ? visitDay(b).compareTo(visitDay(a))
				: Long.compare(ClientApi.num(b, "arrivalSignInTime", 0), ClientApi.num(a, "arrivalSignInTime", 0)));
		return out;
	}

	/** Copies of the visits with their times in seconds, as the app's record lists read them (the store keeps milliseconds). */
	static List<JsonObject> inSeconds(List<JsonObject> visits) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject v : visits) {
			JsonObject o = v.deepCopy();
			for (String k : TIMES) {
				if (o.has(k)) {
					o.addProperty(k, ClientApi.num(o, k, 0) / 1000);
				}
			}
			out.add(o);
		}
		return out;
	}

	/** Totals of the visits asked for: their number, the missed ones, the order amount and the earliest day. */
	static JsonObject statistics(Req r) throws ApiError {
		String status = r.str("visitStatus");
		r.params.remove("visitStatus");
		List<JsonObject> all = actualVisits(r);
		int done = 0;
		int missed = 0;
		double amount = 0;
		String earliest = null;
		for (JsonObject v : all) {
			String st = ClientApi.str(v, "visitStatus");
			if ("MISSED".equals(st)) {
				missed++;
			}
			if (status == null || status.equals(st)) {
				done += "MISSED".equals(st) ? 0 : 1;
				try {
					amount += Double.parseDouble(ClientApi.str(v, "orderTotalAmount"));
				} catch (RuntimeException e) {
					// a visit without orders adds nothing
				}
				if (earliest == null || visitDay(v).compareTo(earliest) < 0) {
					earliest = visitDay(v);
				}
			}
		}
		JsonObject d = new JsonObject();
		d.addProperty("totalVisitNumbers", done);
		d.addProperty("totalMissVisitNumbers", missed);
		d.addProperty("totalAmount", amount);
		d.addProperty("earliestVisitDate", earliest);
		d.addProperty("startDate", r.str("startDate", r.str("startVisitDate")));
		d.addProperty("endDate", r.str("endDate", r.str("endVisitDate")));
		JsonObject reply = new JsonObject();
		reply.add("data", d);
		return reply;
	}

	/** The schedules of the follower (the user by default) between two days. */
	static List<JsonObject> schedules(Req r, String from, String to) throws ApiError {
		JsonObject u = r.user();
		String follower = r.str("followerUserId", u.get("uid").getAsString());
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject s : r.store().collection(VS)) {
			if (follower.equals(ClientApi.str(s, "followerUserId")) && inDays(ClientApi.str(s, "scheduleDate"), from, to)) {
				out.add(s);
			}
		}
		return out;
	}

	/** The H5 visit done on a schedule, or null. */
	static JsonObject visitOf(Req r, JsonObject schedule) {
		return r.store().find(AV, "visitDetailScheduleId", schedule.get("id").getAsString());
	}

	/** A schedule as the plan lists show it: its client, its visit's times and its status from that visit and the day. */
	static JsonObject scheduleRow(Req r, JsonObject s) {
		JsonObject row = s.deepCopy();
		JsonObject c = r.store().get("clients", ClientApi.str(s, "clienteleId"));
		if (c != null) {
			row.add("clienteleName", c.get("company"));
			row.add("clienteleAddress", c.get("location"));
			row.add("clienteleLatitude", c.get("lat"));
			row.add("clienteleLongitude", c.get("lng"));
		}
		JsonObject v = visitOf(r, s);
		String status;
		if (v != null) {
			row.add("actualVisitId", v.get("id"));
			row.add("arrivalSignInTime", v.get("arrivalSignInTime"));
			if (v.has("departureSignOutTime")) {
				row.add("departureSignOutTime", v.get("departureSignOutTime"));
			}
			status = "FINISHED".equals(ClientApi.str(v, "visitStatus")) ? "FINISHED" : "VISITING";
		} else if (ClientApi.str(s, "terminated") != null) {
			status = "TERMINATED";
		} else {
			status = ClientApi.str(s, "scheduleDate").compareTo(day(System.currentTimeMillis())) < 0 ? "MISSED" : "NOT_VISITED";
		}
		row.addProperty("scheduleStatus", status);
		return row;
	}

	/** The earliest day from today on with a schedule not yet visited; none: an empty day. */
	static JsonObject nearest(Req r) throws ApiError {
		String today = day(System.currentTimeMillis());
		String best = null;
		for (JsonObject s : schedules(r, today, null)) {
			String d = ClientApi.str(s, "scheduleDate");
			if (visitOf(r, s) == null && (best == null || d.compareTo(best) < 0)) {
				best = d;
			}
		}
		JsonObject d = new JsonObject();
		d.addProperty("validityStartDate", best == null ? "" : best);
		JsonObject reply = new JsonObject();
		reply.add("data", d);
		return reply;
	}

	static final String[][] SOURCES = {{"ROUTE", "routeSchedules"}, {"DAILY", "dailySchedules"},
		{"FREQUENCY", "frequencySchedules"}, {"TEMPORARY", "temporarySchedules"}};

	static JsonObject bySource(Req r) throws ApiError {
		Map<String, JsonArray> groups = new LinkedHashMap<String, JsonArray>();
		for (String[] s : SOURCES) {
			groups.put(s[0], new JsonArray());
		}
		for (JsonObject s : schedules(r, r.str("scheduleStartDate"), r.str("scheduleEndDate"))) {
			JsonArray g = groups.get(ClientApi.str(s, "sourceType"));
			if (g != null) {
				g.add(scheduleRow(r, s));
			}
		}
		JsonObject d = new JsonObject();
		for (String[] s : SOURCES) {
			d.add(s[1], groups.get(s[0]));
		}
		JsonObject reply = new JsonObject();
		reply.add("data", d);
		return reply;
	}

	/** Plan totals of the days asked for: planned, planned and visited, all visited, missed and temporary visits. */
	static JsonObject summaries(Req r) throws ApiError {
		int planned = 0;
		int plannedDone = 0;
		int missed = 0;
		int temporary = 0;
		for (JsonObject s : schedules(r, r.str("scheduleStartDate"), r.str("scheduleEndDate"))) {
			String st = scheduleRow(r, s).get("scheduleStatus").getAsString();
			if ("TEMPORARY".equals(ClientApi.str(s, "sourceType"))) {
				temporary++;
			} else {
				planned++;
				plannedDone += "FINISHED".equals(st) ? 1 : 0;
			}
			missed += "MISSED".equals(st) ? 1 : 0;
		}
		r.params.addProperty("startVisitDate", r.str("scheduleStartDate", ""));
		r.params.addProperty("endVisitDate", r.str("scheduleEndDate", ""));
		r.params.addProperty("visitStatus", "FINISHED");
		JsonObject d = new JsonObject();
		d.addProperty("plannedVisitTimes", planned);
		d.addProperty("plannedActualVisitTimes", plannedDone);
		d.addProperty("actualVisitTimes", actualVisits(r).size());
		d.addProperty("missedVisitTimes", missed);
		d.addProperty("temporaryVisitTimes", temporary);
		JsonObject reply = new JsonObject();
		reply.add("data", d);
		return reply;
	}

	/** Each day from startDate to endDate with its number of schedules. */
	static JsonObject summariesByDate(Req r) throws ApiError {
		String from = r.str("startDate", "");
		String to = r.str("endDate", "");
		List<JsonObject> all = schedules(r, from, to);
		JsonArray a = new JsonArray();
		long end = parseDay(to);
		for (long t = parseDay(from); t > 0 && t <= end; t += 24L * 3600 * 1000) {
			String d = day(t);
			int n = 0;
			for (JsonObject s : all) {
				n += d.equals(ClientApi.str(s, "scheduleDate")) ? 1 : 0;
			}
			JsonObject o = new JsonObject();
			o.addProperty("summaryDate", d);
			o.addProperty("scheduledVisitTimes", n);
			a.add(o);
		}
		JsonObject reply = new JsonObject();
		reply.add("data", a);
		return reply;
	}

	/** The active users whose name holds "name" (or "keyword"), as {id, uid, name, avatar}. */
	static List<JsonObject> users(Req r) throws ApiError {
		r.user();
		String name = r.str("name", r.str("keyword", ""));
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject u : r.store().collection("users")) {
			if (ClientApi.num(u, "status", 1) == 1 && ClientApi.str(u, "name").contains(name)) {
				JsonObject o = new JsonObject();
				o.add("id", u.get("uid"));
				o.add("uid", u.get("uid"));
				o.add("name", u.get("name"));
				o.add("avatar", u.get("avatar"));
				o.addProperty("is_edit", true);
				out.add(o);
			}
		}
		return out;
	}

	/**
	 * The company's tree from its top departments: departments (isDepartment) with their sub-departments and
	 * active users; a user carries today's finished visits and, for plans, today's visited and not yet visited
	 * scheduled clients.
	 */
	static JsonArray orgTree(Req r) throws ApiError {
		JsonArray roots = new JsonArray();
		for (JsonObject d : r.store().collection("departments")) {
			if ("0".equals(ClientApi.str(d, "parent_id"))) {
				roots.add(orgNode(r, d));
			}
		}
		return roots;
	}

	static JsonObject orgNode(Req r, JsonObject dept) throws ApiError {
		JsonObject n = new JsonObject();
		n.add("id", dept.get("id"));
		n.add("name", dept.get("name"));
		n.addProperty("isDepartment", true);
		JsonArray children = new JsonArray();
		for (JsonObject d : r.store().collection("departments")) {
			if (dept.get("id").getAsString().equals(ClientApi.str(d, "parent_id"))) {
				children.add(orgNode(r, d));
			}
		}
		String today = day(System.currentTimeMillis());
		for (JsonObject u : r.store().collection("users")) {
			if (ClientApi.num(u, "status", 1) == 1 && dept.get("id").getAsString().equals(ClientApi.str(u, "dept_id"))) {
				String uid = u.get("uid").getAsString();
				JsonObject c = new JsonObject();
				c.addProperty("id", uid);
				c.add("name", u.get("name"));
				c.add("avatar", u.get("avatar"));
				c.addProperty("isDepartment", false);
				int done = 0;
				for (JsonObject v : r.store().collection(AV)) {
					done += uid.equals(ClientApi.str(v, "followerUserId")) && "FINISHED".equals(ClientApi.str(v, "visitStatus"))
							&& today.equals(visitDay(v)) ? 1 : 0;
				}
				int visited = 0;
				int notVisited = 0;
				for (JsonObject sc : r.store().collection(VS)) {
					if (uid.equals(ClientApi.str(sc, "followerUserId")) && today.equals(ClientApi.str(sc, "scheduleDate"))) {
						if (visitOf(r, sc) != null) {
							visited++;
						} else {
							notVisited++;
						}
					}
				}
				c.addProperty("actualVisitTimes", done);
				c.addProperty("hasVisitClienteleNumbers", visited);
				c.addProperty("notVisitedClienteleNumbers", notVisited);
				children.add(c);
			}
		}
		n.add("children", children);
		return n;
	}

	/** The tree with whom the owner follows (the "visit_follow" record of ownerUserId, none at first). */
	static JsonObject followed(Req r) throws ApiError {
		JsonObject u = r.user();
		JsonObject f = r.store().find("visit_follow", "ownerUserId", r.str("ownerUserId", u.get("uid").getAsString()));
		JsonObject d = new JsonObject();
		d.add("organizationArchitectures", orgTree(r));
		d.add("customDepartmentIds", f != null ? f.get("customDepartmentIds").deepCopy() : new JsonArray());
		d.add("customUserIds", f != null ? f.get("customUserIds").deepCopy() : new JsonArray());
		JsonObject reply = new JsonObject();
		reply.add("data", d);
		return reply;
	}

	static JsonArray ids(String commaText) {
		JsonArray a = new JsonArray();
		if (commaText != null) {
			for (String id : commaText.split(",")) {
				if (!id.trim().isEmpty()) {
					a.add(id.trim());
				}
			}
		}
		return a;
	}

	/** Saves whom the owner follows: organizationArchitecturesDepartmentIds / UserIds (comma separated). */
	static JsonObject follow(Req r) throws ApiError {
		JsonObject u = r.user();
		String owner = r.str("ownerUserId", u.get("uid").getAsString());
		JsonObject f = r.store().find("visit_follow", "ownerUserId", owner);
		if (f == null) {
			f = new JsonObject();
			f.addProperty("ownerUserId", owner);
			r.store().add("visit_follow", f);
		}
		f.add("customDepartmentIds", ids(r.str("organizationArchitecturesDepartmentIds")));
		f.add("customUserIds", ids(r.str("organizationArchitecturesUserIds")));
		return new JsonObject();
	}

	/**
	 * People and the clients they visited (or have plans for) whose names hold "name": {users, clienteles}, a
	 * client as {clientele: {id, name}, followerUser: {id, name}}.
	 */
	static JsonObject visitedClientsAndUsers(Req r) throws ApiError {
		String name = r.str("name", r.str("keyword", ""));
		JsonArray users = new JsonArray();
		for (JsonObject u : users(r)) {
			users.add(u);
		}
		JsonArray clients = new JsonArray();
		java.util.Set<String> seen = new java.util.HashSet<String>();
		List<JsonObject> pairs = new ArrayList<JsonObject>(r.store().collection(AV));
		pairs.addAll(r.store().collection(VS));
		for (JsonObject v : pairs) {
			JsonObject c = r.store().get("clients", ClientApi.str(v, "clienteleId"));
			JsonObject u = r.store().find("users", "uid", ClientApi.str(v, "followerUserId"));
			if (c != null && u != null && ClientApi.str(c, "company").contains(name)
					&& seen.add(c.get("id").getAsString() + "/" + u.get("uid").getAsString())) {
				JsonObject cl = new JsonObject();
				cl.add("id", c.get("id"));
				cl.add("name", c.get("company"));
				JsonObject fu = new JsonObject();
				fu.add("id", u.get("uid"));
				fu.add("name", u.get("name"));
				JsonObject o = new JsonObject();
				o.add("clientele", cl);
				o.add("followerUser", fu);
				clients.add(o);
			}
		}
		JsonObject d = new JsonObject();
		d.add("users", users);
		d.add("clienteles", clients);
		JsonObject reply = new JsonObject();
		reply.add("data", d);
		return reply;
	}

	/** The classic search: the people ("user": uid, name) and clients ("cli": cli_id, name) whose names hold the keyword. */
	static JsonObject search(Req r) throws ApiError {
		String key = r.str("keyword", r.str("name", ""));
		JsonArray users = new JsonArray();
		for (JsonObject u : users(r)) {
			users.add(u);
		}
		JsonArray clients = new JsonArray();
		for (JsonObject c : r.store().collection("clients")) {
			if (ClientApi.str(c, "company").contains(key) && !"1".equals(ClientApi.str(c, "is_for_high_sea"))) {
				JsonObject o = new JsonObject();
				o.add("cli_id", c.get("id"));
				o.add("name", c.get("company"));
				o.add("uid", c.get("uid"));
				o.add("user_name", c.get("follow_name"));
				clients.add(o);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("user", users);
		reply.add("cli", clients);
		return reply;
	}

	/**
	 * The clients to choose for a plan (those the user sees, by search, area and level), each with its
	 * creation time, visit count and days since its last visit, sorted by "order": 4 newest / 5 oldest
	 * created, 1 fewest / 2 most visits, 3 longest unvisited first; with the total.
	 */
	static JsonObject planClients(Req r) throws ApiError {
		if (r.str("type") == null) {
			r.params.addProperty("type", "1");
		}
		List<JsonObject> out = ClientApi.filter(r, false);
		long now = now();
		for (JsonObject c : out) {
			c.addProperty("time", ClientApi.num(c, "create_time", 0));
			long last = ClientApi.num(c, "last_visit_time", 0);
			c.addProperty("unvisitedDurationDays", last == 0 ? -1 : (now - last) / 86400);
		}
		final String order = r.str("order", "4");
		out.sort((a, b) -> {
			switch (order) {
			case "1":
				return Long.compare(ClientApi.num(a, "visit_num", 0), ClientApi.num(b, "visit_num", 0));
			case "2":
				return Long.compare(ClientApi.num(b, "visit_num", 0), ClientApi.num(a, "visit_num", 0));
			case "3":
				return Long.compare(ClientApi.num(a, "last_visit_time", 0), ClientApi.num(b, "last_visit_time", 0));
			case "5":
				return Long.compare(ClientApi.num(a, "time", 0), ClientApi.num(b, "time", 0));
			default:
				return Long.compare(ClientApi.num(b, "time", 0), ClientApi.num(a, "time", 0));
			}
		});
		JsonObject reply = Crud.list(r, out);
		reply.addProperty("total", out.size());
		return reply;
	}

	/** A member of the classic visit tree: id, name, duty and the classic visits of the day (visit_num, is_finish). */
	static JsonObject visitMember(Req r, JsonObject u) {
		String uid = u.get("uid").getAsString();
		String fun = r.str("fun_id", "8");
		String today = day(System.currentTimeMillis());
		int n = 0;
		for (JsonObject v : r.store().collection(V)) {
			n += uid.equals(ClientApi.str(v, "uid")) && fun.equals(ClientApi.str(v, "fun_id"))
					&& today.equals(day(ClientApi.num(v, "time", 0) * 1000)) ? 1 : 0;
		}
		JsonObject o = new JsonObject();
		o.addProperty("id", uid);
		o.add("name", u.get("name"));
		o.add("duty_name", u.get("position"));
		o.add("dept_id", u.get("dept_id"));
		o.addProperty("isdept", false);
		o.addProperty("visit_num", n);
		o.addProperty("is_finish", n > 0);
		return o;
	}

	/**
	 * One level of the classic visit tree (the departments and members under "dept_id", the top
	 * departments without it), with whom the user follows (set_user) and the day's totals of their visits.
	 */
	static JsonObject branch(Req r) throws ApiError {
		JsonObject me = r.user();
		String dept = r.str("dept_id", "");
		JsonArray list = new JsonArray();
		for (JsonObject d : r.store().collection("departments")) {
			if (dept.isEmpty() ? "0".equals(ClientApi.str(d, "parent_id")) : dept.equals(ClientApi.str(d, "parent_id"))) {
				JsonObject o = new JsonObject();
				o.add("id", d.get("id"));
				o.add("name", d.get("name"));
				o.addProperty("isdept", true);
				list.add(o);
			}
		}
		for (JsonObject u : r.store().collection("users")) {
			if (!dept.isEmpty() && ClientApi.num(u, "status", 1) == 1 && dept.equals(ClientApi.str(u, "dept_id"))) {
				list.add(visitMember(r, u));
			}
		}
		JsonObject f = r.store().find("visit_follow", "ownerUserId", me.get("uid").getAsString());
		JsonArray followed = new JsonArray();
		int visits = 0;
		int starred = 0;
		if (f != null) {
			for (JsonElement id : f.getAsJsonArray("customUserIds")) {
				JsonObject u = r.store().find("users", "uid", id.getAsString());
				if (u != null) {
					JsonObject m = visitMember(r, u);
					visits += m.get("visit_num").getAsInt();
					followed.add(m);
				}
			}
			for (JsonObject v : r.store().collection(V)) {
				boolean of = false;
				for (JsonElement id : f.getAsJsonArray("customUserIds")) {
					of = of || id.getAsString().equals(ClientApi.str(v, "uid"));
				}
				starred += of && v.has("is_star") && v.get("is_star").getAsBoolean() ? 1 : 0;
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("list", list);
		reply.add("set_user", followed);
		reply.addProperty("collect_name", "关注的人");
		reply.addProperty("collect_time", day(System.currentTimeMillis()));
		reply.addProperty("collect_new", String.valueOf(visits));
		reply.addProperty("collect_star", String.valueOf(starred));
		JsonObject meDept = r.store().get("departments", ClientApi.str(me, "dept_id"));
		if (meDept != null) {
			JsonObject d = new JsonObject();
			d.add("id", meDept.get("id"));
			d.add("name", meDept.get("name"));
			reply.add("me_dept", d);
		}
		return reply;
	}

	/** Saves whom the user follows in the classic visits: "uids" and "dept" (comma separated). */
	static JsonObject setUsers(Req r) throws ApiError {
		r.params.addProperty("organizationArchitecturesUserIds", r.str("uids", ""));
		r.params.addProperty("organizationArchitecturesDepartmentIds", r.str("dept", ""));
		return follow(r);
	}
}
