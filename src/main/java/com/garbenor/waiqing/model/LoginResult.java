/*
 * A single constructor pass reads every top-level field of the login answer. Plain strings use
 * optString, so a missing key becomes an empty string. Flags go through flag(). The function tree
 * is built by FunItem.parse, which calls the FunItem constructor, and that constructor calls parse
 * again on its own "childs". So the tree is as deep as the JSON nests it.
 */
package com.garbenor.waiqing.model;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer of /index/login, read from its top level. Flags come as "1"/"0".
 * "funs" is the user's function tree: folders and functions, each {fun_id, name, part_id,
 * childs:[...]}. "fun_list" names the functions the company has bought (FunctionManager.isBuy).
 */
public class LoginResult {

	public String uid;
	public String name;
	public String phone;
	public String home_name;
	public String private_url;
	public boolean isleader;
	public int loc_auth;
	public boolean is_open_daemon;
	public boolean is_keep_alive;
	public boolean is_need_reimbursement;
	public boolean is_show_add_visit_plan;
	public boolean is_use_high_sea;
	public boolean is_show_prevention_cheat_center;
	public boolean show_manage;
	public boolean use_camera;
	public List<FunItem> funs = new ArrayList<FunItem>();
	public List<String> fun_list = new ArrayList<String>();

	public LoginResult(JSONObject json) {
		uid = json.optString("uid");
		name = json.optString("name");
		phone = json.optString("phone");
		home_name = json.optString("home_name");
		private_url = json.optString("private_url");
		isleader = flag(json, "isleader");
		// A missing or non-numeric "loc_auth" falls back to 0.
		loc_auth = json.optInt("loc_auth", 0);
		is_open_daemon = flag(json, "is_open_daemon");
		is_keep_alive = flag(json, "is_keep_alive");
		is_need_reimbursement = flag(json, "is_need_reimbursement");
		is_show_add_visit_plan = flag(json, "is_show_add_visit_plan");
		is_use_high_sea = flag(json, "is_use_high_sea");
		is_show_prevention_cheat_center = flag(json, "is_show_prevention_cheat_center");
		show_manage = flag(json, "show_manage");
		use_camera = flag(json, "use_camera");
		// parse never returns null, so funs is an empty list when "funs" is absent, never null.
		funs = FunItem.parse(json.optJSONArray("funs"));
		JSONArray ja = json.optJSONArray("fun_list");
		if (ja != null) {
			// Entries are copied in array order, and duplicates are kept.
			for (int index = 0; index < ja.length(); ++index) {
				fun_list.add(ja.optString(index));
			}
		}
	}

	/**
	 * The value is read as a string first, so a number 1 and a string "1" both reach
	 * httpValueToBoolean as "1".
	 */
	private static boolean flag(JSONObject json, String key){
		return WUtils.httpValueToBoolean(json.optString(key));
	}

	/**
	 * A folder (it has childs) or a function of the user's function tree.
	 */
	public static class FunItem {
		public String fun_id;
		public String name;
		public String part_id;
		public List<FunItem> childs = new ArrayList<FunItem>();

		public FunItem(JSONObject json) {
			fun_id = json.optString("fun_id");
			name = json.optString("name");
			part_id = json.optString("part_id");
			// Recursion point: a leaf without "childs" gets an empty list, so callers can iterate
			// childs without a null check.
			childs = parse(json.optJSONArray("childs"));
		}

		static List<FunItem> parse(JSONArray ja){
			List<FunItem> items = new ArrayList<FunItem>();
			if (ja != null) {
				for (int index = 0; index < ja.length(); ++index) {
					// Array entries that are not JSON objects are skipped, so the list can be
					// shorter than the array.
					JSONObject jo = ja.optJSONObject(index);
					if (jo != null) {
						items.add(new FunItem(jo));
					}
				}
			}
			return items;
		}

		/**
		 * The children this app can open: those WQApplication.filterFunction does not reject.
		 */
		public List<FunItem> getFilterChilds(){
			// A new list is built on each call and childs stays unchanged. Only direct children
			// are filtered, not their descendants.
			List<FunItem> items = new ArrayList<FunItem>();
			for (FunItem item : childs) {
				if (!WQApplication.filterFunction(item.fun_id)) {
					items.add(item);
				}
			}
			return items;
		}
	}
}
