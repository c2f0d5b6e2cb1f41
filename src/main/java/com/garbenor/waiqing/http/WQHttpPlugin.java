package com.garbenor.waiqing.http;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.StringIdException;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpCommonParamsIntercepter;
import com.garbenor.core.http.XHttpException;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQUserSharedPreferenceDefine;
import com.garbenor.waiqing.model.ServerInfo;
import com.garbenor.waiqing_core.R;

public class WQHttpPlugin implements HttpCommonParamsIntercepter{

	private static WQHttpPlugin instance = new WQHttpPlugin();
	
	public static WQHttpPlugin getInstance(){
		return instance;
	}
	
	private WQHttpPlugin(){
		
	}
	
	@Override
	public String onInterceptAddCommonParams(Event e, String url,RequestParams params) throws Exception {
		if(!e.isEventCode("/special/getapi")){
			boolean bFullUrl = url.startsWith("http");
			boolean bUserInitial = IMKernel.getInstance().isUserInitial();
			if(bUserInitial || !bFullUrl){
				boolean bAddCommons = bUserInitial ? e.getEventCode() != WQEventCode.HTTP_Login
						: e.getEventCode() != WQEventCode.HTTP_Login && !bFullUrl;
				
				if(bAddCommons){
					long lLoginTime = WQUserSharedPreferenceDefine.getLongValue("login_time", 0);
					if(XApplication.getFixSystemTime() - lLoginTime > 24*60*60*1000){
						WQApplication.setServerInfo(null);
					}
				}
				ServerInfo sinfo = WQApplication.requestGetServerInfo(bAddCommons, "common");
		    	if(sinfo == null){
		    		if(WQApplication.getServerInfoFail() instanceof XHttpException){
		    			throw WQApplication.getServerInfoFail();
		    		}
		    		throw new StringIdException(R.string.toast_disconnect);
		    	}
		    	if(TextUtils.isEmpty(params.getUrlParams("com_id"))){
		    		params.add("com_id", sinfo.com_id);
		    	}
		    	if(!bFullUrl){
					if (params.useJsonStreamer() || url.equals("/api/files/upload")) {
						if (SystemUtils.isDebug() && URLUtils.getServerType() != 0){
							url = System.getProperty("waiqing.apiv2test", "http://apiv2test.service.example") + url;
						}else {
							url = System.getProperty("waiqing.apiv2", "https://apiv2.service.example") + url;
						}
					} else {
						if (sinfo.url.endsWith("/") || url.startsWith("/")) {
							url = sinfo.url + url;
						} else {
							url = sinfo.url + "/" + url;
						}
					}
		    	}
			}
		}
		return url;
	}
}
