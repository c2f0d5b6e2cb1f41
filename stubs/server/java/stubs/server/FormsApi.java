// Stand-in for the app's back end: the form engine's endpoints (file upload, OSS upload space, draft location,
// photo settings and watermark settings); what is posted is kept in the Store.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

class FormsApi {

	static void register(StubServer s) {
		// PostFileToJavaRunner: multipart "file" and "fileUsageScenario"; the reply's "data" describes the kept file
		s.route("/api/files/upload", r -> {
			r.user();
			Map.Entry<String, byte[]> part = r.files.isEmpty() ? null : r.files.entrySet().iterator().next();
			if (part == null) {
				throw new StubServer.ApiError(400, "没有文件");
			}
			String fileName = r.str(part.getKey(), "file");
			String id = UUID.randomUUID().toString().replace("-", "");
			s.store().files.put(id, part.getValue());
			JsonObject data = new JsonObject();
			data.addProperty("fileId", id);
			data.addProperty("fileName", fileName);
			data.addProperty("fileSize", part.getValue().length);
			data.addProperty("fileUsageScenario", r.str("fileUsageScenario", ""));
			data.addProperty("fileUrl", r.base + "/files/" + id + "/" + fileName);
			// the names the H5 file picker (BaseCommonCustomJSFunPlugin) reads
			data.addProperty("url", r.base + "/files/" + id + "/" + fileName);
			data.addProperty("objectName", id + "/" + fileName);
			data.addProperty("originalFilename", fileName);
			data.addProperty("byteSize", part.getValue().length);
			JsonObject reply = new JsonObject();
			reply.add("data", data);
			return reply;
		});
		// PostAttachmentToOssRunner: the object name under which the file goes to the OSS bucket
		s.route("/api/fileSpace/allocateUploadSpace", r -> {
			JsonObject u = r.user();
			String fileName = r.str("fileName", "file");
			JsonObject data = new JsonObject();
			data.addProperty("targetObjectName", "att/" + u.get("uid").getAsString() + "/"
					+ UUID.randomUUID().toString().replace("-", "") + "/" + fileName);
			data.addProperty("fileSize", r.lng("fileSize", 0));
			data.addProperty("contentType", r.str("contentType", "application/octet-stream"));
			JsonObject reply = new JsonObject();
			reply.add("data", data);
			return reply;
		});
		// DraftFillActivityPlugin: the location where a draft was saved (biz_type, time, the location values)
		s.route("/visit/draft", r -> Crud.dataReply(Crud.add(r, "draft_locations", Crud.record(r))));
		// the company's photo settings of a function (PhotoFieldsItem's watermark settings, NewPhotoFillActivity):
		// watermark on ("is_open"), the camera rather than the album ("is_open_scene"), drafts ("is_use_draft"),
		// from the store's photo_sets record of the "fun_id" asked
		s.route("/hold/photo/photoSet", r -> {
			r.user();
			String funId = r.str("fun_id", "");
			JsonObject reply = new JsonObject();
			for (JsonObject o : s.store().collection("photo_sets")) {
				if (o.has("fun_id") && funId.equals(o.get("fun_id").getAsString())) {
					for (String k : new String[] {"is_open", "is_open_scene", "is_use_draft"}) {
						reply.add(k, o.get(k));
					}
				}
			}
			return reply;
		});
		// NewPhotoFillActivity: the watermark lines ("list") and whether photos are kept ("is_open_save"),
		// from the store's watermark_set records (field_name, field_name_cn, field_name_value, is_open_save)
		s.route("/takepictures/watermark/getSet", r -> {
			r.user();
			List<JsonObject> set = s.store().collection("watermark_set");
			JsonArray list = new JsonArray();
			String openSave = "0";
			for (JsonObject o : set) {
				if (o.has("is_open_save")) {
					openSave = o.get("is_open_save").getAsString();
				}
				if (o.has("field_name")) {
					list.add(o.deepCopy());
				}
			}
			JsonObject reply = new JsonObject();
			reply.addProperty("is_open_save", openSave);
			reply.add("list", list);
			return reply;
		});
	}
}
