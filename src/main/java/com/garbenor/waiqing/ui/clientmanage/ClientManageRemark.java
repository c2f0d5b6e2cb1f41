/*
 * Holds one remark on a client, built either from a JSON object or from an id and time, with the
 * time formatted once at construction for display.
 */
package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.utils.DateFormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientManageRemark extends IDObject{
	
	private static final long serialVersionUID = 1L;
	
	public String remark;
	public long time;
	public String name;
	public String uid;
	public String avatar;
	
	public ClientManageRemark(JSONObject json) throws JSONException{
		// The JSON must contain "id"; getString throws JSONException when it is missing.
		super(json.getString("id"));
		JsonParseUtils.parse(json, this);
		mDetailTimeShow = DateFormatUtils.formatBarsYMdHm(time);
	}
	
	public ClientManageRemark(String id,long time){
		super(id);
		this.time = time;
		mDetailTimeShow = DateFormatUtils.formatBarsYMdHm(time);
	}
	
	/**
	 * Set only in the constructors, so a later change to time does not change the displayed text.
	 */
	private String mDetailTimeShow;
	
	public String getDetailTimeShow(){
		return mDetailTimeShow;
	}
}
