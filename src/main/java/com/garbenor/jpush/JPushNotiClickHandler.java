/*
 * Handles a tap on a push notification by reading its payload from the intent's data URI, or else
 * from its "JMessageExtra" extra, and logging it. If the payload's nested extras hold a log id and
 * a local user is set, it pushes an event on the shared AndroidEventManager. ClickRunner runs that
 * event as an HTTP POST that carries the log id. onEventRunEnd logs the outcome, including the
 * returned JSON on success.
 */
package com.garbenor.jpush;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.vivo.push.PushClient;
import com.vivo.push.listener.IPushQueryActionListener;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushNotiClickHandler implements EventManager.OnEventListener {
	
	/**
	 * Serves as both the event code and the POST path.
	 */
	private static String pushAck = "/loc/report/pushAck";
	
	private static final String KEY_LOG_ID = "jpush_log_id";
	private static final String KEY_EXTRAS = "n_extras";
	
	/**
	 * The intent must not be null, since it is dereferenced at once.
	 */
	public static void pushAckWithData(Intent intent){
		
		String content = null;
		if(intent.getData() != null){
			content = intent.getData().toString(); 
		}
		// Extras are read only when the data URI is absent or its text is empty.
		if (TextUtils.isEmpty(content)){
			if (intent.getExtras() != null){
				content = intent.getExtras().getString("JMessageExtra");
			}
		}
		Log.w("JPushNotiClickHandler","msg content is " + content);
		FileLogger.getInstance("info")
		.log("Clicked JPush Noti, Data:" + content);
		// This query is asynchronous and only logged; the acknowledgement below does not wait for
		// it.
		PushClient.getInstance(XApplication.getApplication()).getRegId(new IPushQueryActionListener() {
			
			@Override
			public void onSuccess(String regId) {
				FileLogger.getInstance("jiguang").log("onSuccess regid:" + regId);
			}
			
			@Override
			public void onFail(Integer code) {
				FileLogger.getInstance("jiguang").log("onFail integer:" + code);
			}
		});
		
		if (content != null){
			AndroidEventManager eventManager = AndroidEventManager.getInstance();
			eventManager.registerEventRunner(pushAck, new ClickRunner());
			try {
				//解析notification，如果解析成功才上报
				JSONObject jo = new JSONObject(content);
				String extras = jo.optString(KEY_EXTRAS);
				JSONObject jo2 = new JSONObject(extras);
				String logId = jo2.optString(KEY_LOG_ID);
				// Both a signed-in local user and a non-empty log id are required, otherwise
				// nothing is sent.
				if (!TextUtils.isEmpty(IMKernel.getLocalUser()) && !TextUtils.isEmpty(logId)){
					eventManager.pushEvent(pushAck, logId);
				}
			} catch (JSONException e) {
				Log.w("JPushNotiClickHandler","parse notification error");
			}
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		if (event.isSuccess()) {
			// Index 0 is the JSONObject that ClickRunner added after its POST.
			JSONObject jo = (JSONObject)event.getReturnParamAtIndex(0);
			Log.d("JPushNotiClickHandler",jo.toString());
			FileLogger.getInstance("jiguang").log("JPush: pushAck Success");
		}else {
			FileLogger.getInstance("jiguang").log("JPush: pushAck Fail");
		}
	}
	
	static class ClickRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			// Any HashMap param on the event seeds the request before the log id is added.
			String logId = (String) event.getParamAtIndex(0);
			RequestParams params = new RequestParams(event.findParam(HashMap.class));
			params.add(KEY_LOG_ID, logId);
			JSONObject result = doPost(event, pushAck, params);
			event.addReturnParam(result);
			// Reached only if doPost did not throw.
			event.setSuccess(true);
		}
	}
	
}
