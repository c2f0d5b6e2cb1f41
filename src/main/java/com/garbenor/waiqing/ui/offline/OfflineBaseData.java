package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.IDObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of downloaded offline data: its id and the raw JSON of the item (mJsonData), from which
 * the offline answers are built again.
 */
public class OfflineBaseData extends IDObject {

	private static final long serialVersionUID = 1L;

	public String mJsonData;

	/**
	 * Takes the id from the item's "id"; throws JSONException without one.
	 */
	public OfflineBaseData(JSONObject jo) throws JSONException {
		this(jo.getString("id"), jo);
	}

	protected OfflineBaseData(String id, JSONObject jo) {
		super(id);
		mJsonData = jo.toString();
	}
}
