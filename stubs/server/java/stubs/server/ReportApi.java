// Stand-in for the app's back end: the business-report endpoints. Goods ("goods" with
// their types "goods_types", level and special prices, warehouses) are listed by type, searched, scanned, priced for
// a client and detailed; reports of each kind (order, arrival, compete, date, exhibit, storage, daysale, return,
// summa) are kept in "report_<kind>" with the client's name and, for goods rows (the JSON array "data"), each row's
// goods name and the report's total_num and total_price (a competitor report's and an order's detail with its
// function's fields and their values); orders are approved, delivered, paid and confirmed on arrival; photo reports,
// new photo records and promotions with their summaries are kept the same way.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class ReportApi {

	/** Report kinds: the name in the urls and the detail / list names where they differ ("ordercfy"). */
	static final String[] KINDS = {"order", "arrival", "compete", "date", "exhibit", "storage", "daysale", "return", "summa"};

	static void register(StubServer s) {
		s.route("/report/goods", ReportApi::goodsLevel);
		s.route("/report/searchgoods", r -> Crud.list(r, goods(r, "name", r.str("name", r.str("keyword")))));
		s.route("/report/scan", r -> Crud.list(r, goods(r, "barcode", r.str("barcode"))));
		s.route("/report/goodscliprice", r -> prices(r, r.str("cli_id"), r.str("goods_id", r.str("mer_id"))));
		s.route("/report/goodsdetail", r -> {
			JsonObject g = Crud.detail(r, "goods", r.str("id"));
			return Crud.dataReply(g);
		});
		s.route("/report/goodsinfo", ReportApi::goodsInfo);
		s.route("/report/goods/edit", r -> Crud.dataReply(Crud.edit(r, "goods", r.str("id"), Crud.record(r))));
		s.route("/report/mer/commonlist", r -> Crud.list(r, r.store().collection("goods")));
		s.route("/more/setting/get", ReportApi::comSettings);
		s.route("/report/warehouse", r -> Crud.list(r, r.store().collection("warehouses")));
		s.route("/report/clistock", ReportApi::clientStock);
		// the nearby clients (ClientApi's nearby filter), only those with orders when have_order is 1
		s.route("/clientele/selectnear", r -> {
			List<JsonObject> near = new ArrayList<JsonObject>();
			for (JsonObject c : ClientApi.filter(r, true)) {
				if (!"1".equals(r.str("have_order")) || r.store().find("orders", "cli_id", PatrolApi.str(c, "id")) != null) {
					near.add(c);
				}
			}
			return ClientApi.page(r, near);
		});
		s.route("/report/goodsrecord", r -> {
			List<JsonObject> items = new ArrayList<JsonObject>();
			for (JsonObject o : r.store().collection("purchase_records")) {
				if (PatrolApi.str(o, "cli_id").equals(r.str("cli_id")) && PatrolApi.str(o, "data_type").equals(r.str("data_type", "1"))) {
					items.add(o);
				}
			}
			JsonObject reply = Crud.list(r, items);
			reply.addProperty("stock_num", items.size());
			return reply;
		});
		for (String kind : KINDS) {
			String listName = "order".equals(kind) ? "ordercfy" : kind;
			s.route("/reportups/" + kind + "add", r -> Crud.dataReply(save(r, kind, null)));
			s.route("/reportedit/" + listName + "edit", r -> Crud.dataReply(save(r, kind, r.str("id"))));
			s.route("/reportedit/" + kind + "edit", r -> Crud.dataReply(save(r, kind, r.str("id"))));
			s.route("/reportdetail/" + ("order".equals(kind) ? "ordercfydet" : kind + "detail"), r -> {
				JsonObject rec = "1".equals(r.str("is_for_last")) ? last(r, coll(kind)) : Crud.detail(r, coll(kind), r.str("id"));
				return detailReply("compete".equals(kind) ? withFields(r, "23", rec) : "order".equals(kind) ? withFields(r, "12", rec) : rec);
			});
			s.route("/reportdel/" + kind + "del", r -> {
				Crud.del(r, coll(kind), r.str("ids", r.str("id")));
				return new JsonObject();
			});
			s.route("/reportlist/" + listName + "list", r -> Crud.list(r, newestFirst(Crud.filter(r, r.store().collection(coll(kind))))));
		}
		s.route("/report/approveorder", ReportApi::approveOrder);
		s.route("/report/approvereturn", r -> approve(r, Crud.detail(r, coll("return"), r.str("id"))));
		s.route("/distribution/deliveryman/deliverymanlist", r -> Crud.list(r, deliverymen(r, null)));
		s.route("/distribution/deliveryman/deliverymanlistsearch", r -> Crud.list(r, deliverymen(r, r.str("word"))));
		s.route("/distribution/deliveryup/deliverygoods", ReportApi::deliver);
		s.route("/distribution/deliveryup/arrivalsureadd", ReportApi::arrivalSure);
		s.route("/distribution/deliverylist/orderdelivelist", ReportApi::awaitingArrival);
		s.route("/order/report/undeliveredinfo", ReportApi::undelivered);
		s.route("/order/distribution/addapply", r -> {
			JsonObject o = order(r);
			JsonObject apply = Crud.record(r);
			apply.addProperty("status", "1");
			o.add("apply", apply);
			return Crud.dataReply(o);
		});
		s.route("/payment/record/add", ReportApi::pay);
		s.route("/payment/record/list", r -> Crud.list(r, newestFirst(Crud.filter(r, r.store().collection("payment_records")))));
		// photo reports (fun 18) and new photo records (fun 114)
		s.route("/photo/typelist", r -> Crud.list(r, r.store().collection("photo_types")));
		s.route("/photo/add", r -> Crud.dataReply(save(r, "photo", null)));
		s.route("/photo/edit", r -> Crud.dataReply(save(r, "photo", r.str("id"))));
		s.route("/photo/list", r -> Crud.list(r, newestFirst(Crud.filter(r, r.store().collection("report_photo")))));
		s.route("/photo/detail", r -> Crud.dataReply(Crud.detail(r, "report_photo", r.str("id"))));
		s.route("/photo/del", r -> {
			Crud.del(r, "report_photo", r.str("ids", r.str("id")));
			return new JsonObject();
		});
		s.route("/takepictures/record/add", r -> {
			JsonObject rec = save(r, "takepictures", null);
			// the function's fields with the record's values, which its list's rows show
			rec.add("ext_field", ClientApi.fieldValues(r, "114", rec));
			return Crud.dataReply(rec);
		});
		s.route("/takepictures/record/list", r -> Crud.list(r, newestFirst(Crud.filter(r, r.store().collection("report_takepictures")))));
		s.route("/takepictures/record/detail", r -> Crud.dataReply(Crud.detail(r, "report_takepictures", r.str("id"))));
		// promotions (fun 38): list with their summaries, add (with an id: that promotion changed), answered as listed, summary
		s.route("/sales/promotion", ReportApi::promotions);
		s.route("/sales/promotionadd", ReportApi::promotionAdd);
		s.route("/sales/promotionsumma", ReportApi::promotionSummary);
	}

	/** The goods and types under a type (id; the root, pid 0, without one): types first, marked istype 1. */
	static JsonObject goodsLevel(Req r) throws ApiError {
		r.user();
		String pid = r.str("id", "0");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject t : r.store().collection("goods_types")) {
			if (pid.equals(PatrolApi.str(t, "pid"))) {
				JsonObject o = t.deepCopy();
				o.addProperty("istype", "1");
				items.add(o);
			}
		}
		for (JsonObject g : r.store().collection("goods")) {
			if (pid.equals(PatrolApi.str(g, "pid"))) {
				items.add(priced(r, g));
			}
		}
		return Crud.list(r, items);
	}

	/** Goods whose field holds the text (name search) or equals it (barcode), priced for the client (cli_id). */
	static List<JsonObject> goods(Req r, String field, String text) throws ApiError {
		r.user();
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject g : r.store().collection("goods")) {
			String v = PatrolApi.str(g, field);
			if (text != null && !text.isEmpty() && ("barcode".equals(field) ? v.equals(text) : v.contains(text))) {
				out.add(priced(r, g));
			}
		}
		return out;
	}

	/** The goods with the client's price (cli_price) when a client is named. */
	static JsonObject priced(Req r, JsonObject g) throws ApiError {
		JsonObject o = g.deepCopy();
		String cliId = r.str("cli_id");
		if (cliId != null && !cliId.isEmpty()) {
			JsonArray list = prices(r, cliId, g.get("id").getAsString()).getAsJsonArray("list");
			o.addProperty("cli_price", list.get(0).getAsJsonObject().get("price").getAsString());
		}
		return o;
	}

	/** The prices of a goods for a client: its special prices, else its level prices (price_type 2), else the unified price. */
	static JsonObject prices(Req r, String cliId, String goodsId) throws ApiError {
		JsonObject g = Crud.detail(r, "goods", goodsId);
		JsonArray list = new JsonArray();
		for (JsonObject p : r.store().collection("goods_special_prices")) {
			if (goodsId.equals(PatrolApi.str(p, "mer_id")) && PatrolApi.str(p, "cli_id").equals(cliId)) {
				JsonObject o = p.deepCopy();
				o.addProperty("name", "特价");
				o.addProperty("is_use", true);
				list.add(o);
			}
		}
		JsonObject c = r.store().get("clients", cliId);
		if (list.size() == 0 && c != null && "2".equals(PatrolApi.str(g, "price_type"))) {
			for (JsonObject p : r.store().collection("goods_level_prices")) {
				if (goodsId.equals(PatrolApi.str(p, "mer_id")) && PatrolApi.str(p, "cli_level_id").equals(PatrolApi.str(c, "cli_level_id"))) {
					JsonObject o = p.deepCopy();
					o.addProperty("is_use", true);
					list.add(o);
				}
			}
		}
		if (list.size() == 0) {
			JsonObject o = new JsonObject();
			o.addProperty("id", "unify_" + goodsId);
			o.addProperty("name", "统一价");
			o.addProperty("price", PatrolApi.str(g, "price"));
			o.addProperty("is_use", "1");
			list.add(o);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("is_edit", true);
		reply.add("list", list);
		return reply;
	}

	/** A goods's detail as sections of name / value items: name, type, barcode, price. */
	static JsonObject goodsInfo(Req r) throws ApiError {
		JsonObject g = Crud.detail(r, "goods", r.str("id"));
		JsonArray items = new JsonArray();
		item(items, "商品名称", PatrolApi.str(g, "name"));
		JsonObject type = r.store().get("goods_types", PatrolApi.str(g, "pid"));
		if (type != null) {
			item(items, "商品分类", PatrolApi.str(type, "name"));
		}
		item(items, "规格", PatrolApi.str(g, "standard"));
		item(items, "条形码", PatrolApi.str(g, "barcode"));
		item(items, "价格", "￥" + PatrolApi.str(g, "price"));
		JsonObject section = new JsonObject();
		section.addProperty("title", "商品信息");
		section.add("items", items);
		List<JsonObject> sections = new ArrayList<JsonObject>();
		sections.add(section);
		JsonObject reply = Crud.list(r, sections);
		reply.add("pics", g.has("pics") ? g.get("pics") : new JsonArray());
		return reply;
	}

	private static void item(JsonArray items, String name, String val) {
		if (val != null && !val.isEmpty()) {
			JsonObject o = new JsonObject();
			o.addProperty("name", name);
			o.addProperty("val", val);
			items.add(o);
		}
	}

	/** The company's settings asked (type, comma separated) as data {type: value}, from the seeded "com_settings" ("0" when unset). */
	static JsonObject comSettings(Req r) throws ApiError {
		r.user();
		JsonObject data = new JsonObject();
		for (String type : r.str("type", "").split(",")) {
			if (!type.isEmpty()) {
				JsonObject set = r.store().get("com_settings", type);
				data.addProperty(type, set == null ? "0" : PatrolApi.str(set, "value"));
			}
		}
		return Crud.dataReply(data);
	}

	/** The clients (name filter) with how many purchase records they have (is_all 1: of every data type). */
	static JsonObject clientStock(Req r) throws ApiError {
		r.user();
		boolean all = "1".equals(r.str("is_all"));
		String name = r.str("name", "");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject c : r.store().collection("clients")) {
			if (!PatrolApi.str(c, "company").contains(name)) {
				continue;
			}
			int n = 0;
			for (JsonObject p : r.store().collection("purchase_records")) {
				if (PatrolApi.str(p, "cli_id").equals(PatrolApi.str(c, "id")) && (all || "1".equals(PatrolApi.str(p, "data_type")))) {
					n++;
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", PatrolApi.str(c, "id"));
			o.addProperty("name", PatrolApi.str(c, "company"));
			o.addProperty("stock_num", n);
			items.add(o);
		}
		return Crud.list(r, items);
	}

	/** The asker's last submitted report of a kind (is_for_last: a new report copies it). */
	static JsonObject last(Req r, String name) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		List<JsonObject> all = r.store().collection(name);
		for (int i = all.size() - 1; i >= 0; i--) {
			if (uid.equals(PatrolApi.str(all.get(i), "uid"))) {
				JsonObject o = all.get(i).deepCopy();
				if (!o.has("ext_field")) {
					// its custom fields' values: none were sent
					o.add("ext_field", new JsonArray());
				}
				return o;
			}
		}
		throw new ApiError(40401, "记录不存在或已被删除");
	}

	static List<JsonObject> newestFirst(List<JsonObject> items) {
		List<JsonObject> out = new ArrayList<JsonObject>(items);
		// of those sent in the same second, the later sent first
		Collections.reverse(out);
		out.sort((a, b) -> Long.compare(ClientApi.num(b, "time", 0), ClientApi.num(a, "time", 0)));
		return out;
	}

	/**
	 * Adds (id null) or edits a report of the kind. The client (cli_id) gives cli_name; each goods row of "data"
	 * gets its goods name, and the report total_num (rows) and total_price (sum of price * num). An order needs a
	 * client and goods, and starts awaiting approval (status 2, as the app's approvals read it) with an
	 * order code.
	 */
	static JsonObject save(Req r, String kind, String id) throws ApiError {
		String name = coll(kind);
		JsonObject rec = Crud.record(r);
		String cliId = r.str("cli_id");
		JsonObject c = cliId == null ? null : r.store().get("clients", cliId);
		if (c != null) {
			rec.addProperty("cli_name", PatrolApi.str(c, "company"));
			if (!rec.has("name")) {
				// the app reads a report's client under "name"
				rec.addProperty("name", PatrolApi.str(c, "company"));
			}
		}
		if ("order".equals(kind) && id == null && c == null) {
			throw new ApiError(70001, "请选择客户");
		}
		if ("order".equals(kind)) {
			// the detail shows the consignee (consignee, consignee_address, consignee_phone) when is_receive
			rec.addProperty("is_receive", r.str("consignee") != null);
		}
		String data = r.str("data");
		if (data != null && data.trim().startsWith("[")) {
			JsonArray rows = JsonParser.parseString(data).getAsJsonArray();
			BigDecimal total = BigDecimal.ZERO;
			for (JsonElement e : rows) {
				JsonObject row = e.getAsJsonObject();
				JsonObject g = r.store().get("goods", PatrolApi.str(row, row.has("mer_id") ? "mer_id" : "id"));
				if (g != null && !row.has("name")) {
					row.addProperty("name", PatrolApi.str(g, "name"));
				}
				if (g != null && !row.has("merchandise")) {
					// the app reads a row's goods under "merchandise"
					row.addProperty("merchandise", PatrolApi.str(g, "name"));
				}
				total = total.add(decimal(PatrolApi.str(row, "price")).multiply(decimal(row.has("num") ? PatrolApi.str(row, "num") : "1")));
			}
			if ("order".equals(kind) && rows.size() == 0) {
				throw new ApiError(70002, "请选择商品");
			}
			rec.add("data", rows);
			rec.addProperty("total_num", String.valueOf(rows.size()));
			rec.addProperty("total_price", total.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
		}
		if (id != null) {
			return Crud.edit(r, name, id, rec);
		}
		rec.addProperty("time", System.currentTimeMillis() / 1000);
		rec.addProperty("create_time", System.currentTimeMillis() / 1000);
		if ("order".equals(kind)) {
			rec.addProperty("status", "2");
			rec.addProperty("delivery_status", "0");
			rec.addProperty("pay_money", "0");
			rec.addProperty("order_code", "DD" + r.store().newId());
			if (r.str("approve_id") != null) {
				// the approver the order is sent to, by name too
				rec.addProperty("approval_id", r.str("approve_id"));
				JsonObject approver = r.store().get("users", r.str("approve_id"));
				rec.addProperty("approval_name", approver == null ? "" : PatrolApi.str(approver, "name"));
			}
		} else if ("return".equals(kind) && r.str("approve_id") != null) {
			// a returns report sent to an approver awaits the approval (status 2)
			rec.addProperty("status", "2");
			rec.addProperty("approval_id", r.str("approve_id"));
		}
		JsonObject saved = Crud.add(r, name, rec);
		JsonObject u = r.user();
		saved.addProperty("uname", PatrolApi.str(u, "name"));
		saved.addProperty("avatar", PatrolApi.str(u, "avatar"));
		return saved;
	}

	/** The collection of a report kind: orders are the "orders" the client analysis reads, others "report_<kind>". */
	/**
	 * A report's detail: its fields at the top level (where the app's detail runner reads them), and
	 * under "data" too unless the report has goods rows of its own there.
	 */
	static JsonObject detailReply(JsonObject rec) {
		return rec.has("data") ? rec.deepCopy() : Crud.dataReply(rec);
	}

	/**
	 * A copy of the report with its function's fields and their values (ext_field), and the columns
	 * of each table field (<name>_columns), with which its detail shows them.
	 */
	static JsonObject withFields(Req r, String funId, JsonObject rec) {
		JsonObject o = rec.deepCopy();
		o.add("ext_field", ClientApi.fieldValues(r, funId, o));
		for (JsonElement e : o.getAsJsonArray("ext_field")) {
			if ("table".equals(PatrolApi.str(e.getAsJsonObject(), "type"))) {
				o.add(PatrolApi.str(e.getAsJsonObject(), "name") + "_columns", e.getAsJsonObject().get("columns"));
			}
		}
		return o;
	}

	static String coll(String kind) {
		return "order".equals(kind) ? "orders" : "report_" + kind;
	}

	static BigDecimal decimal(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}

	static JsonObject order(Req r) throws ApiError {
		return Crud.detail(r, "orders", r.str("id", r.str("order_id")));
	}

	/**
	 * Approves (type 1, the default: status 1) or refuses (another type: status 3) an order awaiting
	 * approval (status 2), with the remark (approve_remark).
	 */
	static JsonObject approveOrder(Req r) throws ApiError {
		JsonObject o = order(r);
		approve(r, o);
		if ("1".equals(PatrolApi.str(o, "status"))) {
			// a passed order awaits its delivery (delivery status 2) and takes payments
			o.addProperty("delivery_status", "2");
			o.addProperty("is_deliver_goods", true);
			o.addProperty("is_show_payment", true);
		}
		return Crud.dataReply(o);
	}

	/** Approves or refuses a report awaiting approval (an order, a returns report) as approveOrder does. */
	static JsonObject approve(Req r, JsonObject o) throws ApiError {
		if (!"2".equals(PatrolApi.str(o, "status"))) {
			throw new ApiError(70003, "该订单已审批");
		}
		String type = r.str("type", "1");
		o.addProperty("status", "1".equals(type) ? "1" : "3");
		o.addProperty("approve_remark", r.str("approve_remark", r.str("remark", "")));
		o.addProperty("approve_uid", r.user().get("uid").getAsString());
		return Crud.dataReply(o);
	}

	/** The delivery men: the company's active users (name containing word, when given), their department as area. */
	static List<JsonObject> deliverymen(Req r, String word) throws ApiError {
		r.user();
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject u : r.store().collection("users")) {
			if ("1".equals(PatrolApi.str(u, "status")) && (word == null || PatrolApi.str(u, "name").contains(word))) {
				JsonObject o = new JsonObject();
				o.addProperty("uid", PatrolApi.str(u, "uid"));
				o.addProperty("name", PatrolApi.str(u, "name"));
				JsonObject d = r.store().get("departments", PatrolApi.str(u, "dept_id"));
				o.addProperty("area", d == null ? "" : PatrolApi.str(d, "name"));
				out.add(o);
			}
		}
		return out;
	}

	/** Ships an approved order (delivery status 3), with its delivery man (delivery_id, else the user). */
	static JsonObject deliver(Req r) throws ApiError {
		JsonObject o = order(r);
		if (!"1".equals(PatrolApi.str(o, "status"))) {
			throw new ApiError(70004, "订单未审批通过");
		}
		JsonObject u = r.store().find("users", "uid", r.str("delivery_id", r.user().get("uid").getAsString()));
		o.addProperty("delivery_status", "3");
		o.addProperty("is_deliver_goods", false);
		o.addProperty("delivery_id", PatrolApi.str(u, "uid"));
		o.addProperty("delivery_name", PatrolApi.str(u, "name"));
		o.addProperty("delivery_time", System.currentTimeMillis() / 1000);
		return Crud.dataReply(o);
	}

	/** The shipped orders awaiting arrival (of the client cli_id when named), newest first, as deliveries. */
	static JsonObject awaitingArrival(Req r) throws ApiError {
		r.user();
		String cliId = r.str("cli_id");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject o : newestFirst(r.store().collection("orders"))) {
			if (!"3".equals(PatrolApi.str(o, "delivery_status")) || (cliId != null && !cliId.isEmpty() && !cliId.equals(PatrolApi.str(o, "cli_id")))) {
				continue;
			}
			JsonObject w = new JsonObject();
			w.addProperty("id", PatrolApi.str(o, "id"));
			w.addProperty("code", o.has("number") ? PatrolApi.str(o, "number") : PatrolApi.str(o, "id"));
			w.addProperty("total_num", PatrolApi.str(o, "total_num"));
			w.addProperty("delive_id", PatrolApi.str(o, "delivery_id"));
			w.addProperty("delive_name", PatrolApi.str(o, "delivery_name"));
			w.addProperty("cli_id", PatrolApi.str(o, "cli_id"));
			w.addProperty("cli_name", PatrolApi.str(o, "cli_name"));
			items.add(w);
		}
		return Crud.list(r, items);
	}

	/**
	 * The client's (cli_id) approved orders whose goods have not all arrived (the arrival report's orders):
	 * "order_info", each with its taker (user_name) and its goods rows still to arrive (goods_info: mer_id, mer_name,
	 * the goods' standard_name, amount, price and the delivered_num the arrival reports posted for it, the order's id
	 * and code).
	 */
	static JsonObject undelivered(Req r) throws ApiError {
		r.user();
		String cliId = r.str("cli_id", "");
		JsonArray orders = new JsonArray();
		for (JsonObject o : newestFirst(r.store().collection("orders"))) {
			if (!cliId.equals(PatrolApi.str(o, "cli_id")) || !"1".equals(PatrolApi.str(o, "status")) || !o.has("data")) {
				continue;
			}
			JsonArray goods = new JsonArray();
			for (JsonElement e : o.getAsJsonArray("data")) {
				JsonObject row = e.getAsJsonObject();
				String merId = PatrolApi.str(row, row.has("mer_id") ? "mer_id" : "id");
				BigDecimal amount = decimal(row.has("amount") ? PatrolApi.str(row, "amount") : row.has("num") ? PatrolApi.str(row, "num") : "1");
				int delivered = arrived(r, PatrolApi.str(o, "id"), PatrolApi.str(o, "order_code"), merId);
				if (delivered >= amount.intValue()) {
					continue;
				}
				JsonObject g = new JsonObject();
				g.addProperty("id", PatrolApi.str(o, "id") + "_" + merId);
				g.addProperty("order_id", PatrolApi.str(o, "id"));
				g.addProperty("order_code", PatrolApi.str(o, "order_code"));
				g.addProperty("mer_id", merId);
				g.addProperty("mer_name", PatrolApi.str(row, "name"));
				JsonObject merchandise = r.store().get("goods", merId);
				g.addProperty("standard_name", merchandise == null ? "" : PatrolApi.str(merchandise, "standard"));
				g.addProperty("price", PatrolApi.str(row, "price"));
				g.addProperty("amount", amount.toPlainString());
				g.addProperty("delivered_num", delivered);
				goods.add(g);
			}
			if (goods.size() == 0) {
				continue;
			}
			JsonObject a = new JsonObject();
			for (String k : new String[] {"id", "order_code", "cli_id", "total_price", "total_num", "time", "user_name"}) {
				a.addProperty(k, PatrolApi.str(o, k));
			}
			a.add("goods_info", goods);
			orders.add(a);
		}
		JsonObject reply = new JsonObject();
		reply.add("order_info", orders);
		return reply;
	}

	/** The count of an order's (id, code) goods that the arrival reports posted so far. */
	static int arrived(Req r, String orderId, String code, String merId) {
		int n = 0;
		for (JsonObject a : r.store().collection("report_arrival")) {
			if (!a.has("data") || !a.get("data").isJsonArray()) {
				continue;
			}
			for (JsonElement e : a.getAsJsonArray("data")) {
				JsonObject row = e.getAsJsonObject();
				// the app sends the goods row's order_code as its order_id
				String of = PatrolApi.str(row, "order_id");
				if ((orderId.equals(of) || code.equals(of)) && merId.equals(PatrolApi.str(row, "mer_id"))) {
					n += decimal(PatrolApi.str(row, "arrival_number")).intValue();
				}
			}
		}
		return n;
	}

	/** Confirms the arrival of a shipped order (delivery status 1). */
	static JsonObject arrivalSure(Req r) throws ApiError {
		JsonObject o = order(r);
		if (!"3".equals(PatrolApi.str(o, "delivery_status"))) {
			throw new ApiError(70005, "订单未发货");
		}
		o.addProperty("delivery_status", "1");
		o.addProperty("arrival_time", System.currentTimeMillis() / 1000);
		return Crud.dataReply(o);
	}

	/** A payment (money) of a client (cli_id, its name kept), for an order (order_id) when named: the order's pay_money grows. */
	static JsonObject pay(Req r) throws ApiError {
		BigDecimal money = decimal(r.str("money", r.str("pay_money", "0")));
		if (money.signum() <= 0) {
			throw new ApiError(70006, "请填写回款金额");
		}
		String orderId = r.str("order_id");
		if (orderId != null && !orderId.isEmpty()) {
			JsonObject o = Crud.detail(r, "orders", orderId);
			BigDecimal paid = decimal(PatrolApi.str(o, "pay_money")).add(money);
			o.addProperty("pay_money", paid.toPlainString());
			o.addProperty("pay_status", paid.compareTo(decimal(PatrolApi.str(o, "total_price"))) >= 0 ? "2" : "1");
			o.addProperty("is_show_payment", paid.compareTo(decimal(PatrolApi.str(o, "total_price"))) < 0);
		}
		JsonObject rec = Crud.record(r);
		rec.addProperty("time", System.currentTimeMillis() / 1000);
		JsonObject c = r.store().get("clients", r.str("cli_id", ""));
		if (c != null) {
			rec.addProperty("cli_name", PatrolApi.str(c, "company"));
		}
		rec.addProperty("uname", PatrolApi.str(r.user(), "name"));
		return Crud.dataReply(Crud.add(r, "payment_records", rec));
	}

	/** The promotions, newest first, each as listed (listed). */
	static JsonObject promotions(Req r) throws ApiError {
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject p : newestFirst(Crud.filter(r, r.store().collection("promotions")))) {
			items.add(listed(r, p));
		}
		return Crud.list(r, items);
	}

	/**
	 * A new promotion, named by its maker (uname) and its person in charge (charge_uname, of charge_uid), or with
	 * an id that promotion changed; answered as listed.
	 */
	static JsonObject promotionAdd(Req r) throws ApiError {
		JsonObject rec = Crud.record(r);
		if (r.str("id") != null) {
			return Crud.dataReply(listed(r, Crud.edit(r, "promotions", r.str("id"), rec)));
		}
		JsonObject charge = r.store().find("users", "uid", r.str("charge_uid"));
		rec.addProperty("uname", PatrolApi.str(r.user(), "name"));
		rec.addProperty("charge_uname", charge == null ? "" : PatrolApi.str(charge, "name"));
		return Crud.dataReply(listed(r, Crud.add(r, "promotions", rec)));
	}

	/**
	 * A promotion as listed: status by its days (1 not started, 2 in progress, 3 ended), editable by its maker,
	 * with its summary's fields (has_fill when there is one) in the same item.
	 */
	static JsonObject listed(Req r, JsonObject p) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		long now = System.currentTimeMillis() / 1000;
		JsonObject o = p.deepCopy();
		long start = ClientApi.num(p, "start_time", 0);
		long end = ClientApi.num(p, "end_time", 0);
		o.addProperty("status", now < start ? 1 : now <= end ? 2 : 3);
		o.addProperty("promotion_edit", uid.equals(PatrolApi.str(p, "uid")));
		JsonObject sum = r.store().find("promotion_summaries", "promotion_id", PatrolApi.str(p, "id"));
		o.addProperty("has_fill", sum != null);
		if (sum != null) {
			for (String k : new String[] {"sale_info", "largess_info", "summary", "sale_price", "promotion_price", "summary_pics"}) {
				if (sum.has(k)) {
					o.add(k, sum.get(k));
				}
			}
			o.addProperty("summary_edit", uid.equals(PatrolApi.str(p, "charge_uid")));
		}
		return o;
	}

	/** The summary of a promotion (id or promotion_id), kept once per promotion: a second one replaces it; answered under the promotion's id. */
	static JsonObject promotionSummary(Req r) throws ApiError {
		String pid = r.str("promotion_id", r.str("id"));
		Crud.detail(r, "promotions", pid);
		JsonObject rec = Crud.record(r);
		rec.remove("id");
		rec.addProperty("promotion_id", pid);
		JsonObject old = r.store().find("promotion_summaries", "promotion_id", pid);
		JsonObject saved = old == null ? Crud.add(r, "promotion_summaries", rec) : Crud.edit(r, "promotion_summaries", old.get("id").getAsString(), rec);
		// answered as the promotion's summary: under the promotion's id, submitted
		JsonObject reply = saved.deepCopy();
		reply.addProperty("id", pid);
		reply.addProperty("has_fill", true);
		return Crud.dataReply(reply);
	}
}
