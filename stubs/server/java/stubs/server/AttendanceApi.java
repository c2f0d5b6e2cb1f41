// Stand-in for the app's back end: the attendance endpoints. A user works the shift (class) chosen
// with /attendance/classes/choose (else the first seeded one, collection "attendance_classes": name, describe and
// "times" [["09:00","18:00"], ...], the auto-punch settings); the punch places are "attendance_points". A punch is
// stored in "attendance_punches" with its time and place; the day's groups, the records, the month, the day's
// team table and the statistics are computed from the stored punches.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class AttendanceApi {

	/** A punch later than the start time (or earlier than the end time) by more than this is late (early). */
	static final long GRACE_SEC = 60;

	static void register(StubServer s) {
		s.route("/attendance/classes/clickdata", r -> clickData(r, r.user(), now()));
		s.route("/attendance/classes/clockin", AttendanceApi::clockIn);
		s.route("/user/auth/list", AttendanceApi::authList);
		s.route("/attendance/classes/list", r -> {
			JsonArray list = new JsonArray();
			for (JsonObject c : r.store().collection("attendance_classes")) {
				JsonObject o = new JsonObject();
				o.addProperty("presence_classes_id", c.get("id").getAsString());
				o.add("name", c.get("name"));
				o.add("describe", c.get("describe"));
				list.add(o);
			}
			JsonObject reply = new JsonObject();
			reply.add("list", list);
			return reply;
		});
		s.route("/attendance/classes/choose", AttendanceApi::choose);
		s.route("/attendance/classes/clicknexttime", r -> nextTimes(r, r.user(), new JsonObject()));
		s.route("/attendance/daydet", AttendanceApi::dayDetail);
		s.route("/attendance/explain", AttendanceApi::explain);
		s.route("/presence/calendar/getInfo", AttendanceApi::calendar);
		s.route("/attendance/classes/month", AttendanceApi::month);
		s.route("/attendance/monthuser", AttendanceApi::monthUser);
		s.route("/attendance/classes/day", AttendanceApi::teamDay);
		s.route("/attendance/exceptionday", AttendanceApi::exceptionDay);
		s.route("/attendance/cityStat/mystat", AttendanceApi::cityStat);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String day(long sec) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(sec * 1000));
	}

	/** The second of the day's "HH:mm". */
	static long at(String yyyyMMdd, String hm) {
		try {
			return new SimpleDateFormat("yyyyMMddHH:mm").parse(yyyyMMdd + hm).getTime() / 1000;
		} catch (Exception e) {
			throw new IllegalArgumentException(hm);
		}
	}

	static JsonObject userClass(Req r, String uid) throws ApiError {
		JsonObject choice = r.store().find("attendance_choices", "uid", uid);
		JsonObject c = choice == null ? null : r.store().get("attendance_classes", choice.get("classes_id").getAsString());
		if (c == null) {
			List<JsonObject> all = r.store().collection("attendance_classes");
			if (all.isEmpty()) {
				throw new ApiError(40001, "未设置考勤班次");
			}
			c = all.get(0);
		}
		return c;
	}

	static List<JsonObject> punches(Req r, String uid, String day) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject p : r.store().collection("attendance_punches")) {
			if (uid.equals(p.get("uid").getAsString()) && (day == null || day.equals(p.get("day").getAsString()))) {
				out.add(p);
			}
		}
		return out;
	}

	/** The day's punch of the group (click_data_id) and type, or null. */
	static JsonObject punchOf(List<JsonObject> punches, String groupId, int type) {
		for (JsonObject p : punches) {
			if (groupId.equals(p.get("click_data_id").getAsString()) && p.get("type").getAsInt() == type) {
				return p;
			}
		}
		return null;
	}

	/** One on- or off-duty punch of a group as the app reads it (DakaClassPunch), judged against nowSec. */
	static JsonObject punchJson(String groupId, int type, long needTime, JsonObject p, long nowSec) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.addProperty("need_time", needTime);
		o.addProperty("click_data_id", groupId);
		o.addProperty("need_fixed_place", 1);
		// the times the punch is judged late (on duty) or early (off duty), as the punch dialog shows them
		long dayStart = at(day(needTime), "00:00");
		JsonObject judge = new JsonObject();
		judge.addProperty("start_time", type == 1 ? needTime + GRACE_SEC + 1 : dayStart);
		judge.addProperty("end_time", type == 1 ? dayStart + 24 * 3600 - 1 : needTime - 1);
		judge.addProperty("error_code", type == 1 ? "late" : "early");
		JsonArray judges = new JsonArray();
		judges.add(judge);
		o.add("time_judge_list", judges);
		if (p != null) {
			long t = p.get("click_time").getAsLong();
			o.addProperty("click_time", t);
			o.addProperty("presence_id", p.get("id").getAsString());
			JsonObject loc = new JsonObject();
			loc.add("lat", p.get("lat"));
			loc.add("lng", p.get("lng"));
			loc.add("location", p.get("location"));
			o.add("click_location", loc);
			o.addProperty("is_late", type == 1 && t > needTime + GRACE_SEC ? 1 : 0);
			o.addProperty("is_leave_early", type != 1 && t < needTime ? 1 : 0);
			o.addProperty("is_location_error", p.get("is_rang_normal").getAsInt() == 1 ? 0 : 1);
		} else {
			o.addProperty("click_time", 0);
			o.addProperty("is_miss", type != 1 && nowSec > needTime + 6 * 3600 || type == 1 && nowSec > needTime + 4 * 3600 ? 1 : 0);
		}
		return o;
	}

	/** The class summary of the user's day (DakaInfo): groups with their punches, counts, places and auto-punch. */
	static JsonObject clickData(Req r, JsonObject u, long nowSec) throws ApiError {
		String uid = u.get("uid").getAsString();
		JsonObject c = userClass(r, uid);
		String day = day(nowSec);
		List<JsonObject> punches = punches(r, uid, day);
		JsonArray groups = new JsonArray();
		int clicked = 0, late = 0, early = 0, miss = 0, locErr = 0, need = 0;
		JsonArray times = c.getAsJsonArray("times");
		for (int i = 0; i < times.size(); i++) {
			JsonArray t = times.get(i).getAsJsonArray();
			String groupId = c.get("id").getAsString() + "_" + (i + 1) + "_" + day;
			JsonObject g = new JsonObject();
			g.addProperty("click_data_id", groupId);
			g.addProperty("num", String.valueOf(i + 1));
			g.addProperty("day", day);
			JsonObject start = punchJson(groupId, 1, at(day, t.get(0).getAsString()), punchOf(punches, groupId, 1), nowSec);
			JsonObject end = punchJson(groupId, 2, at(day, t.get(1).getAsString()), punchOf(punches, groupId, 2), nowSec);
			g.add("start", start);
			g.add("end", end);
			groups.add(g);
			for (JsonObject p : new JsonObject[] { start, end }) {
				need++;
				clicked += p.get("click_time").getAsLong() > 0 ? 1 : 0;
				late += p.has("is_late") ? p.get("is_late").getAsInt() : 0;
				early += p.has("is_leave_early") ? p.get("is_leave_early").getAsInt() : 0;
				miss += p.has("is_miss") ? p.get("is_miss").getAsInt() : 0;
				locErr += p.has("is_location_error") ? p.get("is_location_error").getAsInt() : 0;
			}
		}
		JsonObject summary = new JsonObject();
		summary.addProperty("click_num", clicked);
		summary.addProperty("need_click_num", need);
		summary.addProperty("late_num", late);
		summary.addProperty("leave_early_num", early);
		summary.addProperty("miss_click_num", miss);
		summary.addProperty("location_error_num", locErr);
		summary.addProperty("time_error_num", 0);
		JsonObject reply = new JsonObject();
		reply.addProperty("classes_id", c.get("id").getAsString());
		reply.addProperty("can_edit_classes", 1);
		reply.add("classes_info", summary);
		reply.add("click_data_list", groups);
		JsonArray points = new JsonArray();
		for (JsonObject p : r.store().collection("attendance_points")) {
			points.add(p.deepCopy());
		}
		reply.add("point_list", points);
		for (String k : new String[] { "auto_clock_type", "auto_clock_morning_start", "auto_clock_morning_end",
				"auto_clock_evening_start", "auto_clock_evening_end" }) {
			if (c.has(k)) {
				reply.add(k, c.get(k));
			}
		}
		reply.addProperty("servertime", nowSec);
		return reply;
	}

	/** Whether the place is inside a punch place (range in metres). */
	static boolean inRange(Req r, double lat, double lng) {
		for (JsonObject p : r.store().collection("attendance_points")) {
			if (LocateApi.distance(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble()) <= p.get("range").getAsDouble()) {
				return true;
			}
		}
		return false;
	}

	/** Stores the punch of the group and type; answers the punch as judged, with the next reminder times. */
	static JsonObject clockIn(Req r) throws ApiError {
		JsonObject u = r.user();
		String uid = u.get("uid").getAsString();
		String groupId = r.str("click_data_id");
		int type = r.num("type", 1);
		long t = now();
		JsonObject info = clickData(r, u, t);
		JsonObject group = null;
		for (JsonElement g : info.getAsJsonArray("click_data_list")) {
			if (g.getAsJsonObject().get("click_data_id").getAsString().equals(groupId)) {
				group = g.getAsJsonObject();
			}
		}
		if (group == null) {
			throw new ApiError(40002, "打卡时段不存在，请刷新后重试");
		}
		JsonObject rec = Crud.record(r);
		double lat = r.dbl("lat", 0), lng = r.dbl("lng", 0);
		rec.addProperty("type", type);
		rec.addProperty("click_time", t);
		rec.addProperty("day", day(t));
		rec.addProperty("lat", lat);
		rec.addProperty("lng", lng);
		rec.addProperty("location", r.str("location", ""));
		rec.addProperty("is_rang_normal", inRange(r, lat, lng) ? 1 : 0);
		rec.addProperty("explain", r.str("explain", ""));
		JsonObject old = punchOf(punches(r, uid, day(t)), groupId, type);
		if (old != null) {
			r.store().remove("attendance_punches", old.get("id").getAsString());
		}
		JsonObject saved = Crud.add(r, "attendance_punches", rec);
		long needTime = group.getAsJsonObject(type == 1 ? "start" : "end").get("need_time").getAsLong();
		JsonObject reply = punchJson(groupId, type, needTime, saved, t);
		reply.addProperty("need_update_classes_info", 1);
		return nextTimes(r, u, reply);
	}

	/** The user's next punch times (epoch seconds), today's still to come and tomorrow's: "1" on work, "2" off work. */
	static JsonObject nextTimes(Req r, JsonObject u, JsonObject reply) throws ApiError {
		JsonObject c = userClass(r, u.get("uid").getAsString());
		long t = now();
		JsonArray up = new JsonArray(), down = new JsonArray();
		for (int d = 0; d < 2; d++) {
			String day = day(t + d * 86400L);
			for (JsonElement e : c.getAsJsonArray("times")) {
				long s = at(day, e.getAsJsonArray().get(0).getAsString()), en = at(day, e.getAsJsonArray().get(1).getAsString());
				if (s > t) {
					up.add(s);
				}
				if (en > t) {
					down.add(en);
				}
			}
		}
		JsonObject next = new JsonObject();
		next.add("1", up);
		next.add("2", down);
		reply.add("click_next_time", next);
		// the reminders (AlarmRemind) read the times under click_next_time_new
		reply.add("click_next_time_new", next.deepCopy());
		reply.addProperty("servertime", t);
		return reply;
	}

	static JsonObject authList(Req r) throws ApiError {
		JsonObject u = r.store().find("users", "uid", r.str("uid"));
		if (u == null) {
			u = r.user();
		}
		JsonObject auth = new JsonObject();
		auth.addProperty("presenceAdmin", u.has("is_admin") && u.get("is_admin").getAsInt() == 1 ? 1 : 0);
		JsonObject reply = new JsonObject();
		reply.add("auth_list", auth);
		return reply;
	}

	/** The user takes the class; answers the new day's summary and reminder times. */
	static JsonObject choose(Req r) throws ApiError {
		JsonObject u = r.user();
		String classId = r.str("presence_classes_id");
		if (r.store().get("attendance_classes", classId) == null) {
			throw new ApiError(40003, "班次不存在");
		}
		String uid = u.get("uid").getAsString();
		JsonObject choice = r.store().find("attendance_choices", "uid", uid);
		if (choice == null) {
			choice = new JsonObject();
			choice.addProperty("uid", uid);
			r.store().add("attendance_choices", choice);
		}
		choice.addProperty("classes_id", classId);
		return nextTimes(r, u, clickData(r, u, now()));
	}

	static String uid(Req r) throws ApiError {
		String uid = r.str("uid");
		return uid == null || uid.isEmpty() ? r.user().get("uid").getAsString() : uid;
	}

	/** Status of a stored punch as the day's records show it: 1 normal, 3 late, 4 left early, 2 not punched. */
	static String status(JsonObject punch) {
		return punch.get("is_late").getAsInt() == 1 ? "3" : punch.get("is_leave_early").getAsInt() == 1 ? "4"
				: punch.get("click_time").getAsLong() > 0 ? "1" : "2";
	}

	/** The day's records (CheckInRecord) of the user: each punch of the class, punched or not. */
	static JsonArray records(Req r, String uid, String day) throws ApiError {
		JsonObject c = userClass(r, uid);
		List<JsonObject> punches = punches(r, uid, day);
		JsonArray list = new JsonArray();
		JsonArray times = c.getAsJsonArray("times");
		for (int i = 0; i < times.size(); i++) {
			String groupId = c.get("id").getAsString() + "_" + (i + 1) + "_" + day;
			for (int type = 1; type <= 2; type++) {
				JsonObject p = punchOf(punches, groupId, type);
				JsonObject judged = punchJson(groupId, type, at(day, times.get(i).getAsJsonArray().get(type - 1).getAsString()), p, now());
				JsonObject o = new JsonObject();
				o.addProperty("id", p != null ? p.get("id").getAsString() : groupId + "_" + type);
				o.addProperty("name", type == 1 ? "上班打卡" : "下班打卡");
				o.addProperty("type", type);
				o.addProperty("checkin", judged.get("click_time").getAsLong());
				o.addProperty("status", status(judged.has("is_late") ? judged : withFlags(judged)));
				if (p != null) {
					o.add("lat", p.get("lat"));
					o.add("lng", p.get("lng"));
					o.add("location", p.get("location"));
					o.add("explain", p.get("explain"));
					o.addProperty("is_click_rang", p.get("is_rang_normal").getAsInt() == 1);
					// the punch's photos, posted as a JSON array of their urls
					String pics = p.has("pics") ? p.get("pics").getAsString() : "";
					o.add("pics", pics.startsWith("[") ? JsonParser.parseString(pics) : new JsonArray());
				}
				// abnormal: a punch out of time, or one made out of place
				boolean outOfPlace = p != null && p.get("is_rang_normal").getAsInt() != 1;
				o.addProperty("abnormal_type", "1".equals(o.get("status").getAsString()) && !outOfPlace ? "0" : "1");
				list.add(o);
			}
		}
		return list;
	}

	static JsonObject withFlags(JsonObject judged) {
		judged.addProperty("is_late", 0);
		judged.addProperty("is_leave_early", 0);
		return judged;
	}

	static JsonObject dayDetail(Req r) throws ApiError {
		long t = r.lng("day_time", now());
		JsonObject reply = new JsonObject();
		reply.addProperty("clockin_type", "1");
		reply.add("list", records(r, uid(r), day(t)));
		return reply;
	}

	/** The explanation of a stored punch. */
	static JsonObject explain(Req r) throws ApiError {
		r.user();
		JsonObject fields = new JsonObject();
		fields.addProperty("explain", r.str("explain", ""));
		JsonObject o = r.store().update("attendance_punches", r.str("id"), fields);
		if (o == null) {
			throw new ApiError(40401, "未打卡的记录不能添加说明");
		}
		return Crud.dataReply(o);
	}

	/** The days of the month (yyyyMM) up to today with records: abnormal when a punch is missing, late or early. */
	static List<JsonObject> monthDays(Req r, String uid, String month) throws ApiError {
		List<JsonObject> out = new ArrayList<JsonObject>();
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(new SimpleDateFormat("yyyyMM").parse(month));
		} catch (Exception e) {
			throw new ApiError(40004, "月份有误");
		}
		String today = day(now());
		int m = cal.get(Calendar.MONTH);
		while (cal.get(Calendar.MONTH) == m) {
			String day = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
			if (day.compareTo(today) > 0) {
				break;
			}
			if (!punches(r, uid, day).isEmpty() || day.equals(today)) {
				JsonObject d = new JsonObject();
				d.addProperty("day", day);
				JsonArray recs = records(r, uid, day);
				boolean abnormal = false;
				for (JsonElement e : recs) {
					abnormal |= !"1".equals(e.getAsJsonObject().get("status").getAsString());
				}
				d.addProperty("is_abnormal", abnormal);
				d.add("records", recs);
				out.add(d);
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return out;
	}

	static JsonObject calendar(Req r) throws ApiError {
		JsonArray data = new JsonArray();
		for (JsonObject d : monthDays(r, uid(r), r.str("month", new SimpleDateFormat("yyyyMM").format(new Date())))) {
			JsonObject o = new JsonObject();
			o.add("day", d.get("day"));
			o.add("is_abnormal", d.get("is_abnormal"));
			o.addProperty("schema", d.get("is_abnormal").getAsBoolean() ? "异常" : "正常");
			data.add(o);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("presence_type", "0");
		reply.add("data", data);
		return reply;
	}

	static final String[] STATUS_TEXT = { "", "正常", "未打卡", "迟到", "早退" };

	/** The month's table (UserRecordDetail): a row per day, a cell per punch with its error text. */
	static JsonObject month(Req r) throws ApiError {
		JsonArray list = new JsonArray(), titles = new JsonArray();
		titles.add("上班");
		titles.add("下班");
		for (JsonObject d : monthDays(r, uid(r), r.str("month", new SimpleDateFormat("yyyyMM").format(new Date())))) {
			JsonObject row = new JsonObject();
			// the day of the month (the app puts it into the month it asked for)
			row.addProperty("day", d.get("day").getAsString().substring(6));
			JsonArray items = new JsonArray();
			for (JsonElement e : d.getAsJsonArray("records")) {
				JsonObject rec = e.getAsJsonObject();
				int st = Integer.parseInt(rec.get("status").getAsString());
				JsonObject item = new JsonObject();
				item.addProperty("content", rec.get("checkin").getAsLong() > 0
						? new SimpleDateFormat("HH:mm").format(new Date(rec.get("checkin").getAsLong() * 1000)) : "--");
				item.addProperty("error_msg", st == 1 ? "" : STATUS_TEXT[st]);
				item.addProperty("color", st == 1 ? "333333" : "eb5757");
				items.add(item);
			}
			row.add("data_list", items);
			list.add(row);
		}
		JsonObject reply = new JsonObject();
		reply.add("title_list", titles);
		reply.add("list", list);
		return reply;
	}

	/** A user's month statistic: a circle and a group per status (late, left early, not punched) with its days. */
	static JsonObject monthUser(Req r) throws ApiError {
		String uid = uid(r);
		JsonObject u = r.store().find("users", "uid", uid);
		JsonArray circles = new JsonArray(), groups = new JsonArray();
		for (int st = 2; st <= 4; st++) {
			JsonArray items = new JsonArray();
			for (JsonObject d : monthDays(r, uid, r.str("month", new SimpleDateFormat("yyyyMM").format(new Date())))) {
				for (JsonElement e : d.getAsJsonArray("records")) {
					JsonObject rec = e.getAsJsonObject();
					if (Integer.parseInt(rec.get("status").getAsString()) == st) {
						JsonObject item = new JsonObject();
						item.add("id", rec.get("id"));
						item.add("uname", u == null ? null : u.get("name"));
						item.add("typename", rec.get("name"));
						item.addProperty("desc", d.get("day").getAsString());
						item.add("explain", rec.get("explain"));
						items.add(item);
					}
				}
			}
			JsonObject ci = new JsonObject();
			ci.addProperty("type", st);
			ci.addProperty("name", STATUS_TEXT[st]);
			ci.addProperty("num", items.size());
			circles.add(ci);
			JsonObject g = new JsonObject();
			g.addProperty("type", st);
			g.addProperty("name", STATUS_TEXT[st]);
			g.addProperty("time_num", String.valueOf(items.size()));
			g.add("data_list", items);
			groups.add(g);
		}
		JsonObject reply = new JsonObject();
		reply.add("list", circles);
		reply.add("items", groups);
		return reply;
	}

	/** The team's day table's numbering of a record status (1 normal, 3 late, 4 left early, 5 not punched). */
	static final String[] TEAM_STATUS = { "", "1", "5", "3", "4" };

	/**
	 * The team's punches of a day ("day" yyyyMMdd, today by default): a row per active user (uid, user_name, a cell per
	 * punch of the user's class: its time or "--", its status text and colour), the punch titles and a circle per
	 * abnormal status (3 late, 4 left early, 5 not punched) with its number of users; "status" (comma separated)
	 * keeps the users with a record of one of them.
	 */
	static JsonObject teamDay(Req r) throws ApiError {
		r.user();
		String day = r.str("day", day(now()));
		String filter = "," + r.str("status", "") + ",";
		int[] counts = new int[6];
		JsonArray rows = new JsonArray(), titles = new JsonArray();
		for (JsonObject u : r.store().collection("users")) {
			if (u.has("status") && u.get("status").getAsInt() == 0) {
				continue;
			}
			JsonArray items = new JsonArray();
			boolean[] has = new boolean[6];
			JsonArray recs = records(r, u.get("uid").getAsString(), day);
			for (JsonElement e : recs) {
				JsonObject rec = e.getAsJsonObject();
				int st = Integer.parseInt(rec.get("status").getAsString());
				has[Integer.parseInt(TEAM_STATUS[st])] = true;
				JsonObject item = new JsonObject();
				item.addProperty("content", rec.get("checkin").getAsLong() > 0
						? new SimpleDateFormat("HH:mm").format(new Date(rec.get("checkin").getAsLong() * 1000)) : "--");
				item.addProperty("error_msg", st == 1 ? "" : STATUS_TEXT[st]);
				item.addProperty("color", st == 1 ? "333333" : "eb5757");
				items.add(item);
				if (titles.size() < recs.size()) {
					titles.add(rec.get("name"));
				}
			}
			boolean keep = ",,".equals(filter);
			for (int t = 3; t <= 5; t++) {
				counts[t] += has[t] ? 1 : 0;
				keep |= has[t] && filter.contains("," + t + ",");
			}
			if (keep) {
				JsonObject row = new JsonObject();
				row.add("uid", u.get("uid"));
				row.add("user_name", u.get("name"));
				row.add("data_list", items);
				rows.add(row);
			}
		}
		JsonArray circles = new JsonArray();
		String[] names = { "", "", "", "迟到", "早退", "未打卡" };
		for (int t = 3; t <= 5; t++) {
			JsonObject ci = new JsonObject();
			ci.addProperty("type", t);
			ci.addProperty("name", names[t]);
			ci.addProperty("num", counts[t]);
			circles.add(ci);
		}
		JsonObject reply = new JsonObject();
		reply.add("type_list", circles);
		reply.add("title_list", titles);
		reply.add("list", rows);
		return reply;
	}

	/**
	 * The team's abnormal day (today): the users due and those who punched, and a circle and a group per abnormal
	 * status (late, left early, not punched) with the users' records of it.
	 */
	static JsonObject exceptionDay(Req r) throws ApiError {
		r.user();
		String day = day(now());
		int due = 0, actual = 0;
		JsonArray[] items = { null, null, new JsonArray(), new JsonArray(), new JsonArray() };
		for (JsonObject u : r.store().collection("users")) {
			if (u.has("status") && u.get("status").getAsInt() == 0) {
				continue;
			}
			due++;
			actual += punches(r, u.get("uid").getAsString(), day).isEmpty() ? 0 : 1;
			for (JsonElement e : records(r, u.get("uid").getAsString(), day)) {
				JsonObject rec = e.getAsJsonObject();
				int st = Integer.parseInt(rec.get("status").getAsString());
				if (st >= 2) {
					JsonObject item = new JsonObject();
					item.add("id", rec.get("id"));
					item.add("uname", u.get("name"));
					item.add("typename", rec.get("name"));
					item.addProperty("desc", rec.get("checkin").getAsLong() > 0
							? new SimpleDateFormat("HH:mm").format(new Date(rec.get("checkin").getAsLong() * 1000)) : "--");
					item.add("explain", rec.get("explain"));
					items[st].add(item);
				}
			}
		}
		JsonArray circles = new JsonArray(), groups = new JsonArray();
		for (int st : new int[] { 3, 4, 2 }) {
			JsonObject ci = new JsonObject();
			ci.addProperty("type", st);
			ci.addProperty("name", STATUS_TEXT[st]);
			ci.addProperty("num", items[st].size());
			circles.add(ci);
			JsonObject g = new JsonObject();
			g.addProperty("type", st);
			g.addProperty("name", STATUS_TEXT[st]);
			g.addProperty("time_num", String.valueOf(items[st].size()));
			g.add("data_list", items[st]);
			groups.add(g);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("stat_due", String.valueOf(due));
		reply.addProperty("stat_actual", String.valueOf(actual));
		reply.add("list", circles);
		reply.add("items", groups);
		return reply;
	}

	/**
	 * The user's punches of the month ("month" yyyy-MM) counted by city (the city of the punch place, from its
	 * address): a row per city with its total and its on-duty ("1") and off-duty ("2") punches.
	 */
	static JsonObject cityStat(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		String month = r.str("month", new SimpleDateFormat("yyyy-MM").format(new Date())).replace("-", "");
		java.util.LinkedHashMap<String, int[]> cities = new java.util.LinkedHashMap<String, int[]>();
		for (JsonObject p : punches(r, uid, null)) {
			if (!p.get("day").getAsString().startsWith(month)) {
				continue;
			}
			String location = p.get("location").getAsString();
			int end = location.indexOf("市");
			String city = end > 0 ? location.substring(0, end + 1) : location;
			int[] n = cities.get(city);
			if (n == null) {
				cities.put(city, n = new int[3]);
			}
			n[0]++;
			n[p.get("type").getAsInt() == 1 ? 1 : 2]++;
		}
		JsonArray columns = new JsonArray(), list = new JsonArray();
		String[][] cols = { { "1", "上班" }, { "2", "下班" } };
		for (String[] c : cols) {
			JsonObject o = new JsonObject();
			o.addProperty("key", c[0]);
			o.addProperty("name", c[1]);
			columns.add(o);
		}
		for (java.util.Map.Entry<String, int[]> e : cities.entrySet()) {
			JsonObject row = new JsonObject();
			row.addProperty("city", e.getKey());
			row.addProperty("total", e.getValue()[0]);
			row.addProperty("1", e.getValue()[1]);
			row.addProperty("2", e.getValue()[2]);
			list.add(row);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("switch_on", true);
		reply.add("type_columns", columns);
		reply.add("list", list);
		return reply;
	}
}
