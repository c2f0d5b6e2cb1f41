package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.EventCode;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.JsonParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Reads the reports kept offline for a function as the function's items (their values built as
 * the item class), and deletes them. A function registers its own provider when its kept values
 * are not one item each (orders).
 */
public class OfflineUploadDataProvider {

	/**
	 * Every kept report of the function as an item; outDatas (when given) gets the kept data by id.
	 */
	public <T> List<T> onReadAll(String funId, Class<T> cls,
			HashMap<String, String> rp, HashMap<String, OfflineUploadData> outDatas) {
		HashMap<String, OfflineUploadData> datas = OfflineManager.getInstance().readOfflineUploadDatas(funId);
		List<T> list = new ArrayList<T>();
		for (OfflineUploadData data : datas.values()) {
			T item = toItem(data, cls);
			if (item != null) {
				list.add(item);
				if (outDatas != null) {
					outDatas.put(data.getId(), data);
				}
			}
		}
		return list;
	}

	public <T> T onRead(String funId, Class<T> cls, String id, Object group) {
		OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(funId, id);
		return data == null ? null : toItem(data, cls);
	}

	public void onDelete(String tableName, String funId, String id, Object tag) {
		XDB.getInstance().delete(tableName, id, true);
		AndroidEventManager.getInstance().runEvent(EventCode.Notify_OfflineUploadDataUpdated, id);
	}

	public static <T> T toItem(OfflineUploadData data, Class<T> cls) {
		return JsonParseUtils.buildObject(cls, new JSONObject(data.mHttpValues));
	}
}
