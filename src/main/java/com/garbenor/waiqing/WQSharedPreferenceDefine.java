/*
 * Adds the app's preference key names to the base SharedPreferenceDefine. Changing one of these
 * strings orphans any value already saved under the old name.
 */
package com.garbenor.waiqing;

import com.garbenor.core.SharedPreferenceDefine;

public class WQSharedPreferenceDefine extends SharedPreferenceDefine{

	public static final String KEY_IsKeepAlive = "isKeepAlive";
	public static final String KEY_IsLeader = "isleader";
	public static final String KEY_CompanyName = "com_name";
	public static final String KEY_LocAuth = "locauth";
	public static final String KEY_OpenWd = "open_wd";
	public static final String KEY_Install = "install";
	public static final String KEY_HomeName = "home_name";
	public static final String KEY_BuyFunIds = "buyfunids";
	public static final String KEY_Privacy_Policy = "privacy_policy";
	/**
	 * Read and written by URLUtils to remember the chosen server index; an absent value reads as
	 * 0.
	 */
	public static final String KEY_ServerType = "servertype";
	public static final String KEY_IsUseHighSea = "is_use_high_sea";
	public static final String KEY_IsShowAddVisitPlan = "is_show_add_visit_plan";
	public static final String KEY_PrivateUrl = "private_url";
	public static final String KEY_IsNeedReimbursement = "is_need_reimbursement";
	
	public static final String KEY_ExpType = "exp_type";

	public static final String KEY_ShowManage = "show_manage";
	public static final String KEY_UseCamera = "use_camera";//拍照第三方Camera

	public static final String KEY_ShowPreventionCheatCenter = "showpreventioncheatcenter";// 防作弊中心

}
