/*
 * Holds one client verification: its status code, client name, approver id and approver name. It
 * also keeps a local timestamp that needUpdate uses to decide which copy of the same item is
 * newer.
 */
package com.garbenor.waiqing.ui.clientmanage.im;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONObject;

public class DoVerityItem extends IDObject{
	private String verify_status;
	private String cli_name;
	private String approval_id;
	private String approval_name;
	public long mUpdateTime;
	

	/**
	 * The id starts empty and the fields are filled from the JSON; mUpdateTime is not stamped
	 * here, unlike in the id constructor.
	 */
	public DoVerityItem(JSONObject jsonObj){
		super("");
		JsonParseUtils.parse(jsonObj, this);
	}
	
	public DoVerityItem(String id) {
		super(id);
		mUpdateTime = XApplication.getFixSystemTime();
	}
	public String getStatus(){
		return verify_status;
	}
	
	public void setStatus(String status){
		verify_status = status;
	}
	
	public String getCliName(){
		return cli_name;
	}
	
	public void setCliName(String cli){
		cli_name = cli;
	}
	
	public String getUid(){
		return approval_id;
	}
	
	public void setUid(String id){
		approval_id = id;
	}
	
	public String getUname(){
		return approval_name; 
	}
	
	public void setUname(String name){
		approval_name = name;
	}
	
	/**
	 * True only when another is strictly newer; a null or equally stamped item returns false.
	 */
	public boolean needUpdate(DoVerityItem another){
		if( another != null){
			return mUpdateTime < another.mUpdateTime;
		}
		return false;
	}
}
