package com.garbenor.core;

/**
 * Numeric event codes. Each takes the next value of CODE_INC in class-load order; subclasses
 * (WQEventCode, FaceEventCode...) go on counting from the same counter. Events run under the code's
 * text (String.valueOf).
 */
public class EventCode {

	protected static int CODE_INC = 0;

	/**
	 * A new code for callers that need one of their own.
	 */
	public static synchronized int generateEventCode() {
		return ++CODE_INC;
	}

	public static final int AppForceground = ++CODE_INC;			//应用回到前台
	public static final int AppBackground = ++CODE_INC;				//应用进入后台
	public static final int LoginActivityLaunched = ++CODE_INC;		//登录界面已打开
	public static final int LocationChanged = ++CODE_INC;			//位置改变

	public static final int HandleRecentChat = ++CODE_INC;			//最近消息处理
	public static final int IM_Notice = ++CODE_INC;					//IM通知
	public static final int IM_LoginOuted = ++CODE_INC;				//IM被登出
	public static final int DB_DeleteMessage = ++CODE_INC;			//删除消息

	public static final int HTTP_Download = ++CODE_INC;				//下载文件
	public static final int HTTP_PostFile = ++CODE_INC;				//上传文件
	public static final int HTTP_PostFileToJava = ++CODE_INC;		//上传文件(java服务)
	public static final int HTTP_CheckUpdate = ++CODE_INC;			//检查更新
	public static final int HTTP_GetCustomFields = ++CODE_INC;		//获取自定义字段
	public static final int HTTP_GetChatRecord = ++CODE_INC;		//获取聊天记录
	public static final int HTTP_LocusLocationOrg = ++CODE_INC;
	public static final int HTTP_LocusLocationOrgSearch = ++CODE_INC;

	public static final int Notify_OfflineUploadDataUpdated = ++CODE_INC;	//离线上传数据更新
	public static final int Notify_SetupHelperStatusChanged = ++CODE_INC;	//设置助手状态改变
	public static final int Http_FetchSetupHelperConfig = ++CODE_INC;		//获取设置助手配置
}
