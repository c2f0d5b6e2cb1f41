// Stand-in for the app's back end: the shop-inspection endpoints. Plans ("patrol_plans": one
// store of a staff's day: "day" in day seconds and "date" yyyy-MM-dd; the seed's "today" is made today) are signed in and out (/Patrol/Sign, which makes an
// out-of-plan store when no plan is named), added, edited and deleted; the flows ("patrol_sets") give their modules;
// routes ("patrol_routes") are kept and put into a day; inspection records ("patrol_records"), their search by name
// and the coverage of the clients are answered from the store.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class PatrolApi {

	static final String P = "patrol_plans";
	static final String[] COUNTS = {"order_num", "storage_num", "daysale_num", "return_num", "arrival_num", "date_num",
			"exhibit_num", "compete_num", "photo_num", "summa_num"};

	static void register(StubServer s) {
		// the seed's plans of "today" get today's day (seconds) and date (yyyy-MM-dd, as the client checks read it)
		for (JsonObject p : s.store().collection(P)) {
			if ("today".equals(str(p, "day"))) {
				p.addProperty("day", String.valueOf(OfflineApi.today()));
				p.addProperty("date", ClientExtraApi.today());
			}
		}
		s.route("/patrol/set/list", r -> Crud.list(r, r.store().collection("patrol_sets")));
		s.route("/patrol/set/rememberget", PatrolApi::remembered);
		s.route("/patrol/set/modules", PatrolApi::modules);
		s.route("/patrol/set/showmodules", r -> {
			// the store report detail reads the flow's modules under "modules"
			JsonObject o = modules(r);
			o.add("modules", o.get("list"));
			return o;
		});
		s.route("/patrol/set/checkreport", PatrolApi::checkReport);
		s.route("/patrol/det", PatrolApi::detail);
		s.route("/patrol/sign", PatrolApi::sign);
		s.route("/patrol/planlist", PatrolApi::planList);
		s.route("/patrol/addplan", r -> savePlan(r, null));
		s.route("/patrol/editplan", r -> savePlan(r, r.str("id")));
		s.route("/patrol/delplan", r -> {
			Crud.del(r, P, r.str("ids", r.str("id")));
			return new JsonObject();
		});
		s.route("/patrol/hasplan", PatrolApi::hasPlan);
		// the plan and route screens' org levels: one level of the asker's department tree with its subordinates
		s.route("/patrol/branch", TrackApi::branch);
		s.route("/patrol/patrol/newrecordlist", r -> Crud.list(r, Crud.filter(r, records(r))));
		s.route("/patrol/searchlist", PatrolApi::search);
		s.route("/patrol/routelist", r -> Crud.list(r, routes(r)));
		s.route("/patrol/routeinfo", r -> Crud.dataReply(route(r, Crud.detail(r, "patrol_routes", r.str("id", r.str("route_id"))))));
		s.route("/patrol/altroute", PatrolApi::saveRoute);
		s.route("/patrol/routedel", r -> {
			Crud.del(r, "patrol_routes", r.str("id", r.str("route_id")));
			return new JsonObject();
		});
		s.route("/patrol/patrol/cycleinfo", r -> Crud.dataReply(route(r, Crud.detail(r, "patrol_routes", r.str("route_id", r.str("id"))))));
		s.route("/patrol/addtoplan", PatrolApi::addRouteToPlan);
		s.route("/patrol/patrol/cover", PatrolApi::cover);
		s.route("/patrol/patrol/clientlist", PatrolApi::cover);
	}

	/**
	 * The inspections done: those uploaded offline and the plans' stores signed out online, with their
	 * module reports (as the store detail names them), newest first.
	 */
	static List<JsonObject> records(Req r) {
		List<JsonObject> out = new ArrayList<JsonObject>(r.store().collection("patrol_records"));
		java.util.Set<String> uploaded = new java.util.HashSet<String>();
		for (JsonObject rec : out) {
			uploaded.add(str(rec, "pat_cli_id"));
		}
		for (JsonObject p : r.store().collection(P)) {
			long left = ClientApi.num(p, "leave_shop_time", 0);
			if (left != 0 && !uploaded.contains(str(p, "id"))) {
				JsonObject o = record(p);
				moduleReports(r, str(p, "id"), o);
				o.addProperty("time", left);
				JsonObject u = r.store().find("users", "uid", str(p, "uid"));
				o.add("user_name", u == null ? null : u.get("name"));
				out.add(o);
			}
		}
		out.sort((a, b) -> Long.compare(ClientApi.num(b, "time", 0), ClientApi.num(a, "time", 0)));
		return out;
	}

	/**
	 * The inspected stores and their inspectors whose name holds the searched name (keyword), from the records:
	 * the users under "user", the stores (cli_id, name, the inspector's uid and user_name) under "cli".
	 */
	static JsonObject search(Req r) throws ApiError {
		r.user();
		String key = r.str("keyword", "");
		JsonArray users = new JsonArray();
		JsonArray clients = new JsonArray();
		java.util.Set<String> seen = new java.util.HashSet<String>();
		for (JsonObject rec : records(r)) {
			JsonObject u = r.store().find("users", "uid", str(rec, "uid"));
			if (u != null && str(u, "name").contains(key) && seen.add("u" + str(u, "uid"))) {
				JsonObject o = new JsonObject();
				o.add("uid", u.get("uid"));
				o.add("name", u.get("name"));
				users.add(o);
			}
			String name = str(rec, "cli_name");
			if (name.contains(key) && seen.add("c" + str(rec, "cli_id"))) {
				JsonObject o = new JsonObject();
				o.add("cli_id", rec.get("cli_id"));
				o.addProperty("name", name);
				o.add("uid", rec.get("uid"));
				o.add("user_name", u == null ? null : u.get("name"));
				clients.add(o);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("user", users);
		reply.add("cli", clients);
		return reply;
	}

	/** Whether a module of the store's inspection may be reported: only once the store is signed in. */
	static JsonObject checkReport(Req r) throws ApiError {
		r.user();
		JsonObject p = r.store().get(P, r.str("pat_cli_id"));
		if (p == null || ClientApi.num(p, "arrive_shop_time", 0) == 0) {
			throw new ApiError(60001, "请先到店签到");
		}
		return Crud.dataReply(record(p));
	}

	/** A plan's store as the app reads it (Record, ShopInspectionClient): pat_cli_id, client, status, times, counts. */
	static JsonObject record(JsonObject plan) {
		JsonObject o = plan.deepCopy();
		o.addProperty("pat_cli_id", plan.get("id").getAsString());
		if (!o.has("plan_type")) {
			o.addProperty("plan_type", "");
		}
		for (String k : new String[] {"arrive_shop_time", "leave_shop_time"}) {
			if (!o.has(k)) {
				o.addProperty(k, 0);
			}
		}
		for (String k : COUNTS) {
			if (!o.has(k)) {
				o.addProperty(k, 0);
			}
		}
		o.addProperty("name", str(plan, "cli_name"));
		return o;
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** The day (seconds) of a time in seconds or milliseconds; today without one. */
	static long day(String time) {
		long t;
		try {
			t = Long.parseLong(time);
		} catch (RuntimeException e) {
			return OfflineApi.today();
		}
		if (t > 100000000000L) {
			t /= 1000;
		}
		long today = OfflineApi.today();
		return today + Math.floorDiv(t - today, 86400L) * 86400L;
	}

	static long planDay(JsonObject p) {
		String d = str(p, "day");
		return "today".equals(d) || d.isEmpty() ? OfflineApi.today() : day(d);
	}

	/** Sets a plan's day (seconds) and its date (yyyy-MM-dd). */
	static void setDay(JsonObject p, long day) {
		p.addProperty("day", String.valueOf(day));
		p.addProperty("date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(day * 1000)));
	}

	/** The stores planned for the user (the logged-in one when none is named) on the day. */
	static List<JsonObject> plans(Req r, String uid, long day) throws ApiError {
		if (uid == null || uid.isEmpty()) {
			uid = r.user().get("uid").getAsString();
		}
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject p : r.store().collection(P)) {
			if (uid.equals(str(p, "uid")) && planDay(p) == day) {
				out.add(record(p));
			}
		}
		return out;
	}

	/**
	 * A staff's stores of the day (uid, day_time or the plan page's start_time) as the plan screens read them: one
	 * group ("list", cli_list of stores with the client's id under "id", its place and the store's pat_cli_id) and
	 * the day's counts (plan_num, complete_num, unplanned_num) at the top level.
	 */
	static JsonObject planList(Req r) throws ApiError {
		List<JsonObject> stores = plans(r, r.str("uid"), day(r.str("day_time", r.str("start_time", r.str("time")))));
		JsonArray clients = new JsonArray();
		int complete = 0;
		int unplanned = 0;
		for (JsonObject p : stores) {
			JsonObject o = p.deepCopy();
			o.addProperty("id", str(p, "cli_id"));
			o.addProperty("status", "2".equals(str(p, "status")) ? 2 : 1);
			o.addProperty("set_count", r.store().collection("patrol_sets").size());
			JsonObject c = r.store().get("clients", str(p, "cli_id"));
			if (c != null) {
				for (String k : new String[] {"lat", "lng", "location"}) {
					if (c.has(k)) {
						o.add(k, c.get(k));
					}
				}
			}
			clients.add(o);
			complete += "2".equals(str(p, "status")) ? 1 : 0;
			unplanned += "2".equals(str(p, "plan_type")) ? 1 : 0;
		}
		JsonObject group = new JsonObject();
		group.addProperty("id", "0");
		group.addProperty("name", "计划门店");
		group.addProperty("type", 0);
		group.add("cli_list", clients);
		List<JsonObject> groups = new ArrayList<JsonObject>();
		groups.add(group);
		JsonObject reply = Crud.list(r, groups);
		if (!stores.isEmpty()) {
			// the day's plan as a whole (the plan screen's edit): its user and day
			reply.addProperty("plan_id", str(stores.get(0), "uid") + "_" + planDay(stores.get(0)));
		}
		reply.addProperty("plan_num", stores.size() - unplanned);
		reply.addProperty("complete_num", complete);
		reply.addProperty("unplanned_num", unplanned);
		return reply;
	}

	static JsonObject remembered(Req r) throws ApiError {
		JsonObject o = new JsonObject();
		JsonObject u = r.user();
		o.addProperty("remember_patrol_set_id", u.has("remember_patrol_set_id") ? u.get("remember_patrol_set_id").getAsString() : "0");
		return StartApi.both(o);
	}

	/** The modules of the flow (patrol_setting_id, else the first flow), each with its module_id. */
	static JsonObject modules(Req r) throws ApiError {
		r.user();
		List<JsonObject> sets = r.store().collection("patrol_sets");
		JsonObject set = r.store().get("patrol_sets", r.str("patrol_setting_id"));
		if (set == null && !sets.isEmpty()) {
			set = sets.get(0);
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		if (set != null) {
			for (JsonElement e : set.getAsJsonArray("modules")) {
				JsonObject m = e.getAsJsonObject().deepCopy();
				m.addProperty("module_id", m.get("id").getAsString());
				if (!m.has("is_must")) {
					m.addProperty("is_must", false);
				}
				items.add(m);
			}
		}
		JsonObject reply = Crud.list(r, items);
		// the fill screen reads the modules under "modules"
		reply.add("modules", reply.get("list"));
		reply.addProperty("is_sign_in_range", false);
		reply.addProperty("is_sign_out_range", false);
		// the flow's sign ranges, where the back office set them (is_sign_in_range with sign_in_range, the same for out)
		for (String k : new String[] {"is_sign_in_range", "sign_in_range", "is_sign_out_range", "sign_out_range"}) {
			if (set != null && set.has(k)) {
				reply.add(k, set.get(k));
			}
		}
		return reply;
	}

	static JsonObject detail(Req r) throws ApiError {
		r.user();
		JsonObject p = r.store().get(P, r.str("pat_cli_id"));
		JsonObject o = p == null ? new JsonObject() : record(p);
		o.addProperty("is_sign_in_range", false);
		o.addProperty("is_sign_out_range", false);
		if (p != null) {
			moduleReports(r, str(p, "id"), o);
			// the sign row's details read the company's fields of the signs with their values (到店 25, 离店 53)
			o.add("ext_field", signFields(r, p, "arrive_", "25"));
			o.add("ext_field_leave", signFields(r, p, "leave_", "53"));
			// the store row and its sign screen read the client's place as cli_lat, cli_lng and cli_location
			JsonObject c = r.store().get("clients", str(p, "cli_id"));
			for (String k : new String[] {"lat", "lng", "location"}) {
				if (c != null && c.has(k)) {
					o.add("cli_" + k, c.get(k));
				}
			}
		}
		return Crud.dataReply(o);
	}

	/**
	 * The inspection's child reports (those posted with its pat_cli_id), per module: the last one's
	 * id under the module's key (order_id...) and the module's figure (the orders' total price, the
	 * reports' goods rows, the photos' pictures, the payments' amount).
	 */
	static void moduleReports(Req r, String patCliId, JsonObject o) {
		String[][] modules = {
				{"orders", "order_id", "order_price", "price"}, {"report_storage", "storage_id", "storage_num", "rows"},
				{"report_daysale", "daysale_id", "daysale_product_price", "price"}, {"report_return", "return_id", "return_num", "rows"},
				{"report_arrival", "arrival_id", "arrival_num", "rows"}, {"report_date", "date_id", "date_num", "rows"},
				{"report_exhibit", "exhibit_id", "exhibit_num", "count"}, {"report_compete", "compete_id", "compete_num", "count"},
				{"report_photo", "photo_id", "photo_photo_num", "pics"}, {"report_summa", "summa_id", "summa_num", "count"},
				{"payment_records", "return_money_id", "return_money", "money"}};
		for (String[] m : modules) {
			String lastId = null;
			java.math.BigDecimal figure = java.math.BigDecimal.ZERO;
			for (JsonObject rec : r.store().collection(m[0])) {
				if (!patCliId.equals(str(rec, "pat_cli_id"))) {
					continue;
				}
				lastId = str(rec, "id");
				if ("price".equals(m[3])) {
					figure = figure.add(ReportApi.decimal(str(rec, "total_price")));
				} else if ("rows".equals(m[3])) {
					figure = figure.add(ReportApi.decimal(str(rec, "total_num")));
				} else if ("money".equals(m[3])) {
					figure = figure.add(ReportApi.decimal(str(rec, "money")));
				} else if ("pics".equals(m[3])) {
					String pics = str(rec, "pics");
					figure = figure.add(java.math.BigDecimal.valueOf(pics.isEmpty() ? 0 : pics.split(",").length));
				} else {
					figure = figure.add(java.math.BigDecimal.ONE);
				}
			}
			if (lastId != null) {
				o.addProperty(m[1], lastId);
				o.addProperty(m[2], figure.stripTrailingZeros().toPlainString());
			}
		}
	}

	/**
	 * Sign in (type 1) or out (type 2) at a store. Without a plan (pat_cli_id) a store out of plan is made for
	 * the client (plan_type 2). Signing out before signing in is refused, and so is signing in while still in
	 * another store (11100, naming that store). The store's plan comes back. With mode 1 the sign is only
	 * checked (the sign row asks before it opens the sign screen): nothing is kept.
	 */
	static JsonObject sign(Req r) throws ApiError {
		JsonObject u = r.user();
		JsonObject p = r.store().get(P, r.str("pat_cli_id"));
		long now = System.currentTimeMillis() / 1000;
		String type = r.str("type", "1");
		if ("1".equals(type)) {
			for (JsonObject o : r.store().collection(P)) {
				if (o != p && str(o, "uid").equals(u.get("uid").getAsString()) && ClientApi.num(o, "arrive_shop_time", 0) != 0
						&& ClientApi.num(o, "leave_shop_time", 0) == 0) {
					// still in another store: the app offers to sign out there first
					throw new ApiError(11100, "您在" + str(o, "cli_name") + "还未离店签退，是否去签退？")
							.put("pat_cli_id", str(o, "id")).put("cli_id", str(o, "cli_id"))
							.put("day_time", String.valueOf(planDay(o))).put("patrol_setting_id", str(o, "patrol_setting_id"));
				}
			}
		}
		if (p == null) {
			if (!"1".equals(type)) {
				throw new ApiError(60001, "请先到店签到");
			}
			String cliId = r.str("cli_id");
			JsonObject c = r.store().get("clients", cliId);
			if (c == null) {
				throw new ApiError(60002, "请选择客户");
			}
			if ("1".equals(r.str("mode"))) {
				return new JsonObject();
			}
			p = new JsonObject();
			p.addProperty("uid", u.get("uid").getAsString());
			p.addProperty("cli_id", cliId);
			p.addProperty("cli_name", str(c, "company"));
			setDay(p, OfflineApi.today());
			p.addProperty("plan_type", "2");
			p.addProperty("status", "1");
			p = r.store().add(P, p);
		}
		if (!"1".equals(type) && ClientApi.num(p, "arrive_shop_time", 0) == 0) {
			throw new ApiError(60001, "请先到店签到");
		}
		if ("1".equals(r.str("mode"))) {
			return Crud.dataReply(record(p));
		}
		String prefix = "1".equals(type) ? "arrive_" : "leave_";
		String funId = "1".equals(type) ? "25" : "53";
		if ("1".equals(type)) {
			p.addProperty("arrive_shop_time", now);
		} else {
			p.addProperty("leave_shop_time", now);
			p.addProperty("status", "2");
		}
		copy(r, p, prefix, funId);
		if (r.str("patrol_setting_id") != null) {
			p.addProperty("patrol_setting_id", r.str("patrol_setting_id"));
		}
		// the sign's company fields with their values (the app keeps a leave's as ext_field_leave)
		JsonObject o = record(p);
		o.add("ext_field", signFields(r, p, prefix, funId));
		return Crud.dataReply(o);
	}

	/**
	 * Keeps the sign's place (arrive_shop_loc...), remark, explanation (arrive_shop_explain...) and the values of the
	 * company's fields of the sign's function on the plan under the prefix, the arrival's picture as pic, the sign's
	 * distance from the store's place (arrive_shop_offset...) and whether it was forced, sent with its explanation
	 * (is_force_arrive...), as the app reads them.
	 */
	private static void copy(Req r, JsonObject p, String prefix, String funId) {
		for (String k : new String[] {"location", "lat", "lng", "remark", "pic", "shop_explain"}) {
			String v = r.str("shop_explain".equals(k) ? prefix + k : k);
			if (v != null) {
				p.addProperty("arrive_".equals(prefix) && "pic".equals(k) ? k : prefix + ("location".equals(k) ? "shop_loc" : k), v);
			}
		}
		p.addProperty("is_force_" + prefix.replace("_", ""), !r.str(prefix + "shop_explain", "").isEmpty());
		JsonObject c = r.store().get("clients", str(p, "cli_id"));
		if (c != null && c.has("lat") && c.get("lat").getAsDouble() != 0 && r.str("lat") != null) {
			p.addProperty(prefix + "shop_offset", ClientApi.distance(c.get("lat").getAsDouble(), c.get("lng").getAsDouble(), r.dbl("lat", 0), r.dbl("lng", 0)));
		}
		for (JsonElement f : ClientApi.fieldValues(r, funId, new JsonObject())) {
			String name = str(f.getAsJsonObject(), "name");
			if (!f.getAsJsonObject().get("is_system").getAsBoolean() && r.str(name) != null) {
				p.addProperty(prefix + name, r.str(name));
			}
		}
	}

	/** The company's fields of a sign's function with the values kept on the plan under the prefix. */
	static JsonArray signFields(Req r, JsonObject p, String prefix, String funId) {
		JsonObject values = new JsonObject();
		for (String k : p.keySet()) {
			if (k.startsWith(prefix)) {
				values.add(k.substring(prefix.length()), p.get(k));
			}
		}
		return ClientApi.fieldValues(r, funId, values);
	}

	/** Plans the clients (cli_id, or cli_ids comma separated) for the staff (uid) on the day (day_time). */
	static JsonObject savePlan(Req r, String id) throws ApiError {
		if (id != null) {
			return Crud.dataReply(Crud.edit(r, P, id, Crud.record(r)));
		}
		String uid = r.str("uid", r.user().get("uid").getAsString());
		long day = day(r.str("day_time", r.str("time")));
		java.util.Set<String> kept = new java.util.HashSet<String>();
		String planId = r.str("plan_id");
		if (planId != null && planId.contains("_")) {
			// the day's plan modified: its stores not yet signed in at give way to the ones chosen
			String planUid = planId.substring(0, planId.lastIndexOf('_'));
			long planDay = Long.parseLong(planId.substring(planId.lastIndexOf('_') + 1));
			for (JsonObject p : new ArrayList<JsonObject>(r.store().collection(P))) {
				if (planUid.equals(str(p, "uid")) && planDay(p) == planDay) {
					if ("1".equals(str(p, "status")) && !"2".equals(str(p, "plan_type")) && ClientApi.num(p, "arrive_shop_time", 0) == 0) {
						r.store().collection(P).remove(p);
					} else {
						kept.add(str(p, "cli_id"));
					}
				}
			}
		} else {
			// a new plan: a store the user already has that day is not planned twice
			for (JsonObject p : r.store().collection(P)) {
				if (uid.equals(str(p, "uid")) && planDay(p) == day) {
					kept.add(str(p, "cli_id"));
				}
			}
		}
		JsonArray added = new JsonArray();
		boolean chosen = false;
		for (String cliId : r.str("cli_ids", r.str("cli_id", "")).split(",")) {
			JsonObject c = r.store().get("clients", cliId.trim());
			chosen |= c != null;
			if (c == null || !kept.add(cliId.trim())) {
				continue;
			}
			JsonObject p = new JsonObject();
			p.addProperty("uid", uid);
			p.addProperty("cli_id", cliId.trim());
			p.addProperty("cli_name", str(c, "company"));
			setDay(p, day);
			p.addProperty("status", "1");
			added.add(record(r.store().add(P, p)));
		}
		if (!chosen && kept.isEmpty()) {
			throw new ApiError(60002, "请选择客户");
		}
		JsonObject reply = new JsonObject();
		reply.add("list", added);
		return reply;
	}

	/** The days (day seconds, as text) between start_time and end_time that have a plan of the user: "day_list". */
	static JsonObject hasPlan(Req r) throws ApiError {
		String uid = r.str("uid", r.user().get("uid").getAsString());
		long start = r.lng("start_time", 0);
		long end = r.lng("end_time", Long.MAX_VALUE);
		JsonArray days = new JsonArray();
		java.util.Set<String> seen = new java.util.HashSet<String>();
		for (JsonObject p : r.store().collection(P)) {
			long day = planDay(p);
			if (uid.equals(str(p, "uid")) && day >= start && day <= end && seen.add(String.valueOf(day))) {
				days.add(String.valueOf(day));
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("day_list", days);
		reply.add("time_range", new JsonArray());
		return reply;
	}

	/**
	 * A route as the route form posts it: its name ("name"), the user who runs it ("uid", else the caller) and
	 * its clients ("client": their ids joined by commas, kept as "cli_ids"); "route_id" names the route edited.
	 */
	static JsonObject saveRoute(Req r) throws ApiError {
		JsonObject u = r.user();
		String uid = r.str("uid", str(u, "uid"));
		JsonObject o = new JsonObject();
		o.addProperty("route_name", r.str("name", r.str("route_name", "")));
		o.addProperty("uid", uid);
		o.add("user_name", TaskApi.user(r, uid).get("name"));
		o.addProperty("cli_ids", r.str("client", ""));
		String id = r.str("route_id", r.str("id"));
		if (id != null && !id.isEmpty()) {
			return Crud.dataReply(route(r, Crud.edit(r, "patrol_routes", id, o)));
		}
		o.addProperty("create_uid", str(u, "uid"));
		o.addProperty("add_time", System.currentTimeMillis() / 1000);
		return Crud.dataReply(route(r, r.store().add("patrol_routes", o)));
	}

	/** The routes (of the user "uid" when asked) as the app reads them. */
	static List<JsonObject> routes(Req r) throws ApiError {
		String uid = r.str("uid", "");
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject o : r.store().collection("patrol_routes")) {
			if (uid.isEmpty() || uid.equals(str(o, "uid"))) {
				out.add(route(r, o));
			}
		}
		return out;
	}

	/**
	 * A route as the app reads it (Route): its id as route_id, its clients in order under "client" (id and
	 * name) and their number (cli_num); its creator and admins may edit and delete it.
	 */
	static JsonObject route(Req r, JsonObject route) throws ApiError {
		JsonObject u = r.user();
		JsonObject o = route.deepCopy();
		o.addProperty("route_id", str(route, "id"));
		JsonArray clients = new JsonArray();
		for (String id : str(route, "cli_ids").split(",")) {
			JsonObject c = r.store().get("clients", id.trim());
			if (c != null) {
				JsonObject cl = new JsonObject();
				cl.addProperty("id", id.trim());
				cl.addProperty("name", str(c, "company"));
				clients.add(cl);
			}
		}
		o.add("client", clients);
		o.addProperty("cli_num", clients.size());
		boolean mine = str(u, "uid").equals(str(route, "create_uid")) || ClientApi.num(u, "is_admin", 0) == 1;
		o.addProperty("is_edit", mine);
		o.addProperty("is_delete", mine);
		return o;
	}

	/**
	 * Plans the route's clients (route_id) for the user who runs it on each chosen day (choose_day, day seconds
	 * joined by commas) and on the chosen weekdays (week, 1 = Monday) of the next four weeks but the days left out
	 * (unneed_day); else on day_time or today. The cycle is kept on the route for its next cycle info.
	 */
	static JsonObject addRouteToPlan(Req r) throws ApiError {
		JsonObject route = Crud.detail(r, "patrol_routes", r.str("route_id", r.str("id")));
		JsonObject cycle = new JsonObject();
		for (String k : new String[] {"week", "choose_day", "unneed_day"}) {
			JsonArray a = new JsonArray();
			for (String v : r.str(k, "").split(",")) {
				if (!v.trim().isEmpty()) {
					a.add(v.trim());
				}
			}
			cycle.add(k, a);
		}
		r.store().update("patrol_routes", str(route, "id"), cycle);
		r.params.addProperty("cli_ids", str(route, "cli_ids"));
		r.params.addProperty("uid", str(route, "uid"));
		java.util.TreeSet<String> days = new java.util.TreeSet<String>();
		for (JsonElement day : cycle.getAsJsonArray("choose_day")) {
			days.add(day.getAsString());
		}
		java.util.Calendar c = java.util.Calendar.getInstance();
		for (int i = 0; i < 28; i++) {
			long day = OfflineApi.today() + i * 86400L;
			c.setTimeInMillis(day * 1000);
			String week = String.valueOf((c.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
			if (cycle.getAsJsonArray("week").contains(new com.google.gson.JsonPrimitive(week))
					&& !cycle.getAsJsonArray("unneed_day").contains(new com.google.gson.JsonPrimitive(String.valueOf(day)))) {
				days.add(String.valueOf(day));
			}
		}
		JsonArray added = new JsonArray();
		for (String day : days) {
			r.params.addProperty("day_time", day);
			added.addAll(savePlan(r, null).getAsJsonArray("list"));
		}
		if (added.size() == 0) {
			return savePlan(r, null);
		}
		JsonObject reply = new JsonObject();
		reply.add("list", added);
		return reply;
	}

	/** The clients with how often they were inspected (num) and when last; no_visit_count counts those never. */
	static JsonObject cover(Req r) throws ApiError {
		r.user();
		List<JsonObject> items = new ArrayList<JsonObject>();
		int never = 0;
		for (JsonObject c : r.store().collection("clients")) {
			int n = 0;
			long last = 0;
			for (JsonObject p : r.store().collection(P)) {
				if (str(c, "id").equals(str(p, "cli_id")) && "2".equals(str(p, "status"))) {
					n++;
					last = Math.max(last, ClientApi.num(p, "leave_shop_time", 0));
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", str(c, "id"));
			o.addProperty("name", str(c, "company"));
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
}
