/*
 * Asks the server for enabled CUSTOMER_MANAGEMENT templates and reports whether any of them is not
 * a default one. A single true return param is added on the first non-default template found. When
 * every template is default, or the list is empty, no param is added, so its absence is the
 * negative answer. A template lacking isDefault counts as default.
 */
package com.garbenor.waiqing.ui.clientvisit2.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckUseTemplateRunner extends XHttpRunner {

    @Override
    public void onEventRun(Event event) throws Exception {
        HashMap<String, String> pamras = new HashMap<>();
        pamras.put("type", "CUSTOMER_MANAGEMENT");
        pamras.put("status", "ENABLED");
        RequestParams params = new RequestParams(pamras);
        params.setUseJsonStreamer(true);
        JSONObject json = doPost(event, "/api/template/findTemplates", params);
        JSONArray templates = json.getJSONArray("data");
        for (int i = 0; i < templates.length(); i++) {
            JSONObject obj = templates.getJSONObject(i);
            boolean isDefault = obj.optBoolean("isDefault", true);
            if(!isDefault) {
                event.addReturnParam(true);
                break;
            }
        }
        event.setSuccess(true);
    }


}
