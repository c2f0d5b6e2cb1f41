/*
 * Holds one serializable custom field definition, filled field by field from JSON by
 * JsonParseUtils. Its helpers classify the field by type string and combine the system and use
 * flags.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.utils.JsonParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFields implements Serializable{
	private static final long serialVersionUID = 1L;
	public static final String Extra_Intent = "custom_fields";
	public String name;
	public String type;
	public String content_type;
	private String alias;
	public String default_val;
	public String val;
	public boolean is_must;
	public boolean is_use;
	public boolean is_system;
	public String content;
	
	public CustomFields(JSONObject jo)throws JSONException {

		JsonParseUtils.parse(jo, this);
	}
	
	public boolean isSelect(){
		return "select".equals(type) || "multiselect".equals(type);
	}
	
	public boolean isPhotoType(){
		return "pic".equals(type);
	}
	
	public String getItemId(){
		// Photo fields are identified by name and all others by the raw alias, not the formatted
		// text that getAlias returns.
		return isPhotoType() ? name : alias;
	}
	
	public boolean isCustomUse(){
		// A field counts as custom-in-use only when it is not a system field and is_use is set, so
		// it never overlaps with isSystemUse.
		return is_system == false && is_use;
	}
	
	public boolean isSystemUse(){
		return is_system && is_use;
	}
	
	public String getAlias(){
		// Formats the alias through CustomTextManager on every call.
		return CustomTextManager.getInstance().formatCustomText(alias);
	}
}
