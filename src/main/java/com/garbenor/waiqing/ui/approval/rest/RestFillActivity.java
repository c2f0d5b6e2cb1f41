package com.garbenor.waiqing.ui.approval.rest;

import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.ui.approval.ApprovalFillActivity;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * The fill screen of a compensatory-leave (rest) request; its GetRunner loads the user's leave
 * balance and the company's leave settings.
 */
public class RestFillActivity extends ApprovalFillActivity {

	/**
	 * Gets the user's vacation info ({"info": balances, "setting": leave settings,
	 * "leave_submit_limit"}, read under "data" when the answer carries it there) and returns it.
	 */
	public static class GetRunner extends XHttpRunner {

		private final String mUrl;

		public GetRunner(String url) {
			mUrl = url;
		}

		@Override
		public void onEventRun(Event event) throws Exception {
			JSONObject jo = doPost(event, mUrl, new RequestParams());
			JSONObject data = jo.optJSONObject("data");
			event.addReturnParam(data == null ? jo : data);
			event.setSuccess(true);
		}
	}
}
