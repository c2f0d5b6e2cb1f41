/*
 * Acts as an HTTP intercept handler that swaps local file paths in request parameters for uploaded
 * URLs. Callers mark a parameter with flagPostFile, which stores the original path under the
 * parameter key plus a suffix. When a request passes through onInterceptHandleHttp, each parameter
 * carrying that suffix causes the matching parameter's paths to be uploaded via an HTTP_PostFile
 * event. The returned URLs then replace those paths.
 */
package com.garbenor.waiqing.http;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpInterceptHandler;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.FileHelper;
import com.garbenor.waiqing.Propertys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFileHttpManager implements HttpInterceptHandler{
	
	/**
	 * Created eagerly, so the constructor's addManager registration runs once, when the class is
	 * first used.
	 */
	private static PostFileHttpManager instance = new PostFileHttpManager();
	
	public static PostFileHttpManager instance(){
		return instance;
	}

	private PostFileHttpManager(){
		XApplication.addManager(this);
	}
	
	/**
	 * The suffix marks a flag parameter, e.g. a parameter pics is flagged by pics_postfile_fail,
	 * whose value is the original path.
	 */
	private static final String PostFileFlag_Fail = "_postfile_fail";
	
	public void flagPostFile(Propertys p,String key,String originalPath){
		p.put(key + PostFileFlag_Fail, originalPath);
	}
	
	@Override
	public JSONObject onInterceptHandleHttp(XHttpRunner runner, Event event, String action_url, RequestParams reqParams)
			throws Exception {
		reqParams.getParamsList().forEach((nameValuePair)->{
			String name = nameValuePair.getName();
			String value = nameValuePair.getValue();
			if(name.endsWith(PostFileFlag_Fail)){
				// Strips the suffix to get the real parameter name: pics_postfile_fail becomes
				// pics.
				name = name.substring(0, name.length() - PostFileFlag_Fail.length());
				if(!TextUtils.isEmpty(value)){
					String param = reqParams.getUrlParams(name);
					if(!TextUtils.isEmpty(param)){
						try{
							// The value is first read as a JSON array of objects with a pic field
							// or of plain path strings; if it is not an array, or an object lacks
							// pic, the catch branch treats the whole value as one path.
							JSONArray ja = new JSONArray(param);
							JSONArray ja2 = new JSONArray();
							for(int i = 0;i < ja.length();i++){
								Object item = ja.get(i);
								if(item instanceof JSONObject){
									JSONObject itemJson = (JSONObject)item;
									String pic = itemJson.getString("pic");
									String post_file_path = getFileUrl(pic, value);
									// Object items are kept even when the upload fails, with pic
									// set to empty, whereas failed string items are dropped.
									itemJson.put("pic", post_file_path);
									ja2.put(itemJson);
								}else if(item instanceof String){
									String url = getFileUrl((String)item, value);
									if(!TextUtils.isEmpty(url)){
										ja2.put(url);
									}
								}
							}
							reqParams.put(name, ja2.toString());
						}catch (JSONException e) {
							String post_file_path = getFileUrl(param, value);
							reqParams.put(name, post_file_path);
						}
					}
				}
			}
		});
		
		// Always returns null; the handler's only effect is rewriting reqParams in place.
		return null;
	}
	
	private String getFileUrl(String url,String originalPath){
		// Empty values and values already starting with http are returned unchanged; only local
		// paths trigger an upload.
		if(!TextUtils.isEmpty(url) && !url.startsWith("http")){
			if(FileHelper.isFileExists(url)){
				// The returned event is checked immediately, and its return param 0 is taken as
				// the uploaded URL.
				Event e = AndroidEventManager.getInstance().runEvent(EventCode.HTTP_PostFile, originalPath,url);
				if(e.isSuccess()){
					String postUrl = (String)e.getReturnParamAtIndex(0);
					FileLogger.getInstance("info").log("PostFileHttpManager rePostFile path:" + url
						+ " success url:" + postUrl);
					url = postUrl;
				}else{
					FileLogger.getInstance("info").warn("PostFileHttpManager rePostFile path:" + url
							+ " fail:" + e.getFailMessage());
					url = "";
				}
			}else{
				FileLogger.getInstance("info").warn("PostFileHttpManager check path:" + url
						+ " not Exists");
				// A failed upload and a missing file both yield an empty string, which the caller
				// uses to drop or blank the entry.
				url = "";
			}
		}
		
		return url;
	}
}
