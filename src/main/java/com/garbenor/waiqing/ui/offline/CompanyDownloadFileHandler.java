/*
 * Stores downloaded client records in the local database and serves them back when offline.
 * onHandleDownloadFile reads the JSON file's "client_list" array and passes each entry to
 * deleteOrInsert as a CompanyOfflineData row. onHandleEvent returns every stored row's raw JSON
 * under "list". readById turns one stored row back into a Company, which the goods price lookup
 * uses.
 */
package com.garbenor.waiqing.ui.offline;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.utils.WUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyDownloadFileHandler extends OfflineManager.DownloadFileHanlder implements OfflineHttpProvider{
	
	@Override
	public boolean onHandleDownloadFile(String filePath, Class<?> itemClazz) throws Exception {
		String json = FileHelper.readFileToString(filePath);
		JSONObject joRoot = new JSONObject(json);
		JSONArray ja = joRoot.getJSONArray("client_list");
		final int length = ja.length();
		for(int i = 0;i < length;i++){
			JSONObject joItem = ja.getJSONObject(i);
			// Entries flagged for deletion are removed by id; all others are updated or inserted.
			deleteOrInsert(new CompanyOfflineData(joItem), joItem, CompanyOfflineData.class);
		}
		return true;
	}
	
	@Override
	public JSONObject onHandleEvent(String parentFunId, Event event,String url, RequestParams rp) throws Exception {
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		// Each row keeps its JSON as downloaded in mJsonData, so the response rebuilds the records
		// unchanged.
		for(CompanyOfflineData d : XDB.getInstance().readAll(CompanyOfflineData.class, true)){
			ja.put(new JSONObject(d.mJsonData));
		}
		jo.put("list", ja);
		return jo;
	}
	
	/**
	 * Returns null when no row has this id or the stored JSON cannot be built into a Company; the
	 * exception is printed, not thrown.
	 */
	static Company readById(String cli_id){
		Company c = null;
		CompanyOfflineData data = XDB.getInstance().readById(cli_id, CompanyOfflineData.class, true);
		if(data != null){
			try {
				c = JsonParseUtils.buildObject(Company.class, WUtils.safeToJsonObject(data.mJsonData));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return c;
	}
}
