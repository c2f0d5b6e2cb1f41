package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.IDObject;

import org.json.JSONObject;

/**
 * The downloaded goods settings, one row under the id "goods_auth": whether the order shows the
 * warehouse.
 */
public class GoodsAuth extends IDObject {

	private static final long serialVersionUID = 1L;

	public boolean is_show_warehouse;

	public GoodsAuth(JSONObject jo) {
		super("goods_auth");
		String v = jo.optString("is_show_warehouse");
		is_show_warehouse = "1".equals(v) || "true".equalsIgnoreCase(v);
	}
}
