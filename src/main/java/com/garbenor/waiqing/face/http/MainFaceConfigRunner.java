/*
 * Supplies the login face-recognition settings to an Event as three return values: an enabled
 * flag, a judge status and an open time. While hasData is false, each call fetches them on the
 * calling thread with a GET to the settings endpoint and then a POST to the judge endpoint, and
 * stores the results in shared preferences. Once a fetch has fully succeeded, later calls answer
 * at once from those preferences and start the same two requests in the background to refresh
 * them. hasData lives on the runner instance, so the cache-first behaviour lasts only as long as
 * that instance.
 */
package com.garbenor.waiqing.face.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.FileLogger;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;

import org.json.JSONObject;

/**
 * 登录人脸设置Runner，返回 loginIsUse+status+openTime
 */
public class MainFaceConfigRunner extends XHttpRunner {
    
    /**
     * Set to true only at the end of a fully successful fetch in doPostEvent, and never reset
     * here, so every later call on this instance takes the cached branch.
     */
    boolean hasData = false;
    @Override
    public void onEventRun(Event event) throws Exception {
        FileLogger.getInstance("info").log("[FACE_NAV] MainFaceConfigRunner.onEventRun 开始 hasData=" + hasData);
        if (hasData) {
            // These defaults match the ones doPostEvent returns on failure, so both branches give
            // false, 3 and "0" when nothing is stored.
            boolean loginIsUse = WQSharedPreferenceDefine.getBooleanValue("login_is_use", false);
            int status = WQSharedPreferenceDefine.getIntValue("login_judge_status", 3);
            String openTime = WQSharedPreferenceDefine.getStringValue("login_open_time", "0");
            // Callers read the return params by position: boolean, then int, then String, in the
            // same order in both branches.
            event.addReturnParam(loginIsUse);
            event.addReturnParam(status);
            event.addReturnParam(openTime);
            event.setSuccess(true);
            FileLogger.getInstance("info").log(
                    "[FACE_NAV] MainFaceConfigRunner hasData分支 setSuccess(true) loginIsUse=" + loginIsUse
                            + " status=" + status + " openTime=" + openTime);
            
            // 后台异步更新缓存
            WQApplication.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        Event settingEvent = new Event("/facerecognition/setting/index", null);
                        RequestParams settingParam = new RequestParams();
                        // getJSONObject throws if "data" is absent, which ends the refresh before
                        // any preference is written.
                        JSONObject settingObj = doGet(settingEvent, "/facerecognition/setting/index",
                                settingParam).getJSONObject("data");
                        // A flag counts as on only when it equals 1; a missing value, 0 or 2 all
                        // give false.
                        boolean attendance_is_use = settingObj.optInt("attendance_is_use", 0) == 1;
                        boolean lIsUse = settingObj.optInt("login_is_use", 0) == 1;
                        boolean take_pictures_is_use = settingObj.optInt("take_pictures_is_use", 0) == 1;
                        boolean driving_is_use = settingObj.optInt("driving_is_use", 0) == 1;
                        
                        RequestParams loginFaceParam = new RequestParams();
                        loginFaceParam.put("setting_key", "login_is_use");
                        Event loginEvent = new Event("/facerecognition/face/judge", null);
                        JSONObject loginObject = doPost(loginEvent, "/facerecognition/face/judge", loginFaceParam);
                        int judgeStatus = loginObject.getJSONObject("data").optInt("judge_status", 3);
                        String loginOpenTime = loginObject.getJSONObject("data").optString("login_open_time", "0");
                        
                        // The preferences are written only after both responses have parsed, so a
                        // failure in either request leaves the previous cache whole.
                        WQSharedPreferenceDefine.setBooleanValue("attendance_is_use", attendance_is_use);
                        WQSharedPreferenceDefine.setBooleanValue("login_is_use", lIsUse);
                        WQSharedPreferenceDefine.setBooleanValue("take_pictures_is_use", take_pictures_is_use);
                        WQSharedPreferenceDefine.setBooleanValue("driving_is_use", driving_is_use);
                        WQSharedPreferenceDefine.setIntValue("login_judge_status", judgeStatus);
                        WQSharedPreferenceDefine.setStringValue("login_open_time", loginOpenTime);
                        // The judge status is stored under two keys, login_judge_status and
                        // judge_status.
                        WQSharedPreferenceDefine.setIntValue("judge_status", judgeStatus);
                    } catch (Exception e) {
                        // A failed refresh is only printed; the cached values and hasData stay as
                        // they were.
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Runs on the first call and again after every fetch that failed, because hasData
            // stays false until one succeeds.
            doPostEvent(event);
            FileLogger.getInstance("info").log(
                    "[FACE_NAV] MainFaceConfigRunner doPostEvent返回 isSuccess=" + event.isSuccess()
                            + " hasData=" + hasData);
        }
    }
    
