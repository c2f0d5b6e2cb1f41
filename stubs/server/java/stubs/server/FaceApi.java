// Stand-in for the app's back end: the face checks (jobs.md 14). The matching and liveness check are the
// server's: a posted picture (its url, one of the store's files) is "living" when it is a picture the store
// holds, and matches when it is the same picture as the one the user enrolled (collection "faces": uid,
// pic_url, status 0 awaiting approval / 1 approved). Enrolment, approval and deletion are logged in
// "face_ops" (the change log); the library and the pending reviews are listed from the active users.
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
			return isPass(posted != null && enrolled != null && Arrays.equals(posted, enrolled));
		});
		s.route("/facerecognition/face/detail", FaceApi::detail);
		s.route("/facerecognition/manage/index", FaceApi::manageIndex);
		s.route("/facerecognition/manage/delete", r -> {
			JsonObject face = r.store().find("faces", "uid", r.str("uid", ""));
			if (face != null) {
				r.store().remove("faces", face.get("id").getAsString());
				log(r, r.str("uid", ""), "删除人脸");
			}
			return new JsonObject();
		});
		s.route("/facerecognition/approve/approve", r -> {
			JsonObject face = r.store().find("faces", "uid", r.str("uid", ""));
			if (face == null) {
				throw new ApiError(10001, "该员工未录入人脸");
			}
			face.addProperty("status", r.num("status", 1));
			log(r, r.str("uid", ""), "审核通过");
			return new JsonObject();
		});
		s.route("/facerecognition/op/list", r -> {
			r.user();
			List<JsonObject> ops = new ArrayList<JsonObject>(r.store().collection("face_ops"));
			ops.sort((a, b) -> Long.compare(b.get("op_time").getAsLong(), a.get("op_time").getAsLong()));
			return Crud.list(r, ops);
		});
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
		if (face != null) {
			JsonObject fi = new JsonObject();
			fi.add("status", face.get("status"));
			fi.add("pic_url", face.get("pic_url"));
			data.add("face_info", fi);
		}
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
