package com.garbenor.waiqing.ui.a.draft;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.activity.fun.BaseItem;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * One saved draft: the values the form would have sent, under the draft's id.
 */
public class Draft<T extends BaseItem> extends IDObject{
	
	private static final long serialVersionUID = 1L;
	
	private HashMap<String, String> mValues;

	public Draft(String id,HashMap<String, String> values) {
		super(id);
		mValues = values == null ? new HashMap<String, String>() : values;
	}
	
	public HashMap<String, String> getValues(){
		return mValues;
	}
	
	/**
	 * The draft as a record of cls (its values are the record's properties).
	 */
	public T toItem(Class<T> cls){
		JSONObject jo = new JSONObject(mValues);
		try {
			jo.put("id", getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return JsonParseUtils.buildObject(cls, jo);
	}
}
