// Stand-in for the app's back end: the face checks. The matching and liveness check are the
// server's: a posted picture (its url, one of the store's files) is "living" when it is a picture the store
// holds, and matches when it shows the same as the one the user enrolled (decoded pixels, within a tolerance) (collection "faces": uid,
// pic_url, status 0 awaiting approval / 1 approved). Enrolment, approval and deletion are logged in
// "face_ops" (the change log); the library and the pending reviews are listed from the active users. The
// random spot checks ("spot_checks", scheduled by the back office: FaceApi.spotCheck) are listed while
// unfinished and take the status the app reports.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer.ApiError;
import stubs.server.StubServer.Req;

public class FaceApi {

	static void register(StubServer s) {
		s.route("/facerecognition/face/detectliving", r -> {
			r.user();
			return isPass(picture(r, r.str("url", "")) != null);
		});
		s.route("/facerecognition/face/enter", FaceApi::enter);
		s.route("/facerecognition/face/comparefaceadvance", r -> {
			JsonObject face = r.store().find("faces", "uid", r.user().get("uid").getAsString());
			byte[] posted = picture(r, r.str("url", ""));
			byte[] enrolled = face == null ? null : picture(r, face.get("pic_url").getAsString());
			return isPass(posted != null && enrolled != null && samePicture(posted, enrolled));
		});
		s.route("/facerecognition/face/detail", FaceApi::detail);
		s.route("/facerecognition/manage/index", FaceApi::manageIndex);
		s.route("/facerecognition/manage/delete", r -> {
			// the app names the user by "id" (the detail's user_info.id)
			String uid = r.str("id", r.str("uid", ""));
			JsonObject face = r.store().find("faces", "uid", uid);
			if (face != null) {
				r.store().remove("faces", face.get("id").getAsString());
				log(r, uid, "删除人脸");
			}
			return new JsonObject();
		});
		s.route("/facerecognition/approve/approve", r -> {
			JsonObject face = r.store().find("faces", "uid", r.str("uid", ""));
			if (face == null) {
				throw new ApiError(10001, "该员工未录入人脸");
			}
			face.addProperty("status", r.num("status", 1));
			log(r, r.str("uid", ""), r.num("status", 1) == 1 ? "审核通过" : "审核不通过");
			return new JsonObject();
		});
		s.route("/api/randomSpotCheckTask/getUnfinishedTasks", r -> {
			String uid = r.user().get("uid").getAsString();
			JsonArray data = new JsonArray();
			for (JsonObject t : r.store().collection("spot_checks")) {
				String status = t.get("taskStatus").getAsString();
				if (uid.equals(t.get("uid").getAsString()) && ("NOT_STARTED".equals(status) || "IN_PROCESS".equals(status))) {
					JsonObject o = new JsonObject();
					o.add("id", t.get("id"));
					o.add("expectedCheckStartTime", t.get("expectedCheckStartTime"));
					o.add("expectedCheckEndTime", t.get("expectedCheckEndTime"));
					o.add("taskStatus", t.get("taskStatus"));
					data.add(o);
				}
			}
			JsonObject reply = new JsonObject();
			reply.add("data", data);
			return reply;
		});
		s.route("/api/randomSpotCheckTask/completeTask", r -> {
			JsonObject t = r.store().get("spot_checks", r.str("taskId", ""));
			if (t == null || !t.get("uid").getAsString().equals(r.user().get("uid").getAsString())) {
				throw new ApiError(10001, "抽检任务不存在");
			}
			t.addProperty("taskStatus", r.str("taskStatus", "NOT_STARTED"));
			t.addProperty("actualCompleteTime", r.lng("actualCompleteTime", System.currentTimeMillis() / 1000));
			return new JsonObject();
		});
		s.route("/facerecognition/op/list", r -> {
			r.user();
			List<JsonObject> ops = new ArrayList<JsonObject>(r.store().collection("face_ops"));
			ops.sort((a, b) -> Long.compare(b.get("op_time").getAsLong(), a.get("op_time").getAsLong()));
			return Crud.list(r, ops);
		});
	}

