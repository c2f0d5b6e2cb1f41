// Stand-in for the app's back end: trips and their reimbursement and the team track.
// A trip starts with record/add, takes its points from upload/point, pauses, resumes and
// ends with record/add on its id; stops, costs and reimbursement applications are kept beside it.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class TrackApi {

	static final String TRIPS = "track_records";
	static final String SIGNS = "track_signs";
	static final String COSTS = "track_costs";
	/** The kind of the reimbursement applications among the approval requests. */
	static final String APPLIES = "driving";

	/** Subsidy per kilometre driven (yuan). */
	static final double SUBSIDY_PER_KM = 0.8;

	/** The point filter the app runs on its points: drops fixes worse than 100 m and repeats of the last kept place. */
	static final String FILTER_JS = "<script>function filter(arr){var out=[];var last=null;"
			+ "for(var i=0;i<arr.length;i++){var p=arr[i];if(p.accuracy>100){continue;}"
			+ "if(last!=null&&last.lat==p.lat&&last.lng==p.lng){continue;}out.push(p);last=p;}return out;}</script>";

	static void register(StubServer s) {
		s.route("/Locus/Track", TrackApi::track);
		s.route("/Locus/Location", TrackApi::locateSubordinates);
		s.route("/Locus/LocationStatus", TrackApi::locationStatus);
		s.route("/Locus/Branch", TrackApi::branch);
		s.route("/loc/Locus/LocationAnalyse", TrackApi::analyse);
		s.route("/locus/history", TrackApi::history);
		s.route("/loc/Locus/Powerlist", TrackApi::power);
		// a user's work fences (seeded "fences": a circle by lat/lng/radius, or type "2" with its vertices
		// in "list"); a fence without "uid" holds for everyone
		s.route("/loc/Locus/GetFenceList", r -> {
			r.user();
			String uid = r.str("uid", "");
			JsonArray list = new JsonArray();
			for (JsonObject f : r.store().collection("fences")) {
				if (!f.has("uid") || uid.equals(f.get("uid").getAsString())) {
					list.add(f.deepCopy());
				}
			}
			JsonObject reply = new JsonObject();
			reply.add("fence_list", list);
			return reply;
		});
		// fence warnings kept for a manager ("to_uid"), newest first; clearing empties the manager's list
		s.route("/loc/locus/offdutynotification", r -> {
			String me = r.user().get("uid").getAsString();
			List<JsonObject> mine = new ArrayList<JsonObject>();
			List<JsonObject> all = r.store().collection("offduty_notices");
			for (int i = all.size() - 1; i >= 0; i--) {
				if (all.get(i).has("to_uid") && me.equals(all.get(i).get("to_uid").getAsString())) {
					mine.add(all.get(i));
				}
			}
			return Crud.list(r, mine);
		});
		// the day's fence warnings of a manager ("day_time", seconds of the day's start) per colleague:
		// how often they left and when last, most often first
		s.route("/Locus/OffdutySummary", r -> {
			String me = r.user().get("uid").getAsString();
			long day = r.lng("day_time", 0);
			java.util.LinkedHashMap<String, JsonObject> byUid = new java.util.LinkedHashMap<String, JsonObject>();
			for (JsonObject o : r.store().collection("offduty_notices")) {
				long ts = o.get("leave_ts").getAsLong();
				if (o.has("to_uid") && me.equals(o.get("to_uid").getAsString()) && ts >= day && ts < day + 86400) {
					JsonObject sum = byUid.computeIfAbsent(o.get("uid").getAsString(), k -> {
						JsonObject n = o.deepCopy();
						n.addProperty("id", k);
						n.addProperty("num", 0);
						return n;
					});
					sum.addProperty("num", sum.get("num").getAsInt() + 1);
					sum.addProperty("leave_ts", Math.max(ts, sum.get("leave_ts").getAsLong()));
				}
			}
			List<JsonObject> list = new ArrayList<JsonObject>(byUid.values());
			list.sort((a, b) -> b.get("num").getAsInt() - a.get("num").getAsInt());
			return Crud.list(r, list);
		});
		s.route("/loc/locus/clearoffdutynotice", r -> {
			String me = r.user().get("uid").getAsString();
			synchronized (r.store()) {
				r.store().collection("offduty_notices").removeIf(o -> o.has("to_uid") && me.equals(o.get("to_uid").getAsString()));
			}
			return new JsonObject();
		});
		s.route("/drivingreimbursement/setting/index", r -> listOf(r, "track_subjects"));
		s.route("/drivingreimbursement/setting/remarkIndex", r -> listOf(r, "track_remarks"));
		s.route("/drivingreimbursement/setting/costType", r -> listOf(r, "track_cost_types"));
		s.route("/drivingreimbursement/setting/getSettingControl", r -> {
			JsonObject data = new JsonObject();
			data.addProperty("auto_end_time", "3");
			data.addProperty("reporting_frequency", 1);
			return StartApi.both(data);
		});
		s.route("/drivingreimbursement/record/getFilterPointJs", r -> {
			JsonObject data = new JsonObject();
			data.addProperty("js", FILTER_JS);
			return StartApi.both(data);
		});
		s.route("/drivingreimbursement/record/add", TrackApi::recordAdd);
		s.route("/drivingreimbursement/upload/point", TrackApi::uploadPoint);
		s.route("/drivingreimbursement/record/detail", TrackApi::recordDetail);
		s.route("/drivingreimbursement/record/list", TrackApi::recordList);
		s.route("/drivingreimbursement/record/changeSubject", r -> Crud.dataReply(Crud.edit(r, TRIPS, r.str("id"),
				fields("subject_id", r.str("subject_id", ""), "subject_name", r.str("subject_name", "")))));
		s.route("/drivingreimbursement/sign/add", r -> {
			JsonObject rec = Crud.record(r);
			rec.addProperty("time", System.currentTimeMillis() / 1000);
			trip(r, rec.get("record_id").getAsString());
			return Crud.dataReply(Crud.add(r, SIGNS, rec));
		});
		s.route("/drivingreimbursement/sign/edit", Crud.handler(SIGNS, "edit"));
		s.route("/drivingreimbursement/cost/add", r -> Crud.dataReply(Crud.add(r, COSTS, Crud.record(r))));
		s.route("/drivingreimbursement/cost/edit", Crud.handler(COSTS, "edit"));
		s.route("/drivingreimbursement/cost/delete", Crud.handler(COSTS, "del"));
		s.route("/drivingreimbursement/approve/add", TrackApi::applyAdd);
		// the list shows an application's total_distance in kilometres (it keeps its trips' metres)
		s.route("/drivingreimbursement/approve/list", r -> {
			JsonObject reply = RequestApi.list(r, APPLIES);
			for (String key : new String[] { "list", "data" }) {
				for (JsonElement e : reply.getAsJsonArray(key)) {
					JsonObject a = e.getAsJsonObject();
					if (!PatrolApi.str(a, "total_distance").isEmpty()) {
						a.addProperty("total_distance", Math.round(a.get("total_distance").getAsDouble() / 10) / 100.0);
					}
				}
			}
			return reply;
		});
		s.route("/drivingreimbursement/approve/detail", TrackApi::applyDetail);
		s.route("/drivingreimbursement/approve/approve", TrackApi::approve);
		// the approver's corrected money of one trip ("id") of the application ("approve_id")
		s.route("/drivingreimbursement/approve/fixMoney", r -> Crud.dataReply(Crud.edit(r, TRIPS, r.str("id"),
				fields("fix_cost", r.str("fix_cost", ""), "fix_cost_reason", r.str("fix_cost_reason", "")))));
	}

	/**
	 * A user's track of one day ("uid", "day": a second of that day): the work-time fixes the app
	 * uploaded (/locus/timeupload), in time order, with the user's phone and the day's kilometres.
	 */
	static JsonObject track(Req r) throws ApiError {
		r.user();
		String uid = r.str("uid", "");
		JsonObject user = r.store().find("users", "uid", uid);
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(r.lng("day", System.currentTimeMillis() / 1000) * 1000);
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		long start = c.getTimeInMillis() / 1000, end = start + 24 * 3600;
		List<JsonObject> points = new ArrayList<JsonObject>();
		for (JsonObject p : r.store().collection("locus_points")) {
			long t = p.has("loc_time") ? p.get("loc_time").getAsLong() : p.get("add_time").getAsLong();
			if (uid.equals(p.get("uid").getAsString()) && t >= start && t < end) {
				JsonObject o = new JsonObject();
				o.add("lat", p.get("lat"));
				o.add("lng", p.get("lng"));
				o.add("accuracy", p.get("accuracy"));
				o.add("location", p.get("location"));
				o.addProperty("time", t);
				points.add(o);
			}
		}
		points.sort((a, b) -> Long.compare(a.get("time").getAsLong(), b.get("time").getAsLong()));
		JsonArray list = new JsonArray();
		double meters = 0;
		for (int i = 0; i < points.size(); i++) {
			list.add(points.get(i));
			if (i > 0) {
				JsonObject a = points.get(i - 1), b = points.get(i);
				meters += LocateApi.distance(a.get("lat").getAsDouble(), a.get("lng").getAsDouble(),
						b.get("lat").getAsDouble(), b.get("lng").getAsDouble());
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("list", list);
		reply.addProperty("total", String.format("%.2f", meters / 1000));
		reply.addProperty("phone", user != null && user.has("phone") ? user.get("phone").getAsString() : "");
		reply.addProperty("loc_status", points.isEmpty() ? 2 : 1);
		return reply;
	}

	static long dayStart(long seconds) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(seconds * 1000);
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	static long pointTime(JsonObject p) {
		return p.has("loc_time") ? p.get("loc_time").getAsLong() : p.get("add_time").getAsLong();
	}

	/** A user's days with work-time locations, newest first, each with its kilometres. */
	static JsonObject history(Req r) throws ApiError {
		r.user();
		String uid = r.str("uid", "");
		java.util.TreeMap<Long, List<JsonObject>> days = new java.util.TreeMap<Long, List<JsonObject>>(java.util.Collections.reverseOrder());
		for (JsonObject p : r.store().collection("locus_points")) {
			if (uid.equals(p.get("uid").getAsString())) {
				days.computeIfAbsent(dayStart(pointTime(p)), k -> new ArrayList<JsonObject>()).add(p);
			}
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (java.util.Map.Entry<Long, List<JsonObject>> e : days.entrySet()) {
			List<JsonObject> points = e.getValue();
			points.sort((a, b) -> Long.compare(pointTime(a), pointTime(b)));
			double meters = 0;
			for (int i = 1; i < points.size(); i++) {
				JsonObject a = points.get(i - 1), b = points.get(i);
				meters += LocateApi.distance(a.get("lat").getAsDouble(), a.get("lng").getAsDouble(),
						b.get("lat").getAsDouble(), b.get("lng").getAsDouble());
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", String.valueOf(e.getKey()));
			o.addProperty("day", e.getKey());
			o.addProperty("total", String.format("%.2f", meters / 1000));
			items.add(o);
		}
		return Crud.list(r, items);
	}

	/** The battery level each of a user's work-time locations of the day was uploaded with, in time order. */
	static JsonObject power(Req r) throws ApiError {
		r.user();
		String uid = r.str("uid", "");
		long start = dayStart(r.lng("day", System.currentTimeMillis() / 1000));
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject p : r.store().collection("locus_points")) {
			long t = pointTime(p);
			if (uid.equals(p.get("uid").getAsString()) && p.has("battery") && t >= start && t < start + 24 * 3600) {
				JsonObject o = new JsonObject();
				o.add("id", p.get("id"));
				o.addProperty("time", t);
				o.add("battery", p.get("battery"));
				items.add(o);
			}
		}
		items.sort((a, b) -> Long.compare(a.get("time").getAsLong(), b.get("time").getAsLong()));
		return Crud.list(r, items);
	}

	/** The asker's subordinates: active users of the asker's department and the departments under it. */
	static List<JsonObject> subordinates(Req r, JsonObject me) {
		java.util.Set<String> depts = new java.util.HashSet<String>();
		depts.add(me.get("dept_id").getAsString());
		for (boolean grew = true; grew;) {
			grew = false;
			for (JsonObject d : r.store().collection("departments")) {
				if (depts.contains(d.get("parent_id").getAsString()) && depts.add(d.get("id").getAsString())) {
					grew = true;
				}
			}
		}
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject u : r.store().collection("users")) {
			if (!u.get("uid").getAsString().equals(me.get("uid").getAsString()) && u.get("status").getAsInt() == 1
					&& depts.contains(u.get("dept_id").getAsString())) {
				out.add(u);
			}
		}
		return out;
	}

	/**
	 * One level of the people whose tracks the asker may see (/Locus/Branch): the departments under
	 * "dept_id" (the asker's department when none is given) and that department's people the asker may see, he among
	 * his own; with "search", those whose name holds it. Each has its id under "id", and under "dept_id" or "uid" as the
	 * plan screens read it.
	 */
	static JsonObject branch(Req r) throws ApiError {
		JsonObject me = r.user();
		String dept = r.str("dept_id", "");
		String search = r.str("search", "");
		JsonArray list = new JsonArray();
		if (search.isEmpty()) {
			String level = dept.isEmpty() ? me.get("dept_id").getAsString() : dept;
			for (JsonObject d : r.store().collection("departments")) {
				if (level.equals(d.get("parent_id").getAsString())) {
					list.add(fields("id", d.get("id").getAsString(), "dept_id", d.get("id").getAsString(), "name", d.get("name").getAsString()));
					list.get(list.size() - 1).getAsJsonObject().addProperty("isdept", true);
				}
			}
			dept = level;
		}
		List<JsonObject> people = subordinates(r, me);
		people.add(0, me);
		for (JsonObject u : people) {
			if (search.isEmpty() ? dept.equals(u.get("dept_id").getAsString()) : u.get("name").getAsString().contains(search)) {
				list.add(fields("id", u.get("uid").getAsString(), "uid", u.get("uid").getAsString(), "name", u.get("name").getAsString()));
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("list", list);
		return reply;
	}

	/** Whether the department or one above it is among the ids (",1,2,"). */
	static boolean inDepts(Req r, String dept, String ids) {
		for (JsonObject d; (d = r.store().get("departments", dept)) != null; dept = d.get("parent_id").getAsString()) {
			if (ids.contains("," + dept + ",")) {
				return true;
			}
		}
		return false;
	}

	/** The user's latest work-time fix, or null. */
	static JsonObject lastFix(Req r, String uid) {
		JsonObject last = null;
		for (JsonObject p : r.store().collection("locus_points")) {
			if (uid.equals(p.get("uid").getAsString())) {
				last = p;
			}
		}
		return last;
	}

	/**
	 * A locate request for the asker's subordinates: each is sent the IM "locate" notice
	 * (their phones answer with /locus/online); the list holds them with their last known fix. With
	 * "uid_str" or "dept_str" (ids joined by commas) only the people picked and those of the departments picked.
	 */
	static JsonObject locateSubordinates(Req r) throws ApiError {
		JsonObject me = r.user();
		long now = System.currentTimeMillis() / 1000;
		String uids = "," + r.str("uid_str", "") + ",", depts = "," + r.str("dept_str", "") + ",";
		JsonArray list = new JsonArray();
		for (JsonObject u : subordinates(r, me)) {
			if (uids.length() + depts.length() > 4 && !uids.contains("," + u.get("uid").getAsString() + ",")
					&& !inDepts(r, u.get("dept_id").getAsString(), depts)) {
				continue;
			}
			JsonObject o = new JsonObject();
			o.add("uid", u.get("uid"));
			o.add("name", u.get("name"));
			o.add("avatar", u.get("avatar"));
			o.add("phone", u.get("phone"));
			JsonObject dept = r.store().get("departments", u.get("dept_id").getAsString());
			o.addProperty("dept_name", dept == null ? "" : dept.get("name").getAsString());
			JsonObject fix = lastFix(r, u.get("uid").getAsString());
			if (fix != null) {
				o.add("lat", fix.get("lat"));
				o.add("lng", fix.get("lng"));
				o.add("location", fix.get("location"));
				o.addProperty("time", fix.has("loc_time") ? fix.get("loc_time").getAsLong() : fix.get("add_time").getAsLong());
			}
			list.add(o);
			ImApi.notice(u.get("uid").getAsString(), "locate", "", String.valueOf(now));
		}
		JsonObject reply = new JsonObject();
		reply.add("list", list);
		reply.add("err_list", new JsonArray());
		return reply;
	}

	/**
	 * The state of each asked subordinate ("location_data": uid and the request's time): in work (1) with
	 * the fix their phone answered since, else with the fix the asker passes on, else a location error (3).
	 * The staff distribution ("type" 2) goes by the work-time fixes uploaded: online (1) with a fix of the
	 * last ONLINE_S seconds, offline (2) with an older one, no locating task (3) without any.
	 */
	static JsonObject locationStatus(Req r) throws ApiError {
		r.user();
		JsonArray asked = JsonParser.parseString(r.str("location_data", "[]")).getAsJsonArray();
		JsonArray list = new JsonArray();
		for (JsonElement e : asked) {
			JsonObject a = e.getAsJsonObject();
			String uid = a.get("uid").getAsString();
			if ("2".equals(r.str("type", "1"))) {
				list.add(distribution(r, uid));
				continue;
			}
			long since = a.has("time") ? a.get("time").getAsLong() : 0;
			JsonObject answer = null;
			for (JsonObject o : r.store().collection("locus_online")) {
				if (uid.equals(o.get("uid").getAsString()) && "1".equals(o.get("status").getAsString())
						&& o.get("add_time").getAsLong() >= since) {
					answer = o;
				}
			}
			JsonObject st = new JsonObject();
			st.addProperty("uid", uid);
			if (answer != null || a.has("lat")) {
				JsonObject f = answer != null ? answer : a;
				st.addProperty("status", "1");
				st.addProperty("text", "在岗");
				st.add("lat", f.get("lat"));
				st.add("lng", f.get("lng"));
				st.add("location", f.has("location") ? f.get("location") : null);
				st.addProperty("acc", f.has("accuracy") ? (int) f.get("accuracy").getAsDouble() : f.has("acc") ? f.get("acc").getAsInt() : 0);
				st.addProperty("time", answer != null ? answer.get("add_time").getAsLong() : since);
			} else {
				st.addProperty("status", "3");
				st.addProperty("text", "定位异常");
				st.addProperty("time", since);
			}
			list.add(st);
		}
		JsonObject reply = new JsonObject();
		reply.add("list", list);
		return reply;
	}

	static final long ONLINE_S = 30 * 60;

	/** A subordinate's state for the staff distribution, from the last work-time fix uploaded. */
	static JsonObject distribution(Req r, String uid) {
		JsonObject st = new JsonObject();
		st.addProperty("uid", uid);
		JsonObject fix = lastFix(r, uid);
		if (fix == null) {
			st.addProperty("status", "3");
			st.addProperty("text", "无定位任务");
			return st;
		}
		long time = fix.has("loc_time") ? fix.get("loc_time").getAsLong() : fix.get("add_time").getAsLong();
		st.addProperty("status", System.currentTimeMillis() / 1000 - time <= ONLINE_S ? "1" : "2");
		st.add("lat", fix.get("lat"));
		st.add("lng", fix.get("lng"));
		st.add("location", fix.get("location"));
		st.addProperty("time", time);
		return st;
	}

	/**
	 * The day's track analysis of the asker's subordinates: groups "正常轨迹" (two or more
	 * fixes, with the kilometres), "轨迹不完整" (one fix) and "无轨迹"; "list" counts each group.
	 */
	static JsonObject analyse(Req r) throws ApiError {
		JsonObject me = r.user();
		long day = r.lng("day_time", r.lng("time_start", r.lng("start_time", r.lng("day", System.currentTimeMillis() / 1000))));
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(day * 1000);
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		long start = c.getTimeInMillis() / 1000, end = start + 24 * 3600;
		String[] names = {"正常轨迹", "轨迹不完整", "无轨迹"};
		JsonArray[] groups = {new JsonArray(), new JsonArray(), new JsonArray()};
		for (JsonObject u : subordinates(r, me)) {
			String uid = u.get("uid").getAsString();
			List<JsonObject> pts = new ArrayList<JsonObject>();
			for (JsonObject p : r.store().collection("locus_points")) {
				long t = p.has("loc_time") ? p.get("loc_time").getAsLong() : p.get("add_time").getAsLong();
				if (uid.equals(p.get("uid").getAsString()) && t >= start && t < end) {
					pts.add(p);
				}
			}
			pts.sort((a, b) -> Long.compare(pointTime(a), pointTime(b)));
			double meters = 0;
			for (int i = 1; i < pts.size(); i++) {
				meters += LocateApi.distance(pts.get(i - 1).get("lat").getAsDouble(), pts.get(i - 1).get("lng").getAsDouble(),
						pts.get(i).get("lat").getAsDouble(), pts.get(i).get("lng").getAsDouble());
			}
			JsonObject item = new JsonObject();
			item.addProperty("id", uid);
			item.add("name", u.get("name"));
			item.add("phone", u.get("phone"));
			item.add("avatar", u.get("avatar"));
			item.add("duty_name", u.get("position"));
			JsonObject dept = r.store().get("departments", u.get("dept_id").getAsString());
			item.addProperty("dept_name", dept == null ? "" : dept.get("name").getAsString());
			item.addProperty("length", String.format("%.2f", meters / 1000));
			item.addProperty("type", 1);
			item.addProperty("time", stay(pts));
			groups[pts.size() >= 2 ? 0 : pts.size() == 1 ? 1 : 2].add(item);
		}
		JsonArray items = new JsonArray();
		JsonArray circles = new JsonArray();
		for (int i = 0; i < names.length; i++) {
			JsonObject g = new JsonObject();
			g.addProperty("name", names[i]);
			g.addProperty("type", i + 1);
			g.addProperty("num", groups[i].size());
			g.add("data_list", groups[i]);
			items.add(g);
			JsonObject circle = new JsonObject();
			circle.addProperty("name", names[i]);
			circle.addProperty("type", i + 1);
			circle.addProperty("num", groups[i].size());
			circles.add(circle);
		}
		JsonObject reply = new JsonObject();
		reply.add("items", items);
		reply.add("list", circles);
		return reply;
	}

	/**
	 * The fence check: a fix uploaded in work time (the company's locate_set start_time..end_time,
	 * seconds of the day) outside every fence of its user is a warning, kept for each of the user's managers
	 * ("offduty_notices", to_uid) and sent them as the IM "fence_warning" notice.
	 */
	static void fenceCheck(Req r, JsonObject fix) throws ApiError {
		JsonObject set = StartApi.company(r.store()).getAsJsonObject("locate_set");
		long t = pointTime(fix), sec = t - dayStart(t);
		if (!fix.has("lat") || !fix.has("lng") || set == null || sec < set.get("start_time").getAsLong() || sec > set.get("end_time").getAsLong()) {
			return;
		}
		String uid = fix.get("uid").getAsString();
		double lat = fix.get("lat").getAsDouble(), lng = fix.get("lng").getAsDouble();
		boolean fenced = false;
		for (JsonObject f : r.store().collection("fences")) {
			if (!f.has("uid") || uid.equals(f.get("uid").getAsString())) {
				fenced = true;
				if (inFence(f, lat, lng)) {
					return;
				}
			}
		}
		JsonObject u = r.store().find("users", "uid", uid);
		if (!fenced || u == null) {
			return;
		}
		JsonObject dept = r.store().get("departments", u.get("dept_id").getAsString());
		for (JsonObject m : r.store().collection("users")) {
			if (subordinates(r, m).contains(u)) {
				JsonObject n = fields("uid", uid, "uname", u.get("name").getAsString(), "dept_name", dept == null ? "" : dept.get("name").getAsString(),
						"location", fix.has("location") ? fix.get("location").getAsString() : "", "to_uid", m.get("uid").getAsString());
				n.addProperty("leave_ts", t);
				r.store().add("offduty_notices", n);
				JsonObject warning = fields("uid", uid, "name", u.get("name").getAsString());
				warning.addProperty("time", t);
				ImApi.notice(m.get("uid").getAsString(), "fence_warning", "0", warning.toString());
			}
		}
	}

	/** Whether the point lies in the fence: a circle (lat, lng, radius in metres) or, type "2", the polygon of "list". */
	static boolean inFence(JsonObject f, double lat, double lng) {
		if (!"2".equals(f.get("type").getAsString())) {
			return LocateApi.distance(lat, lng, f.get("lat").getAsDouble(), f.get("lng").getAsDouble()) <= f.get("radius").getAsDouble();
		}
		boolean in = false;
		JsonArray list = f.getAsJsonArray("list");
		for (int i = 0, j = list.size() - 1; i < list.size(); j = i++) {
			JsonObject a = list.get(i).getAsJsonObject(), b = list.get(j).getAsJsonObject();
			double alat = a.get("lat").getAsDouble(), alng = a.get("lng").getAsDouble();
			double blat = b.get("lat").getAsDouble(), blng = b.get("lng").getAsDouble();
			if ((alat > lat) != (blat > lat) && lng < (blng - alng) * (lat - alat) / (blat - alat) + alng) {
				in = !in;
			}
		}
		return in;
	}

	static final double STAY_RADIUS_M = 100;

	/** The seconds of the day's last stay (fixes in time order): from the first of the last fixes within STAY_RADIUS_M of the last one to it. */
	static long stay(List<JsonObject> pts) {
		int first = pts.size() - 1;
		while (first > 0 && LocateApi.distance(pts.get(first - 1).get("lat").getAsDouble(), pts.get(first - 1).get("lng").getAsDouble(),
				pts.get(pts.size() - 1).get("lat").getAsDouble(), pts.get(pts.size() - 1).get("lng").getAsDouble()) <= STAY_RADIUS_M) {
			first--;
		}
		return pts.isEmpty() ? 0 : pointTime(pts.get(pts.size() - 1)) - pointTime(pts.get(first));
	}

	static JsonObject fields(String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.addProperty(kv[i], kv[i + 1]);
		}
		return o;
	}

	static JsonObject listOf(Req r, String collection) throws ApiError {
		r.user();
		return Crud.list(r, r.store().collection(collection));
	}

	static JsonObject trip(Req r, String id) throws ApiError {
		JsonObject trip = r.store().get(TRIPS, id);
		if (trip == null || !trip.get("uid").getAsString().equals(r.user().get("uid").getAsString())) {
			throw new ApiError(40401, "行程不存在或已被删除");
		}
		return trip;
	}

	/** A new trip (no id), or the pause, resume or end of one. */
	static JsonObject recordAdd(Req r) throws ApiError {
		long now = System.currentTimeMillis() / 1000;
		String id = r.str("id", "");
		if (id.isEmpty()) {
			JsonObject running = running(r);
			if (running != null) {
				throw new ApiError(40002, "当前有未结束的行程");
			}
			JsonObject rec = Crud.record(r);
			JsonObject subject = r.store().get("track_subjects", r.str("subject_id", ""));
			rec.addProperty("subject_name", subject == null ? "" : subject.get("name").getAsString());
			rec.addProperty("start_time", now);
			rec.addProperty("is_running", 1);
			rec.addProperty("is_pause", 0);
			rec.addProperty("status", 1);
			rec.addProperty("total_distance", 0);
			rec.add("point_list", new JsonArray());
			return Crud.dataReply(Crud.add(r, TRIPS, rec));
		}
		JsonObject trip = trip(r, id);
		synchronized (trip) {
			if (r.str("is_pause") != null && r.str("end_time") == null) {
				trip.addProperty("is_pause", r.num("is_pause", 0));
			} else {
				trip.addProperty("is_running", 0);
				trip.addProperty("is_pause", 0);
				trip.addProperty("end_time", r.lng("end_time", now));
				trip.addProperty("is_auto_end", r.num("is_auto_end", 0));
				trip.addProperty("end_address", r.str("end_address", ""));
				trip.addProperty("end_lat", r.dbl("end_lat", 0));
				trip.addProperty("end_lng", r.dbl("end_lng", 0));
				if (r.str("record_type") != null) {
					trip.addProperty("record_type", r.str("record_type"));
				}
			}
		}
		return Crud.dataReply(trip);
	}

	static JsonObject running(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		for (JsonObject t : r.store().collection(TRIPS)) {
			if (uid.equals(t.get("uid").getAsString()) && t.get("is_running").getAsInt() == 1) {
				return t;
			}
		}
		return null;
	}

	/**
	 * The app's points of a trip, in the order they come; the distance is the app's own count, or the
	 * length along the points when that is longer (a point carries the count from before it).
	 */
	static JsonObject uploadPoint(Req r) throws ApiError {
		JsonObject trip = trip(r, r.str("record_id"));
		JsonArray points = JsonParser.parseString(r.str("points", "[]")).getAsJsonArray();
		synchronized (trip) {
			JsonArray all = trip.getAsJsonArray("point_list");
			all.addAll(points);
			double meters = 0;
			for (int i = 1; i < all.size(); i++) {
				JsonObject a = all.get(i - 1).getAsJsonObject(), b = all.get(i).getAsJsonObject();
				meters += LocateApi.distance(a.get("lat").getAsDouble(), a.get("lng").getAsDouble(),
						b.get("lat").getAsDouble(), b.get("lng").getAsDouble());
			}
			trip.addProperty("total_distance", Math.max(r.num("current_distance", trip.get("total_distance").getAsInt()), (int) meters));
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("count", trip.getAsJsonArray("point_list").size());
		return StartApi.both(reply);
	}

	/** A trip as the detail screen reads it; without an id the user's running trip (none: an empty data). */
	static JsonObject recordDetail(Req r) throws ApiError {
		String id = r.str("id", "");
		JsonObject trip = id.isEmpty() ? running(r) : trip(r, id);
		if (trip == null) {
			JsonObject reply = new JsonObject();
			reply.add("data", new JsonObject());
			return reply;
		}
		JsonObject d = detail(r, trip);
		JsonObject reply = new JsonObject();
		reply.add("data", d);
		return reply;
	}

	static JsonObject detail(Req r, JsonObject trip) {
		JsonObject d;
		synchronized (trip) {
			d = trip.deepCopy();
		}
		JsonArray pts = d.has("point_list") ? d.remove("point_list").getAsJsonArray() : new JsonArray();
		JsonArray map = new JsonArray();
		JsonArray segPoints = new JsonArray();
		double top = 0;
		for (JsonElement e : pts) {
			JsonObject p = e.getAsJsonObject();
			JsonArray pair = new JsonArray();
			pair.add(p.get("lng"));
			pair.add(p.get("lat"));
			map.add(pair);
			JsonObject sp = new JsonObject();
			sp.add("lng", p.get("lng"));
			sp.add("lat", p.get("lat"));
			segPoints.add(sp);
			if (p.has("speed")) {
				top = Math.max(top, p.get("speed").getAsDouble());
			}
		}
		long start = d.get("start_time").getAsLong();
		long end = d.has("end_time") ? d.get("end_time").getAsLong() : System.currentTimeMillis() / 1000;
		JsonObject seg = new JsonObject();
		seg.addProperty("status", 1);
		seg.addProperty("start_time", start);
		seg.addProperty("end_time", end);
		seg.add("points", segPoints);
		// a line of the trip has points (a trip without any has no line)
		JsonArray segs = new JsonArray();
		if (segPoints.size() > 0) {
			segs.add(seg);
		}
		d.add("points", segs);
		d.add("map_points", map);
		double meters = d.get("total_distance").getAsDouble();
		JsonObject analysis = new JsonObject();
		analysis.addProperty("total_distance", meters);
		analysis.addProperty("gps_weak", 0);
		analysis.addProperty("gps_lost", 0);
		d.add("distance_analysis", analysis);
		d.addProperty("total_time_length", Math.max(0, end - start));
		d.addProperty("top_speed", top);
		d.addProperty("avg_speed", end > start ? meters / (end - start) : 0);
		d.addProperty("subsidy_per_money", SUBSIDY_PER_KM);
		double subsidy = Math.round(meters / 1000 * SUBSIDY_PER_KM * 100) / 100.0;
		d.addProperty("subsidy_money", subsidy);
		String tripId = d.get("id").getAsString();
		JsonArray signs = new JsonArray();
		for (JsonObject s : r.store().collection(SIGNS)) {
			if (tripId.equals(s.get("record_id").getAsString())) {
				signs.add(s.deepCopy());
			}
		}
		d.add("sign_record_list", signs);
		d.addProperty("sign_count", signs.size());
		// a cost row of each of the company's cost types, empty until the trip's user fills it in (cost/edit)
		for (JsonObject type : r.store().collection("track_cost_types")) {
			boolean listed = false;
			for (JsonObject c : r.store().collection(COSTS)) {
				listed |= tripId.equals(PatrolApi.str(c, "record_id")) && type.get("id").getAsString().equals(PatrolApi.str(c, "type_id"));
			}
			if (!listed) {
				r.store().add(COSTS, fields("record_id", tripId, "type_id", type.get("id").getAsString(), "name", type.get("name").getAsString()));
			}
		}
		JsonArray costs = new JsonArray();
		double money = subsidy;
		for (JsonObject c : r.store().collection(COSTS)) {
			if (c.has("record_id") && tripId.equals(c.get("record_id").getAsString())) {
				// with the company's own fields of the costs (function 301) and the cost's values
				JsonObject cost = c.deepCopy();
				cost.add("ext_field", ClientApi.fieldValues(r, "301", c));
				costs.add(cost);
				money += PatrolApi.str(c, "money").isEmpty() ? 0 : Double.parseDouble(c.get("money").getAsString());
			}
		}
		d.add("cost_record_list", costs);
		d.addProperty("total_money", money);
		return d;
	}

	/** The user's trips (newest first), ended ones only, with their count. */
	static JsonObject recordList(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		List<JsonObject> mine = new ArrayList<JsonObject>();
		List<JsonObject> all = r.store().collection(TRIPS);
		for (int i = all.size() - 1; i >= 0; i--) {
			JsonObject t = all.get(i);
			if (uid.equals(t.get("uid").getAsString()) && t.get("is_running").getAsInt() == 0) {
				JsonObject d = detail(r, t);
				d.remove("map_points");
				d.remove("points");
				mine.add(d);
			}
		}
		JsonObject reply = Crud.list(r, Crud.filter(r, mine));
		JsonObject stat = new JsonObject();
		stat.addProperty("total", reply.get("count").getAsInt());
		reply.add("static_data", stat);
		return reply;
	}

	/** A reimbursement application for trips (ids in "driving_record_ids"); the trips are marked applied (status 2). */
	/**
	 * A reimbursement application is an approval request (kind "driving", approvers from approval_id, passed
	 * or rejected as the others); the listed trips are marked applied with it.
	 */
	static JsonObject applyAdd(Req r) throws ApiError {
		JsonObject apply = RequestApi.submit(r, APPLIES, "KC").getAsJsonObject("data");
		String ids = r.str("driving_record_ids", "");
		for (String id : ids.split(",")) {
			if (!id.trim().isEmpty()) {
				JsonObject trip = trip(r, id.trim());
				trip.addProperty("status", 2);
				trip.addProperty("driving_reimbursement_id", apply.get("id").getAsString());
			}
		}
		return Crud.dataReply(apply);
	}

	/** An application with its trips (driving_record_list). */
	static JsonObject applyDetail(Req r) throws ApiError {
		JsonObject apply = RequestApi.detail(r, APPLIES).getAsJsonObject("data");
		JsonArray trips = new JsonArray();
		for (JsonObject t : r.store().collection(TRIPS)) {
			if (t.has("driving_reimbursement_id") && apply.get("id").getAsString().equals(t.get("driving_reimbursement_id").getAsString())) {
				JsonObject d = detail(r, t);
				d.remove("map_points");
				d.remove("points");
				trips.add(d);
			}
		}
		apply.add("driving_record_list", trips);
		return Crud.dataReply(apply);
	}

	static JsonObject approve(Req r) throws ApiError {
		return RequestApi.approve(r, APPLIES);
	}
}
