package com.garbenor.waiqing.ui.report;

import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.impl.SimpleBaseRunner;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/**
 * Submits a modified report: as ReportAddRunner, plus the id of the report being modified (the
 * event's IDObject param) when the values carry none.
 */
public class ReportModifyRunner extends SimpleBaseRunner{

	public ReportModifyRunner(String url) {
		super(url);
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		HashMap<String, String> values = ReportAddRunner.buildValues(event);
		IDObject item = event.findParam(IDObject.class);
		if(item != null && !values.containsKey("id")){
			values.put("id", item.getId());
		}
		event.addReturnParam(doPost(event, mUrl, new RequestParams(values)));
		event.setSuccess(true);
	}
}