	/**
	 * The back office's random spot check: the user (uid) is to pass a face check between start and end
	 * (seconds); the app lists the unfinished ones (NOT_STARTED, IN_PROCESS) and reports each one's status.
	 */
	public static String spotCheck(String uid, long start, long end) {
		Store store = StubServer.get().store();
		JsonObject t = new JsonObject();
		t.addProperty("uid", uid);
		t.addProperty("expectedCheckStartTime", start);
		t.addProperty("expectedCheckEndTime", end);
		t.addProperty("taskStatus", "NOT_STARTED");
		return store.add("spot_checks", t).get("id").getAsString();
	}

	/** The back office calls the spot check off (CANCELLED). */
	public static void endSpotCheck(String id) {
		Store store = StubServer.get().store();
		synchronized (store) {
			store.get("spot_checks", id).addProperty("taskStatus", "CANCELLED");
		}
	}

	/** The back office's face switch (e.g. "take_pictures_is_use"): on or off, switched on at openTime (seconds). */
	public static void setting(String key, int on, long openTime) {
		Store store = StubServer.get().store();
		synchronized (store) {
			JsonObject set = StartApi.company(store).getAsJsonObject("face_setting");
			set.addProperty(key, on);
			set.addProperty(key.replace("_is_use", "_open_time"), openTime);
		}
	}

	/** The bytes of a picture the store holds, by its url (".../files/<id>/<name>"), or null. */
	static byte[] picture(Req r, String url) {
		int i = url.indexOf("/files/");
		if (i < 0) {
			return null;
		}
		String id = url.substring(i + 7);
		id = id.contains("/") ? id.substring(0, id.indexOf('/')) : id;
		synchronized (r.store()) {
			byte[] data = r.store().files.get(id);
			return data == null || data.length == 0 ? null : data;
		}
	}

	/** The greatest mean difference (0-255) of two pictures' small grey copies that still shows the same picture. */
	static final int SAME_TOLERANCE = 12;

	/**
	 * Whether two pictures show the same: the same bytes, or decoded (whatever their encoding) their 16x16
	 * grey copies differ by at most SAME_TOLERANCE on average.
	 */
	static boolean samePicture(byte[] a, byte[] b) {
		if (Arrays.equals(a, b)) {
			return true;
		}
		int[] ga = grey(a), gb = grey(b);
		if (ga == null || gb == null) {
			return false;
		}
		long diff = 0;
		for (int i = 0; i < ga.length; i++) {
			diff += Math.abs(ga[i] - gb[i]);
		}
		return diff / ga.length <= SAME_TOLERANCE;
	}

