/*
 * Loads a settings page from the configured URL, then the counts of users not yet enrolled and
 * awaiting approval. A Boolean param chooses between a POST that returns the whole response and a
 * GET that returns only its "data" object.
 */
package com.garbenor.waiqing.face.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FaceSettingIndexRunner extends SimpleRunner {

    public FaceSettingIndexRunner(String url) {
        super(url);
    }

    @Override
    public void onEventRun(Event event) throws Exception {

        JSONObject json;
        boolean showDialog = Boolean.TRUE.equals(event.findParam(Boolean.class));
        if(showDialog){
            json = doPost(event,mUrl, new RequestParams(event.findParam(HashMap.class)));
        }else{
            json = doGet(event,mUrl, new RequestParams(event.findParam(HashMap.class)));
            json = json.getJSONObject("data");
        }

        event.addReturnParam(json);
        // Success is marked once the first result is added. The two counts follow it at indexes 1
        // and 2 only when the second response has "statistics", so callers must check how many
        // return params exist.
        event.setSuccess(true);

        Map<String, String> params = new HashMap<>();
        params.put("page_type","2");

        json = doPost(event,"/facerecognition/manage/index", new RequestParams(params));

        /**
         * 未录入人数：no_enter_count
         * 待审核数（入）：wait_approve_count
         */
        if(json.has("statistics")){
            json = json.getJSONObject("statistics");

            event.addReturnParam(json.optInt("no_enter_count"));
            event.addReturnParam(json.optInt("wait_approve_count"));
        }
    }

}
