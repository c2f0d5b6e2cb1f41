/*
 * Builds the detail of one store-inspection visit while offline. A pending upload entry for
 * "pat_cli_id" is returned as its stored values. Otherwise, for pat_type "1" or none, the store
 * plan for "day_time" is searched and the matching record is returned as JSON. If nothing matches,
 * the response carries only the id.
 */
package com.garbenor.waiqing.ui.offline;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.waiqing.ui.shopinspection.Record;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

import org.json.JSONObject;

public class StoreGetDetailOfflineHttpProvider implements OfflineHttpProvider{

	@Override
	public JSONObject onHandleEvent(String funId, Event event, String url, RequestParams rp)throws Exception {
		
		JSONObject jo;
		String pat_cli_id = rp.getUrlParams("pat_cli_id");
		OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(funId, pat_cli_id);
		if(data != null){
			jo = new JSONObject(data.mHttpValues);
		}else{
			String pat_type = rp.getUrlParams("pat_type");
			if("1".equals(pat_type) || TextUtils.isEmpty(pat_type)){
				String day_time = rp.getUrlParams("day_time");
				RequestParams params = new RequestParams();
				// The date is passed under "id", the parameter the plan reader looks the stored
				// plan up by.
				params.put("id", day_time);
				List<Record> records = OfflineManager.getInstance().readDatas(Record.class, params);
				if(records != null){
					for(Record r : records){
						if(r.getId().equals(pat_cli_id)){
							jo = WUtils.itemToJsonObject(r);
							// The converted record holds its id under "mId"; copying it to "id"
							// gives the response the key the other branches use.
							jo.put("id", jo.getString("mId"));
							return jo;
						}
					}
				}
			}
			// Fallback when no entry or plan record matches, or pat_type is something other than
			// "1".
			jo = new JSONObject();
			jo.put("id", pat_cli_id);
		}
		
		return jo;
	}

}
