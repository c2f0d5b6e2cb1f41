package com.garbenor.waiqing.face.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

/**
 * Logs a face comparison left without a verdict. The event code is the log path; the param is
 * what the comparison was for.
 */
public class AddCompareFaceLogRunner extends XHttpRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		RequestParams params = new RequestParams();
		params.put("for", (String) event.getParamAtIndex(0));
		doPost(event, event.getStringCode(), params);
		event.setSuccess(true);
	}
}