	static int[] grey(byte[] data) {
		try {
			java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
			if (img == null) {
				return null;
			}
			java.awt.image.BufferedImage small = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
			java.awt.Graphics2D g = small.createGraphics();
			g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, 16, 16, null);
			g.dispose();
			return small.getRaster().getPixels(0, 0, 16, 16, new int[256]);
		} catch (java.io.IOException e) {
			return null;
		}
	}

	static JsonObject isPass(boolean pass) {
		JsonObject data = new JsonObject();
		data.addProperty("is_pass", pass ? 1 : 0);
		JsonObject reply = new JsonObject();
		reply.add("data", data);
		return reply;
	}

	static void log(Req r, String uid, String what) throws ApiError {
		JsonObject u = r.store().find("users", "uid", uid);
		JsonObject op = new JsonObject();
		op.addProperty("uid", Integer.parseInt(uid));
		op.addProperty("user_name", u == null ? "" : u.get("name").getAsString());
		op.addProperty("avatar", u == null || !u.has("avatar") ? "" : u.get("avatar").getAsString());
		op.addProperty("op_time", System.currentTimeMillis() / 1000);
		op.addProperty("op_str", what + "（" + r.user().get("name").getAsString() + "）");
		r.store().add("face_ops", op);
	}

	/** The user's face (pic_url) is enrolled, or replaced (is_edit 1), and awaits approval. */
	static JsonObject enter(Req r) throws ApiError {
		String uid = r.str("uid", r.user().get("uid").getAsString());
		if (picture(r, r.str("pic_url", "")) == null) {
			throw new ApiError(10001, "请上传人脸照片");
		}
		JsonObject face = r.store().find("faces", "uid", uid);
		if (face == null) {
			face = new JsonObject();
			face.addProperty("uid", uid);
			r.store().add("faces", face);
		}
		face.addProperty("pic_url", r.str("pic_url", ""));
		face.addProperty("status", 0);
		log(r, uid, "1".equals(r.str("is_edit", "0")) ? "重新录入人脸" : "录入人脸");
		return new JsonObject();
	}

	static JsonObject detail(Req r) throws ApiError {
		String uid = r.str("uid", "");
		if (uid.isEmpty()) {
			uid = r.user().get("uid").getAsString();
		}
		JsonObject u = r.store().find("users", "uid", uid);
		if (u == null) {
			throw new ApiError(40401, "员工不存在");
		}
		JsonObject data = new JsonObject();
		JsonObject info = new JsonObject();
		info.addProperty("id", Integer.parseInt(uid));
		for (String key : new String[] { "name", "account", "phone" }) {
			info.add(key, u.get(key));
		}
		JsonObject dept = r.store().get("departments", u.has("dept_id") ? u.get("dept_id").getAsString() : "");
		info.addProperty("dept_name", dept == null ? "" : dept.get("name").getAsString());
		info.addProperty("role_name", u.has("position") ? u.get("position").getAsString() : "");
		data.add("user_info", info);
		JsonObject face = r.store().find("faces", "uid", uid);
		// status 3: none entered (as the judge answers)
		JsonObject fi = new JsonObject();
		fi.addProperty("status", face == null ? 3 : face.get("status").getAsInt());
		fi.addProperty("pic_url", face == null ? "" : face.get("pic_url").getAsString());
		data.add("face_info", fi);
		JsonArray ops = new JsonArray();
		for (JsonObject op : r.store().collection("face_ops")) {
			if (uid.equals(op.get("uid").getAsString())) {
				JsonObject o = new JsonObject();
				o.add("op_time", op.get("op_time"));
				o.add("op_str", op.get("op_str"));
				ops.add(o);
			}
		}
		data.add("face_op_info", ops);
		JsonObject reply = new JsonObject();
		reply.add("data", data);
		return reply;
	}

	/**
	 * page_type 1: the library (every active user, with the enrolled picture when there is one); 2: the
	 * faces awaiting approval. Both carry the counts of users without a face and of faces awaiting approval.
	 */
	static JsonObject manageIndex(Req r) throws ApiError {
		r.user();
		boolean review = "2".equals(r.str("page_type", "1"));
		List<JsonObject> items = new ArrayList<JsonObject>();
		int noEnter = 0;
		int waiting = 0;
		for (JsonObject u : r.store().collection("users")) {
			if (u.has("status") && u.get("status").getAsInt() != 1) {
				continue;
			}
			String uid = u.get("uid").getAsString();
			JsonObject face = r.store().find("faces", "uid", uid);
			if (face == null) {
				noEnter++;
			} else if (face.get("status").getAsInt() == 0) {
				waiting++;
			}
			if (review && (face == null || face.get("status").getAsInt() != 0)) {
				continue;
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", uid);
			o.add("name", u.get("name"));
			o.add("account", u.get("account"));
			o.add("phone", u.get("phone"));
			o.addProperty("pic_url", face == null ? "" : face.get("pic_url").getAsString());
			items.add(o);
		}
		JsonObject reply = Crud.list(r, items);
		JsonObject statistics = new JsonObject();
		statistics.addProperty("no_enter_count", noEnter);
		statistics.addProperty("wait_approve_count", waiting);
		reply.add("statistics", statistics);
		return reply;
	}
}
