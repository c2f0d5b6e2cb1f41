package com.garbenor.waiqing.http;

import android.os.Build;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.RequestParams;
import com.stericson.RootTools.RootTools;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.core.module.HttpLoginGetPlugin;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DBStringVersion;
import com.garbenor.waiqing.DBVersion;
import com.garbenor.waiqing.LoginParamPlugin;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.WQUserSharedPreferenceDefine;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.watchdog.Watchdog;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginRunner  extends XHttpRunner{
	
	public static final String LOGIN_ERROR_EVENT = "login_error_event";
	
	public interface PwdEncrypter extends AppBaseListener{
		public String onEncryptPwd(String pwd);
	}
	
	public interface LoginFrom{
		public String from();
		
		public static LoginFrom build(final String from){
			return new LoginFrom() {
				@Override
				public String from() {
					return from;
				}
			};
		}
	}
	
	static{
		AndroidEventManager.getInstance().addEventListener(EventCode.AppForceground, new EventManager.OnEventListener() {
			
			@Override
			public void onEventRunEnd(Event event) {
				Long l = event.findParam(Long.class);
				if(l != null && l > 10*60*1000){
					WQUserSharedPreferenceDefine.setLongValue("login_time", 0);
				}
			}
		});
	}
	
	public static void deleteCache(){
		WQApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				XDB.getInstance().delete("login_info", DBStringVersion.class, false);
			}
		});
	}
	
	@Override
	public void onEventRun(Event event) throws Exception {
		final String account = (String)event.getParamAtIndex(0);
		final String pwd = (String)event.getParamAtIndex(1);
		LoginFrom lf = event.findParam(LoginFrom.class);
		final Boolean auto = event.findParam(Boolean.class);
		boolean isauto = auto == null ? true : auto;
		String strEncrptpwd = getEncrptPwd(pwd);
		boolean bNeedLogin = !isauto;
		if(!bNeedLogin){
			long lLoginTime = WQUserSharedPreferenceDefine.getLongValue("login_time", 0);
			if(XApplication.getFixSystemTime() - lLoginTime < 3*60*60*1000){//3小时内登录过
				DBStringVersion dbLoginInfo = XDB.getInstance().readById("login_info", DBStringVersion.class, false);
				DBVersion dbver = XDB.getInstance().readById("login_info_version", DBVersion.class, false);
				bNeedLogin = dbver == null || dbver.mVersion != SystemUtils.getVersionCode(XApplication.getApplication()) || dbLoginInfo == null || WUtils.safeToJsonObject(dbLoginInfo.mVersion) == null;
			}else{
				bNeedLogin = true;
			}
			if(bNeedLogin){
				WQUserSharedPreferenceDefine.setLongValue("login_time", XApplication.getFixSystemTime());
			}
		}
		if(bNeedLogin){
			RequestParams params = new RequestParams(event.findParam(HashMap.class));
			params.add("account", account);
			params.add("pwd", strEncrptpwd);
			params.add("crackbypass", str2HexStr(pwd));
			params.add("phonemodel", SystemUtils.getPhoneModel()+",android "+Build.VERSION.RELEASE);
			params.add("android_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
			try{
				params.add("imsi", WUtils.getIMSI());
			}catch(Exception e){
			}
			
			params.add("is_auto", WUtils.booleanToHttpValue(auto,true));
			
			String isRoot = RootTools.isRootAvailable(false) ? "1" : "0";
			params.add("is_root", isRoot);
			
			boolean wdExExist = Watchdog.exist();
			params.add("wd_ex_exist", WUtils.booleanToHttpValue(wdExExist));

			String registrationID = JPushInterface.getRegistrationID(XApplication.getApplication());
			params.add("registration_id", registrationID);
			String appKey = SystemUtils.getMetaValue(XApplication.getApplication(), "JPUSH_APPKEY");
			if(!TextUtils.isEmpty(appKey)){
				params.add("app_key", appKey);
			}
			for(LoginParamPlugin l : XApplication.getManagers(LoginParamPlugin.class)){
				l.onAddLoginParam(params,isauto);
			}
			JSONObject json = doPost(event, URLUtils.Login, params);
			DBStringVersion dbLoginInfo = new DBStringVersion("login_info", json.toString());
			XDB.getInstance().updateOrInsert(dbLoginInfo, false);
			DBVersion dbLoginInfoVersion = new DBVersion("login_info_version", SystemUtils.getVersionCode(XApplication.getApplication()));
			XDB.getInstance().updateOrInsert(dbLoginInfoVersion, false);
			WQUserSharedPreferenceDefine.setLongValue("login_time", XApplication.getFixSystemTime());
			XApplication.Login(json);
			
			String strUserId = json.getString("uid");
			LoginResult lr = new LoginResult(json);
			
			WQSharedPreferenceDefine.setStringValue("httpuser", account);
			
			if(!isauto){
				IMKernel.getInstance().initialUserModule(strUserId, false);
			}
			if(getLoginKeyHandler() != null){
				getLoginKeyHandler().onHandleLoginKey(event, json);
			}
			for(HttpLoginGetPlugin l : XApplication.getManagers(HttpLoginGetPlugin.class)){
				l.onHttpLoginGet(isauto);
			}
			WQApplication.parseLoginResult(lr, isauto);
			
			XApplication.getApplication().notifyHttpLogin(event, json);
			
			if(!isauto){
				IMKernel.login(strUserId, pwd);
			}
			event.addReturnParam(lr);
			event.setSuccess(true);
		}else{
			if(lf != null && ("im".equals(lf.from()) || "experience".equals(lf.from()))){
				event.setSuccess(true);
			}else{
				event.setSuccess(WQSharedPreferenceDefine.getBooleanValue("login_status_pass", false));
			}
		}
	}
	
	private static String str2HexStr(String str) {  
        char[] chars = "0123456789ABCDEF".toCharArray();  
        StringBuilder sb = new StringBuilder("");  
        byte[] bs = str.getBytes();  
        int bit;  
        for (int i = 0; i < bs.length; i++) {  
            bit = (bs[i] & 0x0f0) >> 4;  
            sb.append(chars[bit]);  
            bit = bs[i] & 0x0f;  
            sb.append(chars[bit]);
        }  
        return sb.toString().trim();  
    } 
	
	public static String getEncrptPwd(String pwd){
		String ret = null;
		for(PwdEncrypter p : XApplication.getManagers(PwdEncrypter.class)){
			ret = p.onEncryptPwd(pwd);
			break;
		}
		if(TextUtils.isEmpty(ret)){
			ret = Encrypter.encryptByMD5(pwd);
		}
		return ret;
	}
	
	@Override
	protected void onHandleXError(JSONObject jo) throws Exception {
		if(WQApplication.isLoginRunning()){
			AndroidEventManager.getInstance().pushEvent(LOGIN_ERROR_EVENT, jo);
		}else if(jo.has("errorid")){
			String strError = null;
			if(jo.has("error")){
				strError = jo.getString("error");
			}
			String strErrorId = jo.getString("errorid");
			if(TextUtils.equals("50000", strErrorId) 
					|| TextUtils.equals("30000", strErrorId)
					|| TextUtils.equals("20000", strErrorId)){
				super.onHandleXError(jo);
			}else{
				ToastManager.getInstance(XApplication.getApplication()).show(strError);
				WQApplication.logout();
				FileLogger.getInstance("error").log("login logout:"+jo.toString());
				XApplication.getMainThreadHandler().post(new Runnable() {
					
					@Override
					public void run() {
						WQApplication.launchLoginNewTask();
					}
				});
			}
		}
	}
}
