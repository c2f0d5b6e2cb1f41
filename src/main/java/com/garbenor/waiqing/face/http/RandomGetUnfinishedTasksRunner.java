/*
 * Fetches the first page, up to 10 items, of unfinished random spot-check tasks for the local
 * user. Each JSON item becomes a RandomCheckTask, and the list is returned as the only value on
 * the event. It makes no face-setting requests and writes no cache; any exception marks the event
 * failed with no value added.
 */
package com.garbenor.waiqing.face.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.face.RandomCheckTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取未完成的随机巡检任务Runner
 * 与RandomFaceConfigRunner区别：不获取人脸状态，只返回taskList
 */
public class RandomGetUnfinishedTasksRunner extends XHttpRunner {
    
    @Override
    public void onEventRun(Event event) throws Exception {
        try {
            // ⭐ 获取随机巡检任务列表
            RequestParams params = new RequestParams();
            params.setUseJsonStreamer(true);
            params.put("pageNumber", 1);
            params.put("pageSize", 10);
            params.put("userId", IMKernel.getLocalUser());
            
            // 发送网络请求（返回JSONObject）
            JSONObject responseObj = doPost(new Event("/api/randomSpotCheckTask/getUnfinishedTasks",
                    null), "/api/randomSpotCheckTask/getUnfinishedTasks", params);
            
            // ⭐ 解析返回的taskList数据并转换为RandomCheckTask对象列表
            List<RandomCheckTask> taskList = new ArrayList<>();
            // If the reply has no data field, the returned list is empty and the event still
            // succeeds; a data field that is not an array throws and fails the event.
            if (responseObj.has("data")) {
                JSONArray dataArray = responseObj.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject taskObj = dataArray.getJSONObject(i);
                    RandomCheckTask task = new RandomCheckTask(taskObj);
                    taskList.add(task);
                }
            }

            event.addReturnParam(taskList);
            event.setSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            event.setSuccess(false);
        }
    }
}
