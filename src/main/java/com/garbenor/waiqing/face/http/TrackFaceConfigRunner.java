/*
 * Answers the track-recording face switch and its judge status, from shared preferences once this
 * instance has fetched them and from the network before that. The first fetch shows a progress
 * dialog on the UI thread, GETs all switch settings, POSTs a judge request keyed driving_is_use,
 * caches the results and sets hasData. Later calls return the cached pair at once and refresh the
 * cache in the background without a dialog. Every path marks the event successful and returns the
 * switch flag, then the status.
 */
package com.garbenor.waiqing.face.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;

import org.json.JSONObject;

public class TrackFaceConfigRunner extends XHttpRunner {
    
    /**
     * Becomes true only after a full network fetch and cache write; until then each call goes to
     * the network and shows the dialog.
     */
    boolean hasData = false;


    @Override
    public void onEventRun(Event event) throws Exception {
        //获取记录轨迹人脸设置
        if (hasData){
            boolean is_use = WQSharedPreferenceDefine.getBooleanValue("driving_is_use",false);
            // Returns 3 when driving_judge_status has not been written, matching the default
            // returned after a failed fetch.
            int status = WQSharedPreferenceDefine.getIntValue("driving_judge_status",3);
            event.addReturnParam(is_use);
            event.addReturnParam(status);
            // Success is set before the refresh starts, so the caller gets the older cached pair
            // and the refresh only affects the next call.
            event.setSuccess(true);
     
            WQApplication.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        Event settingEvent = new Event("/facerecognition/setting/index", null);
                        RequestParams settingParam = new RequestParams();
                        JSONObject settingObj = doGet(settingEvent, "/facerecognition/setting/index", settingParam).getJSONObject("data");
                        boolean attendance_is_use = settingObj.optInt("attendance_is_use", 0) == 1;
                        boolean login_is_use = settingObj.optInt("login_is_use", 0) == 1;
                        boolean take_pictures_is_use = settingObj.optInt("take_pictures_is_use", 0)==1;
                        boolean driving_is_use = settingObj.optInt("driving_is_use", 0)==1;
                        // 获取记录轨迹人脸状态
                        RequestParams loginFaceParam=new RequestParams();
                        // Keyed by the track switch, so the status in the reply is for track
                        // recording.
                        loginFaceParam.put("setting_key","driving_is_use");
                        Event loginEvent = new Event("/facerecognition/face/judge",null);
                        JSONObject photoObject = doPost(loginEvent,"/facerecognition/face/judge",loginFaceParam);
                        // The open time from this reply overwrites login_open_time, the key the
                        // login and photo runners also write.
                        int statusId = photoObject.getJSONObject("data").optInt("judge_status",3);
                        // 登录人脸时间
                        String openTime =photoObject.getJSONObject("data").optString("login_open_time","0");

                        WQSharedPreferenceDefine.setBooleanValue("attendance_is_use",attendance_is_use);
                        WQSharedPreferenceDefine.setBooleanValue("login_is_use",login_is_use);
                        WQSharedPreferenceDefine.setBooleanValue("take_pictures_is_use",take_pictures_is_use);
                        WQSharedPreferenceDefine.setBooleanValue("driving_is_use",driving_is_use);

                        WQSharedPreferenceDefine.setIntValue("driving_judge_status",statusId);
                        WQSharedPreferenceDefine.setStringValue("login_open_time",openTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            doPostEvent(event);
            
        }
    }

    private void doPostEvent(Event event) throws Exception {
        // 在主线程显示进度框
        WQApplication.runOnUIThread(new Runnable() {
            // This dialog task is posted to the UI thread before the requests start; the current
            // activity must be a BaseActivity or the cast throws on that thread.
            @Override
            public void run() {
                ((BaseActivity)ActivityLaunchManager.getInstance().getCurrentActivity()).showXProgressDialog();
            }
        });
        // Returned unchanged if any request throws: switch off, status 3.
        int status = 3;
        boolean isUse = false;
        try {
            Event settingEvent = new Event("/facerecognition/setting/index", null);
            RequestParams settingParam = new RequestParams();
            JSONObject settingObj = doGet(settingEvent, "/facerecognition/setting/index", settingParam).getJSONObject("data");
            boolean attendance_is_use = settingObj.optInt("attendance_is_use", 0) == 1;
            boolean login_is_use = settingObj.optInt("login_is_use", 0) == 1;
            boolean take_pictures_is_use = settingObj.optInt("take_pictures_is_use", 0)==1;
            boolean driving_is_use = settingObj.optInt("driving_is_use", 0)==1;
            // Copied out so a failure in the judge POST still returns the fetched switch with
            // status 3.
            isUse = driving_is_use;
            // 获取记录轨迹人脸状态
            RequestParams loginFaceParam=new RequestParams();
            loginFaceParam.put("setting_key","driving_is_use");
            Event loginEvent = new Event("/facerecognition/face/judge",null);
            JSONObject photoObject = doPost(loginEvent,"/facerecognition/face/judge",loginFaceParam);
            int statusId = photoObject.getJSONObject("data").optInt("judge_status",3);
            status = statusId;
            // 登录人脸时间
            String openTime =photoObject.getJSONObject("data").optString("login_open_time","0");

            WQSharedPreferenceDefine.setBooleanValue("attendance_is_use",attendance_is_use);
            WQSharedPreferenceDefine.setBooleanValue("login_is_use",login_is_use);
            WQSharedPreferenceDefine.setBooleanValue("take_pictures_is_use",take_pictures_is_use);
            WQSharedPreferenceDefine.setBooleanValue("driving_is_use",driving_is_use);

            WQSharedPreferenceDefine.setIntValue("driving_judge_status",statusId);
            WQSharedPreferenceDefine.setStringValue("login_open_time",openTime);
            // Set last, after all cache writes, so the cached branch is chosen only once this
            // method has written every key it reads.
            hasData = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        event.addReturnParam(isUse);
        event.addReturnParam(status);
        // Always true, even after a failure, so callers receive false and 3 rather than an error.
        event.setSuccess(true);
    }
}
