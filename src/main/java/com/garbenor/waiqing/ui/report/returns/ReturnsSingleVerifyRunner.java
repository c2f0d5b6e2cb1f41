/*
 * Posts the event's HashMap parameters unchanged to the configured URL with send_im set to 1, then
 * returns the raw JSON response as the event's result and marks the event successful.
 */
package com.garbenor.waiqing.ui.report.returns;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import java.util.HashMap;

import org.json.JSONObject;

public class ReturnsSingleVerifyRunner extends XHttpRunner {

    private final String mUrl;

    public ReturnsSingleVerifyRunner(String url) {
        mUrl = url;
    }

    @Override
    public void onEventRun(Event event) throws Exception {
        HashMap<String, String> params = event.findParam(HashMap.class);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("send_im", "1");
        JSONObject jsonObject = doPost(event, mUrl, requestParams);

        event.addReturnParam(jsonObject);
        event.setSuccess(true);
    }
}
