/*
 * Serves stored offline upload records as a JSON reply in place of a network call. If the
 * requested function id equals the event's own, it returns the records for that function as a
 * "list" sorted by descending id. Otherwise it returns one field of the record found by the
 * "pat_cli_id" URL parameter.
 */
package com.garbenor.waiqing.ui.offline;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadOfflineUploadDataHttpProvider implements OfflineHttpProvider{

	@Override
	public JSONObject onHandleEvent(String funId, Event event, String url, RequestParams rp)throws Exception {
		
		JSONObject jo = new JSONObject();
		OfflineEventParam ep = event.findParam(OfflineEventParam.class);
		if(TextUtils.equals(funId, ep.mFunId)){
			JSONArray ja = new JSONArray();
			HashMap<String, OfflineUploadData> map = OfflineManager.getInstance().readOfflineUploadDatas(funId);
			List<OfflineUploadData> datas = new ArrayList<OfflineUploadData>(map.values());
			// newest first, by descending id
			Collections.sort(datas, new Comparator<OfflineUploadData>() {

				@Override
				public int compare(OfflineUploadData lhs, OfflineUploadData rhs) {
					return rhs.getId().compareTo(lhs.getId());
				}
			});
			// The event gets the unsorted map, not the sorted list.
			event.addReturnParam(map);
			for(OfflineUploadData data : datas){
				JSONObject joItem = new JSONObject(data.mHttpValues);
				ja.put(joItem);
			}
			jo.put("list", ja);
		}else{
			String id = rp.getUrlParams("pat_cli_id");
			OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(funId, id);
			if(data != null){
				// Any other event function id leaves key null, so the reply stays empty.
				String key = null;
				if(ep.mFunId.equals("12")){
					key = "order";
				}else if(ep.mFunId.equals("16")){
					key = "arrival";
				}else if(ep.mFunId.equals("17")){
					key = "date";
				}else if(ep.mFunId.equals("15")){
					key = "return";
				}else if(ep.mFunId.equals("14")){
					key = "daysale";
				}else if(ep.mFunId.equals("13")){
					key = "storage";
				}
				if(!TextUtils.isEmpty(key)){
					String value = data.mHttpValues.get(key);
					jo.put(key, value);
					// Each order item gets cli_name copied from name, total_num as the count of
					// its data entries, and a computed total_price.
					if("order".equals(key)){
						JSONArray ja = WUtils.safeToJsonArray(value);
						int length = ja.length();
						for(int i = 0;i < length;i++){
							JSONObject joItem = ja.getJSONObject(i);
							joItem.put("cli_name",WUtils.safeGetString(joItem, "name"));
							JSONArray joGoods = WUtils.safeToJsonArray(WUtils.safeGetString(joItem, "data"));
							joItem.put("total_num", joGoods.length());
							joItem.put("total_price", OrderOfflineUploadDataProvider.calculateTotalPrice(joGoods));
						}
						// Replaces the raw string stored under the same key with the enriched
						// array.
						jo.put(key, ja);
					}
				}
			}
		}
		
		return jo;
	}

}
