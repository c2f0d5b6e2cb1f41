/*
 * Builds a DataContext from a JSON array of objects stored under the key by joining each object's
 * id field and name field into two comma-separated strings, with the field keys defaulting to id
 * and name.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdNamesValuesDataContextCreator extends SimpleValuesDataContextCreator{
	
	private String mIdKey;
	private String mNameKey;
	
	public IdNamesValuesDataContextCreator(String key) {
		this(key,"id","name");
	}
	public IdNamesValuesDataContextCreator(String key,String idKey,String nameKey) {
		super(key);
		mIdKey = idKey;
		mNameKey = nameKey;
	}
	
	@Override
	public DataContext createDataContext(Propertys p) {
		JSONArray ja = p.getJSONArray(getKey());
		if(ja != null){
			int length = ja.length();
			StringBuffer sbIds = new StringBuffer();
			StringBuffer sbNames = new StringBuffer();
			try{
				for(int i = 0 ; i< length ; ++i){
					JSONObject jo = ja.getJSONObject(i);
					sbIds.append(jo.getString(mIdKey)).append(",");
					sbNames.append(jo.getString(mNameKey)).append(",");
				}
				if(sbIds.length() > 0){
					// The trailing comma is trimmed, so objects {id:1,name:A} and {id:2,name:B}
					// give ids "1,2" and names "A,B". An empty array, a missing array or any
					// object lacking either field ends in null.
					return new DataContext(sbIds.substring(0, sbIds.length() - 1),sbNames.substring(0, sbNames.length() - 1));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
