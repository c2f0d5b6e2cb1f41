/*
 * Reads a user card from JSON in one constructor. Each field becomes an empty string when its key
 * is missing. getName serves VCardProvider's name protocol.
 */
package com.garbenor.waiqing.model;

import com.garbenor.im.vcard.VCardProvider;

import org.json.JSONObject;

/**
 * A user's card (HTTP_GetUserDetail, "/index/info"): name, phone, department and the line shown
 * under the name.
 */
public class UserDetail implements VCardProvider.NameProtocol{

	public String id;
	public String name;
	public String phone;
	public String dept_name;
	public String position;
	public String avatar;
	public String info;

	public UserDetail(JSONObject jo) {
		// "uid" wins when present, otherwise "id" is used, and both missing gives an empty string.
		id = jo.optString("uid", jo.optString("id"));
		name = jo.optString("name");
		phone = jo.optString("phone");
		dept_name = jo.optString("dept_name");
		position = jo.optString("position");
		avatar = jo.optString("avatar");
		info = jo.optString("info");
	}

	@Override
	public String getName() {
		return name;
	}

	public String getInfo() {
		return info;
	}
}
