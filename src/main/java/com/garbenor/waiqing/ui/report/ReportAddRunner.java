package com.garbenor.waiqing.ui.report;

import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleBaseRunner;
import com.garbenor.waiqing.ui.shopinspection.ShopInspectionUtils;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/**
 * Submits a new report: the fill screen's values (the event's HashMap param) and, for a report
 * made during a store patrol (a PatrolParams param), the patrol's values. Returns the response.
 */
public class ReportAddRunner extends SimpleBaseRunner{

	public ReportAddRunner(String url) {
		super(url);
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		event.addReturnParam(doPost(event, mUrl, new RequestParams(buildValues(event))));
		event.setSuccess(true);
	}
	
	@SuppressWarnings("unchecked")
	static HashMap<String, String> buildValues(Event event){
		HashMap<String, String> params = event.findParam(HashMap.class);
		HashMap<String, String> values = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
		PatrolParams patrolParams = event.findParam(PatrolParams.class);
		if(patrolParams != null){
			ShopInspectionUtils.patrolParamsToHashMap(patrolParams, values);
		}
		return values;
	}
}
