/*
 * Builds one downloaded warehouse entirely through the OfflineBaseData constructor from its JSON
 * object, adding no fields of its own.
 */
package com.garbenor.waiqing.ui.offline;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A downloaded warehouse (id, name).
 */
public class WareHouseOffline extends OfflineBaseData {

	private static final long serialVersionUID = 1L;

	public WareHouseOffline(JSONObject jo) throws JSONException {
		super(jo);
	}
}
