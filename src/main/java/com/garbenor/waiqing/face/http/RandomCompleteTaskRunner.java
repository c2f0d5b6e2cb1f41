/*
 * Reports a random spot-check task as finished. It builds a JSON request body from the HashMap the
 * caller put on the event, POSTs it, and returns taskId, taskStatus and the server's JSON reply.
 * Any exception marks the event failed with no return values added.
 */
package com.garbenor.waiqing.face.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 随机巡检完成任务通知后台接口Runner
 */
public class RandomCompleteTaskRunner extends XHttpRunner {
    
    @Override
    public void onEventRun(Event event) throws Exception {
        try {
            // 用Event中的HashMap参数构造RequestParams
            RequestParams params = new RequestParams(event.findParam(HashMap.class));
            // Sends the parameters as a JSON body instead of form fields.
            params.setUseJsonStreamer(true);
            
            // ⭐ 从RequestParams获取taskId和taskStatus
            String taskId = params.getUrlParams("taskId");
            // taskId and taskStatus are read back from the request parameters, so they echo what
            // the caller sent, not what the server replied.
            String taskStatus = params.getUrlParams("taskStatus");
            
            // 发送网络请求（返回JSONObject）
            JSONObject responseObj = doPost(event, "/api/randomSpotCheckTask/completeTask", params);
            
            // ⭐ 添加返回参数：taskId、taskStatus、response
            event.addReturnParam(taskId);
            event.addReturnParam(taskStatus);
            event.addReturnParam(responseObj);

            event.setSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            event.setSuccess(false);
        }
    }
}
