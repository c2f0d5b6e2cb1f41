package com.garbenor.waiqing.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import java.io.File;

import org.json.JSONObject;

public class PostFileToJavaRunner extends XHttpRunner {

    private final String mUrl;

    public PostFileToJavaRunner(){
        this("/api/files/upload");
    }

    public PostFileToJavaRunner(String url){
        mUrl = url;
    }

    @Override
    public void onEventRun(Event event) throws Exception {
        RequestParams p = new RequestParams();
        final String fileUsageScenario = (String) event.getParamAtIndex(0);
        final String filePath =(String) event.getParamAtIndex(1);

        p.put("fileUsageScenario",fileUsageScenario);
        p.put("file",new File(filePath));

        final JSONObject jo = doPost(event,mUrl , p);
        if (jo.has("data")){
            event.addReturnParam(jo.getJSONObject("data"));
        }
        event.setSuccess(true);
    }
}
