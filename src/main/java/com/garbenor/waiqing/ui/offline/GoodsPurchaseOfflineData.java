package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.db.XDBAnnotation;
import com.garbenor.core.db.XDBImplementation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A downloaded purchase record of a client (cli_id); kept in the table of its data type.
 */
@XDBImplementation
public class GoodsPurchaseOfflineData extends OfflineBaseData {

	private static final long serialVersionUID = 1L;

	@XDBAnnotation(extField = true)
	public String cli_id;

	public GoodsPurchaseOfflineData(JSONObject jo) throws JSONException {
		super(jo);
		cli_id = jo.optString("cli_id");
	}
}
