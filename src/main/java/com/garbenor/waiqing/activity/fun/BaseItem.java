package com.garbenor.waiqing.activity.fun;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A record of a function (a report, a visit, a client...): its own fields, all its values as
 * properties (mPropertys, the whole JSON it was parsed from), its custom field values and the
 * template it was filled with.
 */
public class BaseItem extends IDObject {
	
	private static final long serialVersionUID = 1L;

	@JsonAnnotation(buildItem = true)
	public Propertys mPropertys = new Propertys();
	
	@JsonAnnotation(listItem = CustomFields.class)
	public List<CustomFields> ext_field = Collections.emptyList();
	
	public String templet_id;
	
	public BaseItem(String id) {
		super(id);
	}
	
	/**
	 * Whether the record may be modified.
	 */
	public boolean useEditMode(){
		return true;
	}
	
	/**
	 * Whether the user may change the record.
	 */
	public boolean canEdit(){
		return true;
	}
	
	/**
	 * Called with the JSON the record was read from, after its fields are parsed; subclasses
	 * finish their own values here.
	 */
	public void onJsonParseEnd(JSONObject json) {
	}
}