    private void doPostEvent(Event event) throws Exception {
        //获取登录人脸设置
        int judgeStatus = 3;
        String loginOpenTime = "0";
        boolean loginIsUse = false;
        // 即使网络请求失败也设置返回值，确保isSuccess=true
        try {
            Event settingEvent = new Event("/facerecognition/setting/index", null);
            RequestParams settingParam = new RequestParams();
            JSONObject settingObj = doGet(settingEvent, "/facerecognition/setting/index",
                    settingParam).getJSONObject("data");
            boolean attendance_is_use = settingObj.optInt("attendance_is_use", 0) == 1;
            // loginIsUse is set before the judge request, so if that request fails the caller gets
            // the real flag with status 3 and time "0", and nothing is written to preferences.
            loginIsUse = settingObj.optInt("login_is_use", 0) == 1;
            boolean take_pictures_is_use = settingObj.optInt("take_pictures_is_use", 0) == 1;
            boolean driving_is_use = settingObj.optInt("driving_is_use", 0) == 1;
            // 获取登录人脸状态
            RequestParams loginFaceParam = new RequestParams();
            loginFaceParam.put("setting_key", "login_is_use");
            Event loginEvent = new Event("/facerecognition/face/judge", null);
            JSONObject loginObject = doPost(loginEvent, "/facerecognition/face/judge", loginFaceParam);
            judgeStatus = loginObject.getJSONObject("data").optInt("judge_status", 3);
            // 登录人脸时间
            loginOpenTime = loginObject.getJSONObject("data").optString("login_open_time", "0");
            WQSharedPreferenceDefine.setBooleanValue("attendance_is_use", attendance_is_use);
            WQSharedPreferenceDefine.setBooleanValue("login_is_use", loginIsUse);
            WQSharedPreferenceDefine.setBooleanValue("take_pictures_is_use", take_pictures_is_use);
            WQSharedPreferenceDefine.setBooleanValue("driving_is_use", driving_is_use);
            //登录 人脸状态
            WQSharedPreferenceDefine.setIntValue("login_judge_status", judgeStatus);
            //登录 人脸时间
            WQSharedPreferenceDefine.setStringValue("login_open_time", loginOpenTime);
            WQSharedPreferenceDefine.setIntValue("judge_status", judgeStatus);
            // Set last, so hasData never becomes true while any preference from this fetch is
            // still unwritten.
            hasData = true;
            FileLogger.getInstance("info").log(
                    "[FACE_NAV] doPostEvent 网络成功 loginIsUse=" + loginIsUse
                            + " status=" + judgeStatus + " openTime=" + loginOpenTime);
        } catch (Exception e) {
            // The exception is swallowed here, and hasData stays false so that the next call tries
            // the network again.
            FileLogger.getInstance("info").log(
                    "[FACE_NAV] doPostEvent 网络异常(将以默认值返回 loginIsUse=false status=3): " + e);
            e.printStackTrace();
        }
        // ⭐ 无论网络成功否都返回值
        event.addReturnParam(loginIsUse);
        event.addReturnParam(judgeStatus);
        event.addReturnParam(loginOpenTime);
        // Success is reported even when defaults are returned, so callers cannot tell fetched
        // values from fallbacks by isSuccess.
        event.setSuccess(true);
        FileLogger.getInstance("info").log(
                "[FACE_NAV] doPostEvent 末尾 setSuccess(true) 返回 loginIsUse="
                        + loginIsUse + " status=" + judgeStatus);
    }
}
