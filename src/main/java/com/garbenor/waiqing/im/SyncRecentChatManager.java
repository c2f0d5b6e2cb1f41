package com.garbenor.waiqing.im;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.IMGlobalSetting;
import com.garbenor.waiqing.URLUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings a conversation's history from the server (HTTP_GetChatRecord, params: the conversation id
 * and its from type): the conversation's messages are replaced by the server's, all read. A system
 * conversation (constant id) takes its name from its SyncConstantIdNameProvider.
 */
public class SyncRecentChatManager {

	static{
		AndroidEventManager.getInstance().registerEventRunner(EventCode.HTTP_GetChatRecord, new GetChatRecordRunner());
	}

	public static String getConstantIdName(String id){
		for(SyncConstantIdNameProvider p : XApplication.getManagers(SyncConstantIdNameProvider.class)){
			if(p.accept(id)){
				return p.getName();
			}
		}
		return null;
	}

	private static class GetChatRecordRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			String id = (String)event.getParamAtIndex(0);
			Integer fromType = event.findParam(Integer.class);
			RequestParams params = new RequestParams();
			params.put("id", id);
			params.put("type", String.valueOf(fromType == null ? 1 : fromType));
			JSONObject jo = doPost(event, URLUtils.GetChatRecord, params);
			JSONArray ja = jo.optJSONArray("data");
			AndroidEventManager.getInstance().runEvent(EventCode.DB_DeleteMessage, id);
			String constantName = getConstantIdName(id);
			for(int i = 0;ja != null && i < ja.length();i++){
				JSONObject item = ja.getJSONObject(i);
				XMessage m = IMGlobalSetting.msgFactory.createXMessage(XMessage.buildMessageId(), XMessage.TYPE_TEXT);
				m.setUserId(id);
				m.setUserName(constantName == null ? item.optString("nick") : constantName);
				m.setFromSelf(IMKernel.isLocalUser(item.optString("from")));
				m.setContent(item.optString("content"));
				m.setSendTime(item.optLong("time") * 1000);
				m.setReaded(true);
				AndroidEventManager.getInstance().runEvent(EventCode.HandleRecentChat, m);
			}
			event.setSuccess(true);
		}
	}

	/**
	 * Names a system conversation it knows.
	 */
	public static interface SyncConstantIdNameProvider extends AppBaseListener{
		public boolean accept(String constantId);

		public String getName();
	}
}
