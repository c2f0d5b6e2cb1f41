/*
 * Serves offline answers for purchase-record reports from three local tables that a downloaded
 * JSON file fills. The tables are named after GoodsPurchaseOfflineData with the suffixes list1,
 * list2 and list3, and the request code data_type "1", "2" or "3" picks one of them through
 * getTableName. onHandleDownloadFile stores each array of the file in the table of the same
 * suffix. onHandleEvent later reads those tables back as JSON shaped like the server's reply.
 * interceptRequestParams adds the chosen client ids to the download request, so the file holds
 * records for those clients.
 */
package com.garbenor.waiqing.ui.offline;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.clientmanage.Company;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsPurchaseDownloadFileHandler extends OfflineManager.DownloadFileHanlder implements OfflineHttpProvider{

	@Override
	public JSONObject onHandleEvent(String funId, Event event,
			String url, RequestParams rp) throws Exception {
		if(event.isEventCode("/report/goodsrecord")){
			String cli_id = rp.getUrlParams("cli_id");
			String data_type = rp.getUrlParams("data_type");
			String sort = rp.getUrlParams("sort");
			// Records of one client in the table chosen by data_type are read back; the boolean
			// ordering flag is true only when sort is exactly "1". stock_num is the number of
			// records returned, and each stored mJsonData string is re-parsed into the list.
			List<GoodsPurchaseOfflineData> ods = XDB.getInstance().readAllOrderById(getTableName(data_type), "cli_id='"+escapeSql(cli_id)+"'", "1".equals(sort), true);
			JSONObject joRoot = new JSONObject();
			joRoot.put("stock_num", ods.size());
			JSONArray ja = new JSONArray();
			for(GoodsPurchaseOfflineData od : ods){
				ja.put(new JSONObject(od.mJsonData));
			}
			joRoot.put("list", ja);
			return joRoot;
			
		}else if(event.isEventCode("/report/clistock")){
			// For /report/clistock the chosen purchase clients are listed with their record
			// counts, and the name filter applies only when name is non-empty. With is_all "1" the
			// count is the sum over tables 1, 2 and 3, otherwise it is table 1 only. If no client
			// choice is stored, the reply is an empty object with no "list" key.
			HashMap<String, String> params = event.findParam(HashMap.class);
			boolean bReadAll = "1".equals(params.get("is_all"));
			String name = params.get("name");
			JSONObject joRoot = new JSONObject();
			DataContext dc = OfflineManager.getInstance().readChoosePurchaseClientResult();
			if(dc != null){
				@SuppressWarnings("unchecked")
				List<Company> companys = (List<Company>) dc.object;
				JSONArray ja = new JSONArray();
				for(Company c : companys){
					if(!TextUtils.isEmpty(name) && !SystemUtils.nameFilter(c.company, name)){
						continue;
					}
					JSONObject joItem = new JSONObject();
					joItem.put("id", c.getId());
					joItem.put("name", c.company);
					if(bReadAll){
						int count = readCount("1", c.getId());
						count += readCount("2", c.getId());
						count += readCount("3", c.getId());
						joItem.put("stock_num", count);
					}else{
						joItem.put("stock_num", readCount("1", c.getId()));
					}
					
					ja.put(joItem);
				}
				joRoot.put("list", ja);
			}
			return joRoot;
		}else{
			return new JSONObject();
		}
	}

	@Override
	public boolean onHandleDownloadFile(String filePath, Class<?> itemClazz)
			throws Exception {
		String json = FileHelper.readFileToString(filePath);
		JSONObject joRoot = new JSONObject(json);
		
		// Each array is handled on its own. A missing key makes getJSONArray throw, the empty
		// catch swallows it, and that table is left unchanged.
		handleJsonArray(joRoot,"list1",itemClazz);
		handleJsonArray(joRoot,"list2",itemClazz);
		handleJsonArray(joRoot,"list3",itemClazz);
		return true;
	}
	
	protected void handleJsonArray(JSONObject joRoot,String data_type,Class<?> itemClazz){
		try {
			JSONArray ja = joRoot.getJSONArray(data_type);
			final int length = ja.length();
			for(int i = 0;i < length;i++){
				JSONObject joItem = ja.getJSONObject(i);
				try {
					GoodsPurchaseOfflineData od = new GoodsPurchaseOfflineData(joItem);
					deleteOrInsert(od, joItem, data_type);
					
				} catch (Exception e) {
					// A failing item is printed and skipped, so the rest of the array is still
					// stored.
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
	}
	
	protected void deleteOrInsert(IDObject object,JSONObject joItem,String data_type)throws JSONException{
		// data_type here is the JSON key, such as "list2", so the name matches getTableName("2").
		// Items for which is_delete returns true are removed by id; all others are updated or
		// inserted.
		String tableName = getTableNamePrefix() + data_type;
		if(is_delete(joItem)){
			XDB.getInstance().delete(tableName, object.getId());
		}else{
			XDB.getInstance().updateOrInsert(tableName, object);
		}
	}

	@Override
	public <T> void deleteAll(Class<T> itemClazz) {
		// itemClazz is not used; all three purchase tables are cleared.
		XDB.getInstance().deleteAll(getTableNamePrefix() + "list1", true);
		XDB.getInstance().deleteAll(getTableNamePrefix() + "list2", true);
		XDB.getInstance().deleteAll(getTableNamePrefix() + "list3", true);
	}
	
	public static int readCount(String data_type,String cli_id){
		return XDB.getInstance().readCount(getTableName(data_type), "cli_id='"+escapeSql(cli_id)+"'", true);
	}
	
	private static String escapeSql(String value){
		// Quotes are doubled so the value stays inside a quoted SQL literal, so a'b becomes a''b.
		// A null value turns into the text "null".
		return String.valueOf(value).replace("'", "''");
	}
	
	public static String getTableName(String data_type){
		// Any data_type other than "1", "2" or "3" yields an empty table name.
		String ret = "";
		if("1".equals(data_type)){
			ret = getTableNamePrefix() + "list1";
		}else if("2".equals(data_type)){
			ret = getTableNamePrefix() + "list2";
		}else if("3".equals(data_type)){
			ret = getTableNamePrefix() + "list3";
		}
		return ret;
	}

	@Override
	public <T> List<T> readDatas(Class<T> itemClazz, RequestParams params) {
		// Reads go through onHandleEvent instead, so this returns an empty list.
		return Collections.emptyList();
	}
	
	private static String getTableNamePrefix(){
		return GoodsPurchaseOfflineData.class.getSimpleName();
	}
	
	@Override
	public void interceptRequestParams(RequestParams rp) {
		super.interceptRequestParams(rp);
		rp.add("cli_ids", OfflineManager.getInstance().readChoosePurchaseClient());
	}
	
	
}
