package com.garbenor.waiqing.ui.shopinspection.reportdetail;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.report.arrival.ArrivalWaitActivity;

import java.util.HashMap;

/**
 * The arrival module (fun 16) of a store's report detail (StorePlanReportDetailTabActivity):
 * the deliveries awaiting arrival at the store, the client of the "cli_id" extra.
 */
public class ReportArrivalTabActivity extends ArrivalWaitActivity implements HttpParamActivityPlugin{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		registerPlugin(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		String cliId = getIntent().getStringExtra("cli_id");
		if(!TextUtils.isEmpty(cliId)){
			params.put("cli_id", cliId);
		}
	}
}
