/*
 * Posts two empty requests in turn, the settings index and then the filter-point script, returns
 * both JSON results on the event and marks it successful.
 */
package com.garbenor.waiqing.track.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import org.json.JSONObject;

public class SettingIndexAndFilterPointsJsRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		JSONObject indexObj = doPost(event, "/drivingreimbursement/setting/index", new RequestParams());
		JSONObject filterPointObj = doPost(event, "/drivingreimbursement/record/getFilterPointJs", new RequestParams());
		// The index result is added before the filter-point result, so their order among the
		// return params follows these two calls.
		event.addReturnParam(indexObj);
		event.addReturnParam(filterPointObj);
		event.setSuccess(true);
	}

}
