/*
 * Turns the JSON array stored under this creator's key into a DataContext whose id and name are
 * the comma-joined id and name values of its objects, in array order. For example,
 * [{"id":"1","name":"a"},{"id":"2","name":"b"}] gives "1,2" and "a,b".
 */
package com.garbenor.waiqing.ui.a.fieldsitem.dataconvert;

import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdNamesValuesDataContextCreator extends SimpleValuesDataContextCreator {
	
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
		JSONArray array = p.getJSONArray(getKey());
		if(array != null){
			int count = array.length();
			StringBuffer id = new StringBuffer();
			StringBuffer name = new StringBuffer();
			try {
				JSONObject obj;
				for(int i = 0;i < count;i++){
					obj = array.getJSONObject(i);
					// Both buffers get one entry and one trailing comma per object, so they always
					// end in a comma together.
					id.append(obj.getString(mIdKey)).append(",");
					name.append(obj.getString(mNameKey)).append(",");
				}
				if(id.length() > 0){
					// Drops the final comma from each buffer; for an empty array nothing was
					// appended and the method falls through.
					return new DataContext(id.substring(0, id.length() - 1),name.substring(0, name.length()-1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Also reached when the key is missing, the array is empty, or an element lacks the id or
		// name key and throws.
		return null;
	}
}
