package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.db.XDBAnnotation;
import com.garbenor.core.db.XDBImplementation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A downloaded goods type (category): selected by its parent type (pid, "0" at the root).
 */
@XDBImplementation
public class GoodsOfflineTypeData extends OfflineBaseData {

	private static final long serialVersionUID = 1L;

	@XDBAnnotation(extField = true)
	public String pid;
	public String name;

	public GoodsOfflineTypeData(JSONObject jo) throws JSONException {
		super(jo);
		pid = jo.optString("pid", "0");
		name = jo.optString("name");
	}
}
