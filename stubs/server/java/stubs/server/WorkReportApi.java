// Stand-in for the app's back end: work-report statistics. The reports are kept in "work_reports"
// ({uid, report_type "1" daily / "2" weekly / "3" monthly, templet_id, period: the first second of its day,
// Monday or month, time_create}); /daily, /weekly and /monthly answer the submission table (a head row of the
// periods' dates, then a row per active user,
// a cell per period of the range time_start..time_end in seconds: "1" submitted, "2" submitted late, "0" not
// submitted, "5" a day of rest), who has not submitted and one report (/detail: its template's field values), and
// keep the reminders sent ("work_report_notices").
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class WorkReportApi {

	static final String REPORTS = "work_reports";
	static final String[] PREFIX = { "/daily", "/weekly", "/monthly" };

	static void register(StubServer s) {
		for (int i = 0; i < PREFIX.length; i++) {
			final String type = String.valueOf(i + 1);
			s.route(PREFIX[i] + "/statistic", r -> statistic(r, type));
			s.route(PREFIX[i] + "/nosubmit", r -> noSubmit(r, type));
			s.route(PREFIX[i] + "/notice", r -> notice(r, type));
			s.route(PREFIX[i] + "/detail", r -> detail(r, type));
		}
	}

	/** The first second of the period (day, week from Monday, month) holding t. */
	static long periodStart(String type, long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t * 1000);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if ("2".equals(type)) {
			c.setFirstDayOfWeek(Calendar.MONDAY);
			c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			if (c.getTimeInMillis() > t * 1000) {
				c.add(Calendar.DAY_OF_MONTH, -7);
			}
		} else if ("3".equals(type)) {
			c.set(Calendar.DAY_OF_MONTH, 1);
		}
		return c.getTimeInMillis() / 1000;
	}

	static long next(String type, long start) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start * 1000);
		c.add("1".equals(type) ? Calendar.DAY_OF_MONTH : "2".equals(type) ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, 1);
		return c.getTimeInMillis() / 1000;
	}

	/** The periods of the range (by default the current one), oldest first. */
	static List<Long> periods(Req r, String type) {
		long now = System.currentTimeMillis() / 1000;
		long start = periodStart(type, r.lng("time_start", now));
		long end = Math.min(r.lng("time_end", now), now);
		List<Long> out = new ArrayList<Long>();
		for (long p = start; p <= end && out.size() < 400; p = next(type, p)) {
			out.add(p);
		}
		return out;
	}

	static boolean rest(String type, long period) {
		if (!"1".equals(type)) {
			return false;
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(period * 1000);
		int d = c.get(Calendar.DAY_OF_WEEK);
		return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
	}

	static JsonObject reportOf(Req r, String type, String uid, String templetId, long period) {
		for (JsonObject o : r.store().collection(REPORTS)) {
			if (type.equals(o.get("report_type").getAsString()) && uid.equals(o.get("uid").getAsString())
					&& periodStart(type, o.get("period").getAsLong()) == period
					&& (templetId == null || templetId.isEmpty() || templetId.equals(o.get("templet_id").getAsString()))) {
				return o;
			}
		}
		return null;
	}

	static List<JsonObject> activeUsers(Req r) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject u : r.store().collection("users")) {
			if (!u.has("status") || u.get("status").getAsInt() != 0) {
				out.add(u);
			}
		}
		return out;
	}

	static String label(String type, long period) {
		return new SimpleDateFormat("1".equals(type) ? "MM-dd" : "2".equals(type) ? "MM-dd" : "yyyy-MM").format(new Date(period * 1000));
	}

	static JsonObject statistic(Req r, String type) throws ApiError {
		r.user();
		String templetId = r.str("templet_id");
		List<Long> periods = periods(r, type);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		// the first row is the table's head (the app shows row n of the table from row n + 1): the periods' dates
		JsonArray heads = new JsonArray();
		for (long p : periods) {
			JsonObject cell = new JsonObject();
			cell.addProperty("date", label(type, p));
			heads.add(cell);
		}
		JsonObject headInfo = new JsonObject();
		headInfo.addProperty("name", "姓名");
		headInfo.addProperty("num", "已交");
		JsonObject head = new JsonObject();
		head.add("user_info", headInfo);
		head.add("item", heads);
		rows.add(head);
		for (JsonObject u : activeUsers(r)) {
			String uid = u.get("uid").getAsString();
			JsonArray items = new JsonArray();
			int submitted = 0;
			for (long p : periods) {
				JsonObject cell = new JsonObject();
				cell.addProperty("date", label(type, p));
				JsonObject rep = reportOf(r, type, uid, templetId, p);
				if (rep != null) {
					submitted++;
					cell.addProperty("status", rep.get("time_create").getAsLong() >= next(type, p) ? "2" : "1");
					cell.addProperty("report_id", rep.get("id").getAsString());
					cell.addProperty("report_name", u.get("name").getAsString());
				} else {
					cell.addProperty("status", rest(type, p) ? "5" : "0");
					cell.addProperty("report_id", "0");
				}
				items.add(cell);
			}
			JsonObject info = new JsonObject();
			info.addProperty("name", u.get("name").getAsString());
			info.addProperty("num", String.valueOf(submitted));
			JsonObject row = new JsonObject();
			row.add("user_info", info);
			row.add("item", items);
			rows.add(row);
		}
		return Crud.list(r, rows);
	}

	static JsonObject noSubmit(Req r, String type) throws ApiError {
		r.user();
		String templetId = r.str("templet_id");
		JsonObject templet = templetId == null ? null : r.store().get("templets", templetId);
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (long p : periods(r, type)) {
			if (rest(type, p)) {
				continue;
			}
			for (JsonObject u : activeUsers(r)) {
				String uid = u.get("uid").getAsString();
				if (reportOf(r, type, uid, templetId, p) != null) {
					continue;
				}
				JsonObject o = new JsonObject();
				o.addProperty("uid", uid);
				o.addProperty("uname", u.get("name").getAsString());
				o.add("dept_id", u.get("dept_id"));
				JsonObject dept = r.store().get("departments", u.get("dept_id").getAsString());
				o.addProperty("dept_name", dept == null ? "" : dept.get("name").getAsString());
				o.add("avatar", u.get("avatar"));
				o.addProperty("user_status", 1);
				o.addProperty("value", "3".equals(type) ? new SimpleDateFormat("yyyyMM").format(new Date(p * 1000)) : String.valueOf(p));
				o.addProperty("type", type);
				o.addProperty("report_type", type);
				o.addProperty("templet_id", templetId == null ? "" : templetId);
				o.addProperty("templet_name", templet == null ? "" : templet.get("name").getAsString());
				o.addProperty("is_leave", false);
				o.addProperty("is_vacation", false);
				out.add(o);
			}
		}
		return Crud.list(r, out);
	}

	/** One report of the type by its id, with its submitter's name (uname) and its template's field values. */
	static JsonObject detail(Req r, String type) throws ApiError {
		r.user();
		JsonObject rep = r.store().get(REPORTS, r.str("id", ""));
		if (rep == null || !type.equals(rep.get("report_type").getAsString())) {
			throw new ApiError(40401, "报告不存在或已被删除");
		}
		JsonObject o = rep.deepCopy();
		JsonObject u = r.store().find("users", "uid", rep.get("uid").getAsString());
		o.addProperty("uname", u == null ? "" : u.get("name").getAsString());
		// the template's fields of the report's function, each with the report's value (ext_field)
		String funId = "1".equals(type) ? "35" : "2".equals(type) ? "36" : "37";
		JsonObject fields = r.store().seed.getAsJsonObject("fields");
		JsonArray ext = new JsonArray();
		if (fields.has(funId)) {
			for (com.google.gson.JsonElement e : fields.getAsJsonObject(funId).getAsJsonArray("list")) {
				JsonObject f = e.getAsJsonObject().deepCopy();
				String name = f.get("name").getAsString();
				f.addProperty("val", rep.has(name) ? rep.get(name).getAsString() : "");
				ext.add(f);
			}
		}
		o.add("ext_field", ext);
		return Crud.dataReply(o);
	}

	static JsonObject notice(Req r, String type) throws ApiError {
		JsonObject from = r.user();
		JsonObject to = r.store().find("users", "uid", r.str("uid"));
		if (to == null) {
			throw new ApiError(40401, "用户不存在");
		}
		JsonObject n = new JsonObject();
		n.addProperty("from_uid", from.get("uid").getAsString());
		n.addProperty("uid", to.get("uid").getAsString());
		n.addProperty("report_type", r.str("report_type", type));
		n.addProperty("templet_id", r.str("templet_id", ""));
		n.addProperty("time", r.str("time", ""));
		n.addProperty("send_time", System.currentTimeMillis() / 1000);
		r.store().add("work_report_notices", n);
		return new JsonObject();
	}
}
