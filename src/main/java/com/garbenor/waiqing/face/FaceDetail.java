/*
 * Builds a face detail view model from a JSON response with three sections: user info, face info
 * and a list of face operations. Each section is parsed in its own try block. A missing or
 * malformed section leaves only its field null, and the other sections are still filled. The
 * nested classes fill their public fields from their JSON object through JsonParseUtils.parse.
 */
package com.garbenor.waiqing.face;

import com.garbenor.utils.JsonParseUtils;

import java.util.List;

import org.json.JSONObject;

public class FaceDetail {

    public UserInfo user_info;
    public FaceInfo face_info;
    public List<FaceOpInfo> face_op_info;

    public FaceDetail(JSONObject json) {
        try {
			user_info = new UserInfo(json.getJSONObject("user_info"));
		} catch (Exception e) {
		}
        try {
			face_info = new FaceInfo(json.getJSONObject("face_info"));
		} catch (Exception e) {
		}
        
        try {
        	// When the face_op_info array is absent, face_op_info stays null rather than becoming
        	// an empty list, so readers must check for null.
        	face_op_info = JsonParseUtils.parseArrays(json.getJSONArray("face_op_info"), FaceOpInfo.class);
        } catch (Exception e) {
        }
        
    }
    
    
    
    public static class UserInfo{
    	public UserInfo(JSONObject json){
        	JsonParseUtils.parse(json, this);
        }
    	public int id;
    	public String name;
    	public String account;
    	public String dept_name;
    	public String role_name;
    	public String phone; 
    }
    
    public static class FaceInfo{
    	public FaceInfo(JSONObject json){
        	JsonParseUtils.parse(json, this);
        }
    	public int status;
    	public String pic_url;
    }
    
    public static class FaceOpInfo{
    	public FaceOpInfo(JSONObject json){
        	JsonParseUtils.parse(json, this);
        }
    	public int op_time;
    	public String op_str;
    }

}
