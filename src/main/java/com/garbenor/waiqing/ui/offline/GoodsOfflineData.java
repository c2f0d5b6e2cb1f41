/*
 * Holds one downloaded goods row: the raw JSON and id come from OfflineBaseData, and the type,
 * name and barcode are copied into annotated fields.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.db.XDBAnnotation;
import com.garbenor.core.db.XDBImplementation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A downloaded goods: selected by its type (pid), name and barcode.
 */
@XDBImplementation
public class GoodsOfflineData extends OfflineBaseData {

	private static final long serialVersionUID = 1L;

	@XDBAnnotation(extField = true)
	public String pid;
	@XDBAnnotation(extField = true)
	public String name;
	@XDBAnnotation(extField = true)
	public String barcode;

	/**
	 * Throws JSONException when the item has no "id", because the base constructor reads it with
	 * getString.
	 */
	public GoodsOfflineData(JSONObject jo) throws JSONException {
		super(jo);
		// A goods without "pid" gets "0".
		pid = jo.optString("pid", "0");
		name = jo.optString("name");
		barcode = jo.optString("barcode");
	}
}
