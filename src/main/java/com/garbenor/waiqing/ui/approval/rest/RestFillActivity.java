package com.garbenor.waiqing.ui.approval.rest;

import android.os.Bundle;

import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.ApprovalAddRunner;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsItem;
import com.garbenor.waiqing.ui.approval.ApprovalFillActivity;
import com.garbenor.waiqing_core.R;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * The fill screen of a compensatory-leave (rest) request (function 107, /rest/add), opened by the
 * rest list's add button; its GetRunner loads the user's leave balance and the company's leave
 * settings.
 */
public class RestFillActivity extends ApprovalFillActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner("/rest/add", new ApprovalAddRunner("/rest/add", ApplyItem.class));
	}

	/**
	 * The function's fields (the company's settings of function 107) and the approvers.
	 */
	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		setUseCustomFields();
		new ApprovalFieldsItem("approval_id").addToBuildBottom(this);
	}

	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish("/rest/add", R.string.sumbit_success, buildHttpValuesByFillProvider());
	}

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
