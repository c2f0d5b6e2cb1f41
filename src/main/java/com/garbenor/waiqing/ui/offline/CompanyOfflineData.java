/*
 * Database row type for one offline client record, built from its JSON object by the base class.
 */
package com.garbenor.waiqing.ui.offline;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyOfflineData extends OfflineBaseData{
	private static final long serialVersionUID = 1L;

	public CompanyOfflineData(JSONObject jo) throws JSONException {
		super(jo);
	}
	

}
