/*
 * Converts a data context's comma-separated ids and display names into a JSON array of id/name
 * objects. It stores the array's text in the properties under the key passed to the constructor.
 */
package com.garbenor.waiqing.activity.fun;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdNameArrayOfflineHttpValueProvider extends SimpleOfflineHttpValueProvider{

	private String mHttpKey;
	
	public IdNameArrayOfflineHttpValueProvider(String httpKey){
		this(httpKey,"id","name");
	}
	
	public IdNameArrayOfflineHttpValueProvider(String httpKey,String idKey,String nameKey){
		super(idKey,nameKey);
		mHttpKey = httpKey;
	}
	
	@Override
	public void onBuildOfflineHttpValue(String key,DataContext result, Propertys p) {
		
		try{
			String[] ids = result.getId().split(",");
			String[] names = result.showString.split(",");
			// Ids and names are paired by position. If the counts differ, as with "1,2" against
			// "a", nothing is stored. An exception is swallowed and also leaves the property
			// unset.
			if(ids.length == names.length){
				JSONArray ja = new JSONArray();
				for(int i = 0,count = ids.length;i < count;i++){
					JSONObject jo = new JSONObject();
					jo.put(getIdKey(), ids[i]);
					jo.put(getNameKey(), names[i]);
					
					ja.put(jo);
				}
				
				p.put(mHttpKey, ja.toString());
			}
		}catch (Exception e) {
		}
	}

}
