/*
 * Shared constants: key strings, upload type codes sent as strings, visibility and permission
 * codes, business type codes and location source codes. It also holds a counter that hands out
 * notification IDs.
 */
package com.garbenor.waiqing;

public class Constant {

	/**
	 * Seed for generateNotificationID. The pre-increment makes the first ID 1501, then 1502 and so
	 * on. The count starts again from 1500 each time the class is loaded in a new process.
	 */
	private static int Notification_IDBase = 1500;
	
	public static final String FILE_LOGGER_PACKAGE_NAME = "pkginfo";
	
	//=======================Extra关键字定义
	public static final String Extra_Title = "title";
	/**
	 * A value here is the literal key string. Code that writes under a key and code that reads it
	 * both use the constant, so changing a value changes both ends together.
	 */
	public static final String Extra_Url = "url";
	public static final String Extra_Id = "id";
	public static final String Extra_Detail = "data";
	public static final String Extra_GetAuth = "get_auth";
	public static final String Extra_Draft = "draft";
	public static final String Extra_Offline = "offline";
	public static final String Extra_ViewType = "view_type";
	public static final String Extra_Choose = "choose";
	public static final String Extra_Return_Data = "result";
	public static final String Extra_TemplateId = "templateId";
	public static final String Extra_TemplateId_Force = "templateId_force";
	public static final String Extra_DefaultValues = "default_values";
	public static final String Extra_DefaultItem = "default_item";
	public static final String Extra_FillLaunchFieldsId = "fill_launch_fields_id";
	public static final String Extra_MultiChoose = "multichoose";
	public static final String Extra_PartId = "part_id";
	public static final String Extra_MinTime = "min_time";
	public static final String Extra_MaxTime = "max_time";
	public static final String Extra_PlanType = "plan_type";
	public static final String Extra_FunId = "fun_id";
	public static final String Extra_ParentFunId = "parent_fun_id";
	public static final String Extra_CanChooseEmpty = "can_choose_empty";
	public static final String Extra_AddFindBtn = "add_find_btn";
	//=======================上传类型定义
	public final static String UploadType_Avatar = "1";//头像
	/**
	 * Upload types are strings "1" to "6", not ints, so compare them with equals rather than ==.
	 */
	public final static String UploadType_Im = "2";//聊天
	public final static String UploadType_Image = "3";//图片
	public final static String UploadType_Voice = "4";//语音
	public final static String UploadType_Video = "5";//视频
	public final static String UploadType_Attachment = "6";//附件
	//=========================业务权限定义
	public static final int ViewType_Forbid = 0;//不可见
	/**
	 * The codes skip 6 to 9. ViewType_My2 is 10 but carries the same label as ViewType_My (3), so
	 * a check for "own only" has to test both values.
	 */
	public static final int ViewType_ALL = 1;//全部可见
	public static final int ViewType_Sub = 2;//下属可见
	public static final int ViewType_My = 3;//自己可见
	public static final int ViewType_Custom1 = 4;//自定义1
	public static final int ViewType_Custom2 = 5;//自定义2
	public static final int ViewType_My2 = 10;//自己可见
	//=========================业务类型定义
	public static final int BizType_ClientVisit = 2;//外勤
	/**
	 * The business codes are not contiguous: 2, then 9 to 13. ClientVisit and Photo share the same
	 * label.
	 */
	public static final int BizType_Photo = 9;//外勤
	public static final int BizType_Display = 10;//布置
	public static final int BizType_Compete = 11;//竞品
	public static final int BizType_Summary = 12;//汇总
	public static final int BizType_Lostvisit = 13;//未拜访
	//=========================操作权限定义
	public static final int AuthType_View = 1;//查看权限
	/**
	 * The operation codes run from 1 to 6 with no gaps.
	 */
	public static final int AuthType_Add = 2;//新建权限
	public static final int AuthType_Edit = 3;//编辑权限
	public static final int AuthType_Delete = 4;//删除权限
	public static final int AuthType_Plan = 5;//制定计划
	public static final int AuthType_Approval = 6;//审批
	//=========================grid数据成员值定义
	public static final String Feedback_ID = "support";//意见反馈Id
	
	//=========================定位类型
	public static final int LocationType_BaseStation = 1;//基站定位
	/**
	 * Sources 1 to 5 are contiguous; CornerFill jumps to 10.
	 */
	public static final int LocationType_Wifi = 2;//WiFi定位
	public static final int LocationType_GPS = 3;//GPS
	public static final int LocationType_Mix = 4;//系统返回
	public static final int LocationType_Mock = 5;//模拟定位
	public static final int LocationType_CornerFill = 10;//四角填充定位
	
	
	//===============================Notification ID 生成
	
	public static final int generateNotificationID(){
		// Each call bumps the shared static seed and returns the new value. IDs are therefore
		// distinct only within one process lifetime.
		return ++Notification_IDBase;
	}
}
