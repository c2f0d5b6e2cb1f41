// Stand-in for the app's back end: the settings area's endpoints. The phone setup assistant: the
// company's policy (/api/phoneHelper/getCompanySetting, from the "phone_helper_settings" record, the app's defaults
// without one), the help documents per phone system (/loc/phoneSet/getAndroidAuthUrl, "phone_set_docs": system_code,
// name_code, doc_url) and each user's latest item status report (/api/phoneHelper/itemStatus/batchReport, kept in
// "phone_helper_reports", one per user). The update check (/update/update) offers the newest stored
// "app_releases" record newer than the app's version (app_version), with its apk; feedback
// (/QuestionFeedback/Sendmsg) is kept in "feedbacks".
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

public class SettingsApi {

	static void register(StubServer s) {
		s.route("/api/phoneHelper/getCompanySetting", SettingsApi::companySetting);
		s.route("/api/phoneHelper/itemStatus/batchReport", SettingsApi::batchReport);
		s.route("/loc/phoneSet/getAndroidAuthUrl", SettingsApi::authUrls);
		s.route("/update/update", SettingsApi::update);
		s.route("/questionfeedback/sendmsg", r -> {
			if (r.str("content", "").trim().isEmpty()) {
				throw new ApiError(10001, "请填写反馈内容");
			}
			return Crud.dataReply(Crud.add(r, "feedbacks", Crud.record(r)));
		});
	}

	/**
	 * The update check: the newest of the stored "app_releases" (ver, title, content, is_must, file: the
	 * id of its apk in the store's files) newer than the version the app reports ("app_version") is
	 * offered, served back under /files/<file>/waiqing.apk; none newer: no update (is_update "0").
	 */
	static JsonObject update(Req r) {
		JsonObject latest = null;
		String appVersion = r.str("app_version", "");
		for (JsonObject o : r.store().collection("app_releases")) {
			String ver = o.get("ver").getAsString();
			if (compareVersions(ver, appVersion) > 0 && (latest == null || compareVersions(ver, latest.get("ver").getAsString()) > 0)) {
				latest = o;
			}
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("is_update", latest == null ? "0" : "1");
		if (latest != null) {
			for (String key : new String[] { "ver", "title", "content", "is_must" }) {
				if (latest.has(key)) {
					reply.add(key, latest.get(key));
				}
			}
			reply.addProperty("url", r.base + "/files/" + latest.get("file").getAsString() + "/waiqing.apk");
		}
		return reply;
	}

	/** Compares two versions number by number ("1.10" after "1.9", "1.0" as "1"). */
	static int compareVersions(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int c = Long.compare(part(pa, i), part(pb, i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static long part(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	/** Publishes a version: its apk kept in the store's files, its record in "app_releases". */
	public static void release(String ver, String content, boolean must, byte[] apk) {
		Store store = StubServer.get().store();
		synchronized (store) {
			String file = store.newId();
			store.files.put(file, apk);
			JsonObject o = new JsonObject();
			o.addProperty("ver", ver);
			o.addProperty("content", content);
			o.addProperty("is_must", must ? "1" : "0");
			o.addProperty("file", file);
			store.add("app_releases", o);
		}
	}

	static JsonObject companySetting(Req r) throws ApiError {
		r.user();
		JsonObject data = new JsonObject();
		data.addProperty("requireManualConfirm", false);
		data.addProperty("repeatRemindEnabled", true);
		data.addProperty("repeatRemindMinutes", 30);
		for (JsonObject o : r.store().collection("phone_helper_settings")) {
			for (String key : new String[] { "requireManualConfirm", "repeatRemindEnabled", "repeatRemindMinutes" }) {
				if (o.has(key)) {
					data.add(key, o.get(key));
				}
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("data", data);
		return reply;
	}

	static JsonObject batchReport(Req r) throws ApiError {
		String uid = r.user().get("uid").getAsString();
		JsonElement items = r.params.get("items");
		if (items == null || !items.isJsonArray()) {
			throw new ApiError(10001, "缺少设置项状态");
		}
		JsonObject report = new JsonObject();
		report.addProperty("uid", uid);
		for (String key : new String[] { "phoneModel", "appVersion", "osType", "osVersion", "overallStatus" }) {
			report.addProperty(key, r.str(key, ""));
		}
		report.addProperty("reportTime", r.lng("reportTime", 0));
		JsonElement groups = r.params.get("groups");
		report.add("groups", groups != null && groups.isJsonObject() ? groups : new JsonObject());
		report.add("items", items);
		JsonObject old = r.store().find("phone_helper_reports", "uid", uid);
		if (old != null) {
			r.store().update("phone_helper_reports", old.get("id").getAsString(), report);
		} else {
			r.store().add("phone_helper_reports", report);
		}
		return new JsonObject();
	}

	/** The latest status report of the user, or null (for tests). */
	public static JsonObject report(String uid) {
		return StubServer.get().store().find("phone_helper_reports", "uid", uid);
	}

	static JsonObject authUrls(Req r) throws ApiError {
		r.user();
		String code = r.str("system_code", "");
		JsonArray list = new JsonArray();
		for (JsonObject o : r.store().collection("phone_set_docs")) {
			if (code.equals(o.get("system_code").getAsString())) {
				JsonObject d = new JsonObject();
				d.add("name_code", o.get("name_code"));
				d.add("doc_url", o.get("doc_url"));
				list.add(d);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("list", list);
		return reply;
	}
}
