/*
 * Runs the inherited detail request, then lets plugins registered under function id "111" act on
 * the same event, each receiving this runner. Finally it posts the local user id to
 * "/user/auth/list" and, when the reply holds "auth_list", attaches a DakaAuth to the event's
 * return parameters.
 */
package com.garbenor.daka.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.daka.DakaAuth;
import com.garbenor.daka.DakaInterruptPlugin;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.function.FunctionManager;

import org.json.JSONObject;

public class ClassSummaryRunner extends SimpleGetDetailRunner{

	public ClassSummaryRunner(String httpTaskKey, Class<?> clazz) {
		super(httpTaskKey, clazz);
	}
	
	@Override
	public void onEventRun(Event event) throws Exception {
		super.onEventRun(event);
		for(DakaInterruptPlugin plugin : FunctionManager.getFunIdPlugins("111", DakaInterruptPlugin.class)){
			plugin.classSummaryRunnerOnEventRunInterrupt(event, this);
		}
		
		try{
			RequestParams params = new RequestParams();
			params.put("uid", IMKernel.getLocalUser());
			JSONObject jsonObject = doPost(event, "/user/auth/list", params);
			if(jsonObject.has("auth_list")){
				DakaAuth auth = new DakaAuth();
				// presenceAdmin defaults to 1 when "auth_list" lacks that key.
				auth.presenceAdmin = jsonObject.getJSONObject("auth_list").optInt("presenceAdmin", 1);
				event.addReturnParam(auth);
			}
		}catch(Exception e){
			// Request or parse failures are only logged, so the event keeps whatever the earlier
			// steps added but gets no DakaAuth.
			e.printStackTrace();
		}
	}
}
