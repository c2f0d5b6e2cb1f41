/*
 * Holds the app's server API paths as relative strings and decides which base server URL they are
 * joined to. An ordered list of servers (base URL plus display name) and a map from base URL to a
 * ServerChangeHandler make up the shared static state. The chosen server's index is stored in
 * shared preferences under KEY_ServerType. initServer installs the handler for the current server
 * at startup, and selectServer or switchServer later uninstall the old handler and install the new
 * one. getCompleteUrl joins whichever base URL is current with a path such as Login.
 */
package com.garbenor.waiqing;

import com.garbenor.core.NameObject;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class URLUtils {
	
	/**
	 * Every path below is relative and only becomes a request URL once getCompleteUrl prefixes it
	 * with the current server's base URL.
	 */
	public static String CheckUpdate = "/update/update";
	
	public static String Login = "/index/login";							//登录
	public static String Logout = "/index/logout";						//注销
	public static String UploadFile = "/common/upfile/index";				//上传文件
	
	public static String Leader = "/index/leader";						//获取直属上级信息
	public static String UserDetail = "/index/info";						//获取用户详细信息
	public static String GetLocateInfo = "/index/location";				//获取定位信息
	
	public static String AgreeLocus = "/locus/agree";						//同意互查轨迹
	public static String UploadLocation = "/locus/timeupload";			//上传定时定位 - 位置信息
	public static String UploadSpecialLocation = "/loc/locus/specialtimeupload";	//上传定时定位 - 位置信息(模拟定位检测)
	public static String UploadTimelyLocation = "/locus/online";			//上传实时定位
	public static String UploadUnusual = "/locus/upstatus";				//上传异动的定位
	
	public static String Org = "/message/branch";							//获得部门接口
	public static String OrgSearch = "/message/searchpeople";				//人员搜索接口
	public static String AddAddressBooks = "/message/colleagueadd";		//添加同事接口
	public static String DeleteAddressBooks = "/message/colleaguedel";	//删除同事接口
	public static String InternalAddressBooks = "/message/colleaguelist";	//内部通讯录接口
	
	public static String SettingModifyAvatar = "/setting/avatar";			//修改头像接口
	public static String SettingModifyPsk = "/setting/pwd";				//修改密码接口
	public static String Setting = "/setting/push";						
	public static String Auth = "/index/auth";
	public static String GetCustomFields = "/index/field";				//获取自定义字段
	public static String GetTempletList = "/templet/base/list";			//获得最新模版
	
	public static String ManageReportSetList = "/chart/manage/get";		//获取报表配置
	public static String ManageReportSet = "/chart/manage/save";			//保存报表配置
	public static String ManageReport = "/manage/home";					//获取首页管理中心
	
	public static String LocusSendLocateRequst = "/Locus/Location";		//发送定位请求
	public static String LocusGetLocateResult = "/Locus/LocationStatus";	//定位结果
	public static String LocusOffDutySummary = "/Locus/OffdutySummary";	//异动统计
	public static String LocusOffDutyDetail = "/Locus/OffdutyDet";		//异动详情
	public static String LocusOrg = "/Locus/Branch";						//轨迹部门接口
	public static String LocusRealTimeLocate = "/loc/locus/onlinelocate";	//实时定位
	public static String LocusRealTimeLocationFix = "/loc/locus/onlinefix";	//实时定位纠偏
	public static String LocusTrack = "/Locus/Track";						//查询轨迹
	public static String LocusTrackAnalysis = "/loc/Locus/LocationAnalyse";				//轨迹分析
	public static String LocusHistory = "/locus/history";					//获取历史轨迹
	public static String LocusHistory2 = "/api/trajectory/findHistoricalTrajectories";	//获取历史轨迹
	public static String LocusUserOffDutyDetail = "/loc/Locus/HistoryOffdutyDet";		//历史轨迹异动详情
	public static String LocusOffDutyList = "/loc/locus/offdutynotification";			//异动通知列表接口
	public static String LocusOffDutyClear = "/loc/locus/clearoffdutynotice";			//异动通知清空
	public static String LocusPowerList = "/loc/Locus/Powerlist";							//权限范围列表
	public static String LocusGetFence = "/loc/Locus/GetFenceList";						//获取围栏列表
	public static String LocusBusinessList = "/loc/Locus/BusinessList";					//获取业务列表
	
	public static String CreateGroup = "/common/group/Create";					  		//创建群
	public static String AddGroupMember = "/common/group/invit";					  		//添加群成员
	
	public static String SetAvoidDisturb = "/common/BaseData/SetAvoidDisturb";		  	//设置免打扰
	public static String GetAvoidDisturbList = "/common/BaseData/GetAvoidDisturbList";  	//获取免打扰列表
		
	public static String GetSafetyPackages = "/common/enter/safetypackage";			  	//获取安全包
	public static String GetSafetyConfig = "/common/enter/safetyconfig";			  		//获取安全策略
	
	public static String WebLogin = "/web/manage/login";						  			//web登录
	
	public static String GetWeatherInfo = "/common/baseData/weather";			  		//获取天气
	public static String GetWeatherWeb = "/common/baseData/weatherWeb";
	public static String GetFunctionIntro = "/special/web";						  		//获取功能介绍
	
	
	
	/**
	 * The handler most recently installed; selectServer calls onServerUnInstalled on it before
	 * replacing it, and it becomes null when the newly chosen URL has no handler.
	 */
	static ServerChangeHandler lastServerHandler;
	
	/**
	 * List position is the server type stored in preferences; each NameObject keeps the base URL
	 * as its id and the display name as its name.
	 */
	static List<NameObject> serverUrls = new ArrayList<NameObject>();
	/**
	 * Keyed by base URL; servers added with a null handler get no entry, so selecting them
	 * installs nothing.
	 */
	static HashMap<String, ServerChangeHandler> mapPrefixToHandler = new HashMap<String, URLUtils.ServerChangeHandler>();
	static{
		// One handler instance is shared by all four servers, so it receives every install and
		// uninstall call; entry 0 is the server release builds always use.
		NormalServerHandler serverHandler = new NormalServerHandler();
		addServer("http://release.example/app", "正式服务器", serverHandler);
		addServer("http://testing.example/app", "测试服务器", serverHandler);
		addServer("http://upgrade.example/app", "升级服务器", serverHandler);
		addServer("http://develop.example/app", "开发服务器", serverHandler);
	}
	
	/**
	 * Must run before requests are built so a handler is installed; it does not uninstall any
	 * earlier handler.
	 */
	public static void initServer(){
		String prefix;
		// Debug builds honour the stored type (default 0), with getHttpPerfix falling back to
		// entry 0 when that type finds no server; other builds ignore the preference and use entry
		// 0.
		if(SystemUtils.isDebug()){
			prefix = getHttpPerfix(getServerType());
		}else{
			prefix = serverUrls.get(0).getId();
		}
		ServerChangeHandler serverHandler = mapPrefixToHandler.get(prefix);
		if(serverHandler != null){
			lastServerHandler = serverHandler;
			serverHandler.onServerInstalled(prefix);
		}
	}

	/**
	 * Cycles to the next server and wraps at the end: with four servers, stored type 3 gives 4,
	 * which is >= 4, so type 0 is chosen, and the toast then names that server.
	 */
	public static void switchServer(){
		int serverType = getServerType();
		int maxServerNum = serverUrls.size();
		int nextServerType = serverType + 1;
		if(nextServerType>=maxServerNum){
			nextServerType = 0;
		}
		selectServer(nextServerType);
		NameObject nameObject = serverUrls.get(nextServerType);
		ToastManager.getInstance(XApplication.getApplication()).show("已切换到" + nameObject.getName());
	}
	
	/**
	 * type must be a valid list index; the preference is written before serverUrls.get runs, so a
	 * bad index is stored and then throws.
	 */
	public static void selectServer(int type) {
		SharedPreferenceDefine.setIntValue(WQSharedPreferenceDefine.KEY_ServerType, 
				type);
		NameObject nameObject = serverUrls.get(type);
		// Uninstalling first means the shared handler always sees an uninstall before the next
		// install.
		if(lastServerHandler != null){
			lastServerHandler.onServerUnInstalled();
		}
		lastServerHandler = mapPrefixToHandler.get(nameObject.getId());
		if(lastServerHandler != null){
			lastServerHandler.onServerInstalled(nameObject.getId());
		}
	}
	
	/**
	 * Returns 0, the first server, when no type has ever been saved.
	 */
	public static int getServerType(){
		return SharedPreferenceDefine.getIntValue(WQSharedPreferenceDefine.KEY_ServerType, 
				0);
	}
	
	/**
	 * Inserting shifts every later entry up one, so a stored server type can then point at a
	 * different server; a URL added twice appears twice in the list but keeps only the last
	 * handler.
	 */
	public static void addServer(String url,String name,ServerChangeHandler serverHandler,int index){
		serverUrls.add(index, new NameObject(url, name));
		if(serverHandler != null){
			mapPrefixToHandler.put(url, serverHandler);
		}
	}
	
	public static void addServer(String url,String name,ServerChangeHandler serverHandler){
		serverUrls.add(new NameObject(url,name));
		if(serverHandler != null){
			mapPrefixToHandler.put(url, serverHandler);
		}
	}
	
	/**
	 * The handler mapping is dropped only when the list reports that an entry was removed.
	 */
	public static void removeServer(String url){
		if(serverUrls.remove(new NameObject(url))){
			mapPrefixToHandler.remove(url);
		}
	}
	
	/**
	 * After this, getHttpPerfix has no entry 0 to fall back to and throws until a server is added
	 * again.
	 */
	public static void clearServer(){
		serverUrls.clear();
		mapPrefixToHandler.clear();
	}
	
	public static String getHttpPerfix(int serverType){
		// When WUtils.getItem gives null for this type, the first server's URL is used instead.
		NameObject serverObj = WUtils.getItem(serverType, serverUrls);
		if(serverObj == null){
			return serverUrls.get(0).getId();
		}
		return serverObj.getId();
	}
	
	public static String getCompleteUrl(String url) {
		// Example: with stored type 1 and the static servers, Login yields the second server's
		// base URL followed by /index/login.
		return (new StringBuilder()).append(getHttpPerfix(getServerType())).append(url).toString();
	}
	
	/**
	 * Callbacks for server changes: onServerInstalled receives the newly chosen base URL, and
	 * onServerUnInstalled is called on the previous handler before the switch.
	 */
	public static interface ServerChangeHandler{
		public void onServerInstalled(String id);
		public void onServerUnInstalled();
	}
	
	public static final String UpMockInfo = "/api/anticheat/performAntiCheatCheck";		//上传防作弊
	
	public static final String GetAndroidAuthUrl = "/loc/phoneSet/getAndroidAuthUrl";		//获取权限设置提示界面
	
	public static final String GetLanguagePack = "/index/getLanguagePack";		//获取语言包
	
	//体验中心
	public static final String ExperienceCenter = "/fun/expenter";
	public static final String Guidance = "/index/guidance";		//功能引导数据获取
	public static final String HasExperience = "/experience/hasenter";
	public static final String GetVerifyCode = "/experience/code";		//获取登录验证码
	public static final String SubmitVerifyCode = "/experience/login";		//提交登录验证码
	public static final String UploadFunTime = "/experience/funtime";		//上传功能时长
	
	//功能介绍
	public static final String BusinessAnalyze = "/fun/analyze";		//经营分析介绍
	public static final String SecurityGuide = "/fun/security";		//安全指引介绍
	public static final String FunIntro = "/fun/intro";		//功能简介
	
	//抽查任务
	public static final String CompleteTask = "/api/randomSpotCheckTask/completeTask";		//完成抽查任务
	public static final String GetUnfinishedTasks = "/api/randomSpotCheckTask/getUnfinishedTasks";		//获取未完成的抽查任务
	
	//精准定位
	public static final String LocateAppBlackList = "/common/enter/iosblacklist";	//ios应用黑名单
	
	//审批查询
	public static final String ApprovalSearch = "/approve/diyapprove/search";
	
	public static final String Opauth = "/index/opauth";	//获取用户业务审批权限
	
	//修改员工照片
	public static final String GetPhotoSet = "/hold/photo/photoSet";	//获取照片设置
	
	//人脸识别设置
	public static final String SettingIndex = "/facerecognition/setting/index";	//获取人脸识别设置
	public static final String FaceJudge = "/facerecognition/face/judge";	// 人脸识别完成后,判断是否签到此次人脸识别 
	
	public static final String GetChatRecord = "/message/gethistory";	//获取聊天记录
	
	public static final String OfflineClientDownload = "/offline/downclient";	//下载离线客户
	public static final String OfflineStoreDownload = "/offline/downpatrol";	//下载离线门店
	public static final String OfflineGoodsDownload = "/offline/downgoods";	//下载离线商品
	public static final String OfflineRecordDownload = "/offline/downclientorder";	//下载离线拜访记录
	public static final String PatrolUpload = "/offline/uppatrol";	//上传巡店
	
	public static final String NewGetWatermark = "/takepictures/watermark/getSet";			//获取水印设置
	public static final String SaveDraft = "/visit/draft";	//保存草稿
	public static final String UserDirectLeader = "/common/companyBiz/GetDirectLeader";		//直属上级领导
	public static final String Feedback = "/QuestionFeedback/Sendmsg";	//反馈
	public static final String SearchSubordinate = "/index/searchsubordinate";     //查询员工
	public static final String Subordinate = "/index/subordinate";    //获取员工
	public static final String NoticeBulletin = "/message/noticelist";      //获取通知列表
	public static final String NoticeBulletinDetail = "/message/getnotice";      //获取通知详情
	public static final String BaseDataField = "/common/baseData/field";      //获取公共字段
	public static final String SetFavs = "/common/baseData/favorites";      // 设置公共字段
	public static final String GetServer = "/special/getapi";
	public static final String SycnChat = "/message/sync";
}
