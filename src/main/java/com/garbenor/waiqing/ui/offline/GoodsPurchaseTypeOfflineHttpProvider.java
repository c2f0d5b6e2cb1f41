/*
 * Answers a goods-type request offline by reading goods through OfflineManager with the request
 * parameters and returning only the entries whose isDept is true, each as id, name and istype "1"
 * under "list".
 */
package com.garbenor.waiqing.ui.offline;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.waiqing.ui.report.goods.Goods;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsPurchaseTypeOfflineHttpProvider implements OfflineHttpProvider{

	@Override
	public JSONObject onHandleEvent(String funId, Event event, String url,
			RequestParams rp) throws Exception {
		List<Goods> goods = OfflineManager.getInstance().readDatas(Goods.class, rp);
		
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		
		for(Goods g : goods){
			if(g.isDept()){
				JSONObject joItem = new JSONObject();
				joItem.put("istype", "1");
				joItem.put("id", g.getId());
				joItem.put("name", g.name);
				ja.put(joItem);
			}
		}
		jo.put("list", ja);
		return jo;
	}

}
