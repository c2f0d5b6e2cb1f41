/*
 * Stores one downloaded level price row: the raw JSON comes from OfflineBaseData, and the goods
 * and level ids are copied into annotated fields.
 */
package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.db.XDBAnnotation;
import com.garbenor.core.db.XDBImplementation;

import org.json.JSONObject;

/**
 * A downloaded price of a goods (mer_id) for one client level (cli_level_id).
 */
@XDBImplementation
public class GoodsLevelPriceData extends OfflineBaseData {

	private static final long serialVersionUID = 1L;

	@XDBAnnotation(extField = true)
	public String mer_id;
	@XDBAnnotation(extField = true)
	public String cli_level_id;

	public GoodsLevelPriceData(JSONObject jo) {
		// Without an "id", the row id joins both keys; for example, mer_id 12 and cli_level_id 3
		// give "12_3".
		super(jo.optString("id", jo.optString("mer_id") + "_" + jo.optString("cli_level_id")), jo);
		mer_id = jo.optString("mer_id");
		cli_level_id = jo.optString("cli_level_id");
	}
}
