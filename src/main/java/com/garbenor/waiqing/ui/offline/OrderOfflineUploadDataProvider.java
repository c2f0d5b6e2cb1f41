/*
 * Reads and deletes orders saved for upload, where one upload entry holds shared client fields
 * plus a "data" JSON array of goods. Reads return either OrderCfy summaries, one per entry with
 * goods count and summed price, or single goods items built by merging a goods object with the
 * entry's fields. Any entry that fails to parse during a read is deleted from the upload store.
 * Deleting one goods item rewrites the entry's "data" array, and the whole entry is deleted when
 * only one item remains.
 */
package com.garbenor.waiqing.ui.offline;

import android.app.Activity;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.report.order.Order;
import com.garbenor.waiqing.ui.report.order.OrderCfy;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderOfflineUploadDataProvider extends OfflineUploadDataProvider{
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> onReadAll(String funId,Class<T> cls, 
			HashMap<String, String> rp,HashMap<String, OfflineUploadData> outDatas) {
		
		List<T> list;
		// OrderCfy or a subclass requested: one summary per upload entry.
		if(OrderCfy.class.isAssignableFrom(cls)){
			// A local map stands in when the caller passes none, because the loop below looks
			// entries up in it.
			HashMap<String, OfflineUploadData> mapDatas = outDatas == null ? 
									new HashMap<String, OfflineUploadData>() : outDatas;
			List<Order> orders = super.onReadAll(funId,Order.class, rp,mapDatas);
			list = new ArrayList<T>();
			for(Order o : orders){
				// The entry for each order is found by the order's id in the map filled by the
				// parent read.
				OfflineUploadData data = mapDatas.get(o.getId());
				try{
					list.add((T)buildOrderCfy(data.mHttpValues));
				}catch(Exception e){
					e.printStackTrace();
					// A broken entry is logged, removed from the store and left out of the
					// returned list.
					OfflineManager.getInstance().deleteUploadData(funId,o.getId(),null);
				}
			}
		}else{
			// Any other type: the "data_group" parameter names one entry whose goods are expanded
			// into items.
			OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(funId,rp.get("data_group"));
			if(data != null){
				try{
					if(outDatas != null){
						outDatas.put(data.getId(), data);
					}
					return buildOrders(data.mHttpValues,cls);
				}catch(Exception e){
					e.printStackTrace();
					OfflineManager.getInstance().deleteUploadData(funId,data.getId(),null);
				}
			}
			// Reached when the entry is missing or failed to parse.
			list = Collections.emptyList();
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T onRead(String funId,Class<T> cls, String id,Object group) {
		try{
			// Reversed check: cls is OrderCfy or one of its supertypes.
			if(cls.isAssignableFrom(OrderCfy.class)){
				OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(funId,id);
				return (T)buildOrderCfy(data.mHttpValues);
			}else{
				// Here group is the entry id and id is the id of one goods object inside its
				// "data" array.
				OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(funId,(String)group);
				String goods = data.mHttpValues.get("data");
				JSONArray ja = new JSONArray(goods);
				int length = ja.length();
				// With a single goods object the entry's own values are converted without checking
				// the id.
				if(length == 1){
					return WUtils.valuesToItem(data.mHttpValues, cls);
				}else{
					for(int i = 0;i < length;i++){
						JSONObject jo = ja.getJSONObject(i);
						if(id.equals(jo.getString("id"))){
							// Merged into a copy so the stored entry's values stay unchanged.
							HashMap<String, String> newValues = new HashMap<String, String>(data.mHttpValues);
							WUtils.safePutJsonObjectToMap(newValues, jo);
							return WUtils.valuesToItem(newValues, cls);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// On any failure, including a missing entry, the upload data for id and group is
			// deleted and null is returned.
			OfflineManager.getInstance().deleteUploadData(funId,id,group);
		}
		
		return null;
	}
	
	/**
	 * Every goods object in "data" receives the entry's values through WUtils' filtered put, and
	 * one cls item is then built per goods object.
	 */
	public static <T> List<T> buildOrders(HashMap<String, String> values,Class<T> cls) throws Exception{
		
		String goods = values.get("data");
		JSONArray jaGood = new JSONArray(goods);
		int length = jaGood.length();
		List<T> orders = new ArrayList<T>();
		for(int index = 0;index < length;index++){
			JSONObject joGood = jaGood.getJSONObject(index);
			WUtils.safePutMapToJsonObjectFilter(joGood, values);
			T item = JsonParseUtils.buildObject(cls, joGood);
			orders.add(item);
		}
		return orders;
	}
	
	/**
	 * The summary carries all entry values plus data_group from "id", cli_name from "name",
	 * total_num as the goods count and total_price as the formatted sum. For example, prices "2.5"
	 * and "4" give total_num 2 and formatPrice(6.5).
	 */
	public static OrderCfy buildOrderCfy(HashMap<String, String> values) throws JSONException{
		JSONObject jo = new JSONObject();
		WUtils.safePutMapToJsonObject(jo, values);		
		String data_group = values.get("id");
		jo.put("data_group", data_group);
		jo.put("cli_name", values.get("name"));

		String goods = values.get("data");
		JSONArray jaGood = new JSONArray(goods);
		int length = jaGood.length();
		jo.put("total_num", length);
		jo.put("total_price", WUtils.formatPrice(calculateTotalPrice(jaGood)));

		return new OrderCfy(jo);
	}
	
	@Override
	public void onDelete(String tableName,String funId,String id, Object tag) {
		// Only an Activity tag whose intent carries "data_group" means one goods item inside that
		// entry; otherwise id names a whole entry.
		if(tag instanceof Activity){
			Activity a = (Activity)tag;
			String data_group = a.getIntent().getStringExtra("data_group");
			if(TextUtils.isEmpty(data_group)){
				super.onDelete(tableName,funId,id, tag);
			}else{
				try {
					OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(funId,data_group);
					if(data != null){
						String newDatas = buildDeleteNewDatas(id, data.mHttpValues.get("data"));
						// Null here means the entry held exactly one goods object, so the whole
						// entry is removed.
						if(TextUtils.isEmpty(newDatas)){
							super.onDelete(tableName,funId,data_group, null);
						}else{
							data.mHttpValues.put("data", newDatas);
							XDB.getInstance().updateOrInsert(tableName,data);
							// Listeners receive the entry id after its goods array has been
							// rewritten.
							AndroidEventManager.getInstance().runEvent(
									WQEventCode.Notify_OfflineUploadDataUpdated,data_group);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A parse failure removes the whole entry.
					super.onDelete(tableName,funId,data_group, null);
				}
			}
		}else{
			super.onDelete(tableName,funId,id, tag);
		}
	}

	/**
	 * Returns null for a one-element array, whether or not the id matches. Otherwise it returns
	 * the array without objects whose "id" equals id; for example, ids a, b, c with id b give [a,
	 * c]. An empty array gives "[]", not null.
	 */
	public static String buildDeleteNewDatas(String id,String goods) throws JSONException{
		JSONArray ja = new JSONArray(goods);
		int length = ja.length();
		if(length != 1){
			JSONArray jaNew = new JSONArray();
			for(int i = 0;i < length;i++){
				JSONObject jo = ja.getJSONObject(i);
				if(!id.equals(jo.getString("id"))){
					jaNew.put(jo);
				}
			}
			return jaNew.toString();
		}
		return null;
	}

	public static double calculateTotalPrice(JSONArray ja) throws JSONException{
		double totalPrice = 0;
		int length = ja.length();
		for(int index = 0;index < length;index++){
			// Each goods object needs a "price" key, since getString throws without it; the value
			// is parsed with WUtils.safeParseDouble.
			totalPrice += WUtils.safeParseDouble(ja.getJSONObject(index).getString("price"));
		}
		return totalPrice;
	}
}
