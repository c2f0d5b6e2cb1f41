/*
 * Holds a group of custom fields parsed from JSON, with the main fields under the key "list" and
 * the sub fields under "sub_list". Each group is stamped with CustomFieldsManager's current
 * Version.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomFieldsGroup extends IDObject{
	
	private static final long serialVersionUID = 1L;
	@JsonAnnotation(jsonKey="list",listItem=CustomFields.class)
	public List<CustomFields> mCustomFields;
	@JsonAnnotation(jsonKey="sub_list",listItem=CustomFields.class)
	public List<CustomFields> mSubCustomFields;
	public int mVersion;
	public long servertime;
	
	public CustomFieldsGroup(String itemId,JSONObject json){
		super(itemId);
		// Set before parsing, so mCustomFields starts as an empty list; mSubCustomFields gets no
		// such default.
		mCustomFields = new ArrayList<CustomFields>();
		JsonParseUtils.parse(json, this);
		// Assigned after parsing, so the stored version is always CustomFieldsManager.Version at
		// construction time.
		mVersion = CustomFieldsManager.Version;
	}
}
