// Stand-in for the app's back end: the location endpoints - work-time location
// upload, the answer to a colleague's locate request and its correction, reverse geocoding and the anti-cheat check.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

class LocateApi {

	/** A seeded client nearer than this (an address at the point) names the point. */
	static final double GEOCODE_RADIUS_M = 100;

	/** Else the seeded district (geo_districts) whose centre is nearest, within this. */
	static final double DISTRICT_RADIUS_M = 30000;

	static void register(StubServer s) {
		// kept as the user's track points
		s.route("/locus/timeupload", r -> {
			JsonObject fix = Crud.add(r, "locus_points", Crud.record(r));
			TrackApi.fenceCheck(r, fix);
			return Crud.dataReply(fix);
		});
		// the answer to a locate request: "uid" is the colleague who asked
		s.route("/locus/online", r -> {
			JsonObject rec = Crud.record(r);
			rec.add("to_uid", rec.remove("uid"));
			return Crud.dataReply(Crud.add(r, "locus_online", rec));
		});
		s.route("/loc/locus/onlinefix", LocateApi::onlineFix);
		s.route("/api/location/locateByLatitudeAndLongitude", LocateApi::regeo);
		s.route("/api/anticheat/performAntiCheatCheck", LocateApi::antiCheat);
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	/**
	 * Names the point: the address of a seeded client at it (its parts read from the address text), else
	 * the seeded district it lies in.
	 */
	static JsonObject regeo(Req r) throws ApiError {
		double lat = r.dbl("latitude", 0), lng = r.dbl("longitude", 0);
		JsonObject best = null;
		double bestDist = GEOCODE_RADIUS_M;
		for (JsonObject c : r.store().collection("clients")) {
			if (!c.has("lat") || !c.has("lng") || !c.has("location")) {
				continue;
			}
			double d = distance(lat, lng, c.get("lat").getAsDouble(), c.get("lng").getAsDouble());
			if (d < bestDist) {
				bestDist = d;
				best = c;
			}
		}
		JsonObject data = new JsonObject();
		if (best == null) {
			// the district the point lies in: the nearest seeded district centre
			double near = DISTRICT_RADIUS_M;
			for (JsonElement e : r.store().seed.getAsJsonArray("geo_districts")) {
				JsonObject d = e.getAsJsonObject();
				double dist = distance(lat, lng, d.get("lat").getAsDouble(), d.get("lng").getAsDouble());
				if (dist < near) {
					near = dist;
					best = d;
				}
			}
			if (best == null) {
				throw new ApiError(40001, "无法获取该位置的地址");
			}
			String city = best.get("city").getAsString();
			String province = best.get("province").getAsString();
			data.addProperty("address", (province.equals(city) ? "" : province) + city + best.get("district").getAsString());
			data.addProperty("province", province);
			data.addProperty("city", city);
			data.addProperty("district", best.get("district").getAsString());
			data.addProperty("street", "");
			data.addProperty("streetNumber", "");
			JsonObject reply = new JsonObject();
			reply.add("data", data);
			return reply;
		}
		String address = best.get("location").getAsString();
		data.addProperty("address", address);
		Matcher m = Pattern.compile("^(.+?(?:省|自治区))?(.+?市)?(.+?[区县])?(.+?(?:路|街|道|巷))?(.*)$").matcher(address);
		if (m.matches()) {
			String city = m.group(2) == null ? "" : m.group(2);
			data.addProperty("province", m.group(1) == null ? city : m.group(1));
			data.addProperty("city", city);
			data.addProperty("district", m.group(3) == null ? "" : m.group(3));
			data.addProperty("street", m.group(4) == null ? "" : m.group(4));
			data.addProperty("streetNumber", m.group(5) == null ? "" : m.group(5));
		}
		JsonObject reply = new JsonObject();
		reply.add("data", data);
		return reply;
	}

	/** The asker's copy of a colleague's fix, as the server keeps it (no correction is known here). */
	static JsonObject onlineFix(Req r) throws ApiError {
		r.user();
		JsonObject loc = JsonParser.parseString(r.str("location_data", "{}")).getAsJsonObject();
		JsonObject data = new JsonObject();
		data.add("location_data", loc);
		return StartApi.both(data);
	}

	/**
	 * Kept; judged CHEATING when a mock-location app is installed or a provider gives a fix at least
	 * 50% likely mock (gpsPoints[].mock), else NORMAL.
	 */
	static JsonObject antiCheat(Req r) throws ApiError {
		JsonObject rec = Crud.record(r);
		boolean cheat = !isEmpty(rec.get("mockLocationApps"));
		JsonElement points = rec.get("gpsPoints");
		if (points != null && points.isJsonPrimitive()) {
			points = JsonParser.parseString(points.getAsString());
		}
		if (points != null && points.isJsonArray()) {
			for (JsonElement p : points.getAsJsonArray()) {
				if (p.isJsonObject() && p.getAsJsonObject().has("mock") && p.getAsJsonObject().get("mock").getAsInt() >= 50) {
					cheat = true;
				}
			}
		}
		String status = cheat ? "CHEATING" : "NORMAL";
		rec.addProperty("status", status);
		JsonObject saved = Crud.add(r, "anticheat_checks", rec);
		JsonObject data = new JsonObject();
		data.addProperty("id", saved.get("id").getAsString());
		data.addProperty("status", status);
		return StartApi.both(data);
	}

	static boolean isEmpty(JsonElement e) {
		if (e == null || e.isJsonNull()) {
			return true;
		}
		if (e.isJsonArray()) {
			return e.getAsJsonArray().size() == 0;
		}
		String s = e.getAsString().trim();
		return s.isEmpty() || "[]".equals(s) || "null".equals(s);
	}
}
