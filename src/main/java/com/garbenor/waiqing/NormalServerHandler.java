package com.garbenor.waiqing;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.model.ServerInfo;

import org.json.JSONObject;

/**
 * Installs a base url of URLUtils: the "/special/getapi" event then asks that server which API
 * server serves the company (params: company name). Leaving a base url forgets the company's
 * server found through it.
 */
public class NormalServerHandler implements URLUtils.ServerChangeHandler{

	@Override
	public void onServerInstalled(String id) {
		AndroidEventManager.getInstance().registerEventRunner(URLUtils.GetServer, new GetServerRunner(id));
	}

	@Override
	public void onServerUnInstalled() {
		WQApplication.setServerInfo(null);
		ServerInfo.delete();
	}

	private static class GetServerRunner extends XHttpRunner{
		private final String mPrefix;

		public GetServerRunner(String prefix) {
			mPrefix = prefix;
		}

		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams params = new RequestParams();
			params.add("com_name", (String)event.getParamAtIndex(0));
			JSONObject json = doPost(event, mPrefix + URLUtils.GetServer, params);
			ServerInfo info = JsonParseUtils.buildObject(ServerInfo.class, json);
			event.addReturnParam(info);
			event.setSuccess(info != null);
		}
	}
}
