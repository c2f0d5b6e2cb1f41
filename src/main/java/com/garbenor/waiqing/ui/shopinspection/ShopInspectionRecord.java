/*
 * Holds one shop inspection sign-in record parsed from JSON, keyed by "pat_cli_id", with client,
 * user, order figures and arrive/leave times and offsets.
 */
package com.garbenor.waiqing.ui.shopinspection;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonImplementation;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONObject;

/**
 * 巡店签到记录bean
 */
@JsonImplementation(idJsonKey="pat_cli_id")
public class ShopInspectionRecord extends IDObject {
	
	private static final long serialVersionUID = 1L;
	
	public String cli_id,cli_name,patrol_id,patrol_setting_id,uid,avatar,user_name,dept_name;
    public int order_num,num;
    public String order_price;
    public long time,arrive_shop_time,leave_shop_time;
    public long arrive_shop_offset;
    public long leave_shop_offset;
  		
    public ShopInspectionRecord(String id) {
		super(id);
	}
    
    /**
     * Fills the public fields from the given JSON through the shared reflective parser.
     */
    public void set(JSONObject joData) {
    	JsonParseUtils.parse(joData, this);
    }

}
