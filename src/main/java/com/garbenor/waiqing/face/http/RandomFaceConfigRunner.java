/*
 * Fetches the first page of unfinished random spot-check tasks for the local user. Only when that
 * page has at least one task does it read whether face checks are required for random checks, and
 * the matching judge status. It returns the face flag, the status and the task list, in that
 * order, and caches nothing. Any exception marks the event failed and adds no return values,
 * because all three are added only after every request succeeds.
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
 * 随机巡检人脸设置Runner
 * isAskFace+status+taskList
 */
public class RandomFaceConfigRunner extends XHttpRunner {
    
    
    @Override
    public void onEventRun(Event event) throws Exception {
        try {
            // ⭐ 获取随机巡检任务列表
            RequestParams params = new RequestParams();
            params.setUseJsonStreamer(true);
            // Only page 1 with a size of 10 is requested; tasks beyond it are not fetched here.
            params.put("pageNumber", 1);
            params.put("pageSize", 10);
            params.put("userId", IMKernel.getLocalUser());
            
            // 发送网络请求（返回JSONObject）
            JSONObject responseObj = doPost(new Event("/api/randomSpotCheckTask/getUnfinishedTasks",
                    null), "/api/randomSpotCheckTask/getUnfinishedTasks", params);
            
            // ⭐ 解析返回的taskList数据并转换为RandomCheckTask对象列表
            List<RandomCheckTask> taskList = new ArrayList<>();
            // A reply without a data field gives an empty list, which skips the face requests
            // below.
            if (responseObj.has("data")) {
                JSONArray dataArray = responseObj.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject taskObj = dataArray.getJSONObject(i);
                    RandomCheckTask task = new RandomCheckTask(taskObj);
                    taskList.add(task);
                }
            }

            boolean isAskFace = false;
            int judgeStatus = 3;
            // With no tasks, the face flag stays false, the status stays 3, and no settings
            // requests are made.
            if (taskList.size()>0){
                Event settingEvent = new Event("/facerecognition/setting/index", null);
                RequestParams settingParam = new RequestParams();
                JSONObject settingObj = doGet(settingEvent, "/facerecognition/setting/index", settingParam).getJSONObject("data");
                isAskFace = settingObj.optInt("is_user_random_check", 0) == 1;
                // 获取随机巡检人脸状态
                RequestParams loginFaceParam=new RequestParams();
                // The judge status is asked for the random-check switch, the same field read into
                // isAskFace.
                loginFaceParam.put("setting_key","is_user_random_check");
                Event loginEvent = new Event("/facerecognition/face/judge",null);
                JSONObject loginObject = doPost(loginEvent,"/facerecognition/face/judge",loginFaceParam);
                judgeStatus = loginObject.getJSONObject("data").optInt("judge_status",3);
            }
            

            event.addReturnParam(isAskFace);
            event.addReturnParam(judgeStatus);
            event.addReturnParam(taskList);  // ⭐ 返回taskList
            
            event.setSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            event.setSuccess(false);
        }
    }
}
