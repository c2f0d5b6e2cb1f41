/*
 * Posts the caller's map to the visit-process lookup and returns the data array without parsing
 * it. optJSONArray yields null when data is missing or is not an array, and that null is still
 * added as the return param.
 */
package com.garbenor.waiqing.ui.clientvisit2.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import java.util.HashMap;

import org.json.JSONObject;

public class FindAvailableVisitProcessesRunner extends XHttpRunner {

    @Override
    public void onEventRun(Event event) throws Exception {
        HashMap<String, String> params1 = event.findParam(HashMap.class);
        RequestParams params = new RequestParams(params1);
        params.setUseJsonStreamer(true);

        JSONObject json = doPost(event, "/api/visit-process/find-available-visit-processes", params);
        event.addReturnParam(json.optJSONArray("data"));
        event.setSuccess(true);
    }
}
