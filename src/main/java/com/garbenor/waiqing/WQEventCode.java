/*
 * Declares the app's event codes for notifications, IM actions and HTTP requests on top of the
 * base EventCode set. Each constant takes the next value of the shared CODE_INC counter during
 * class initialisation. Values therefore follow declaration order and start after whatever
 * EventCode has already used, which keeps them from colliding with the base codes.
 */
package com.garbenor.waiqing;

import com.garbenor.core.EventCode;

public class WQEventCode extends EventCode{
	
	/**
	 * Pre-increment gives the first constant CODE_INC + 1; inserting or moving a constant shifts
	 * every value below it, so these numbers should not be stored or compared across builds.
	 */
	public static final int Notify_Function_Unread_Changed = ++CODE_INC;		//功能未读数改变了
	
	public static final int IM_SendLocateRequest = ++CODE_INC;					//发送定位请求
	public static final int IM_SendLocateFail = ++CODE_INC;						//定位失败
	public static final int IM_SendLocateReply = ++CODE_INC;					//发送定位回复
	public static final int IM_SendPing = ++CODE_INC;							//发送Ping消息
	
	public static final int Notify_UploadLocation = ++CODE_INC;
	public static final int Notify_RoleChange = ++CODE_INC;						//权限改变了
	
	public static final int Notify_UpdateFunctionUI = ++CODE_INC;               //回调首页方式改变
	public static final int Notify_AddDraft = ++CODE_INC;               			//添加草稿
	public static final int Notify_DeleteDraft = ++CODE_INC;               			//删除草稿
	public static final int Notify_AddPlanDraft = ++CODE_INC;               		//新建周计划草稿
	public static final int Notify_DeletePlanDraft = ++CODE_INC;               		//删除周计划草稿
	public static final int Notify_Feedback = ++CODE_INC;               		    //添加反馈
	public static final int Notify_WaterMarkPic = ++CODE_INC;						//获取水印
	public static final int Notify_LocateMock = ++CODE_INC;							//定位作弊
	public static final int Notify_DraftGroupChanged = ++CODE_INC;					//草稿修改
	public static final int Http_GetWebViewUrl = ++CODE_INC;					//webview获取

	/**
	 * HTTP request codes draw from the same counter as the notification codes above, so a single
	 * switch on the code can tell them apart.
	 */
	public static final int HTTP_Login = ++CODE_INC;
	public static final int HTTP_GetUserDetail = ++CODE_INC;
	public static final int HTTP_GetLocateInfo = ++CODE_INC;
	public static final int HTTP_SendLocateRequst = ++CODE_INC;
	public static final int HTTP_GetLocateResult = ++CODE_INC;
	public static final int HTTP_GetAuth = ++CODE_INC;
	public static final int HTTP_GetAllAuth = ++CODE_INC;
	public static final int HTTP_GetOpauth = ++CODE_INC;
	public static final int HTTP_Daka = ++CODE_INC;
	public static final int HTTP_TuneOff = ++CODE_INC;
	
	public static final int Notify_Privacy_Policy_Agree = ++CODE_INC;
	
	public static final int HTTP_DownloadForObjectName = ++CODE_INC;
	
	
}
