/*
 * Loads a downloaded store-plan file into the local database and answers reads of it. Handling
 * first wipes all stored plans and the uploaded-record marks. It then saves each entry of the JSON
 * "list" array as an OfflineStorePlan keyed by its "date", with records parsed from its "data"
 * array. Reads return the records of the plan whose date equals the request's "id", or null.
 */
package com.garbenor.waiqing.ui.offline;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.shopinspection.Record;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineStorePlanDownloadFileHandler extends OfflineManager.DownloadFileHanlder{

	@Override
	public boolean onHandleDownloadFile(String path,Class<?> clazz) throws Exception{
		deleteAll(clazz);
		String json = FileHelper.readFileToString(path);
		JSONObject jo = new JSONObject(json);
		// A file without "list" still reports true, after the store has already been emptied by
		// deleteAll.
		if(jo.has("list")){
			JSONArray ja = jo.getJSONArray("list");
			int length = ja.length();
			for(int i = 0;i < length;i++){
				JSONObject joItem = ja.getJSONObject(i);
				String date = joItem.getString("date");
				List<Record> records = JsonParseUtils.parseArrays(joItem, "data", Record.class);
				XDB.getInstance().updateOrInsert(new OfflineStorePlan(date, records), true);
			}	
			return true;
		}
		return true;
	}

	@Override
	public <T> void deleteAll(Class<T> cls) {
		// The class argument is ignored; the plan table and the uploaded-record marks are always
		// cleared together.
		XDB.getInstance().deleteAll(OfflineStorePlan.class, true);
		OfflineManager.getInstance().clearRecordUploaded();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> readDatas(Class<T> cls, RequestParams rp){
		String id = rp.getUrlParams("id");
		OfflineStorePlan sp = XDB.getInstance().readById(id, OfflineStorePlan.class, true);
		// The record list is handed out directly, cast to the caller's element type.
		return sp != null ? (List<T>)sp.mRecords : null;
	}
}
