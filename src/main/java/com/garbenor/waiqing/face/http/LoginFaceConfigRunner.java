/*
 * Loads the face-recognition switches with a GET, then POSTs a judge request for the login switch.
 * It caches four switch flags plus the login judge status and open time in shared preferences, and
 * returns loginIsUse, status and open time on the event. Any failure is swallowed: the event still
 * succeeds and any value not yet set keeps its default.
 */
package com.garbenor.waiqing.face.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.WQSharedPreferenceDefine;

import org.json.JSONObject;

public class LoginFaceConfigRunner extends XHttpRunner{
    @Override
    public void onEventRun(Event event) throws Exception {
        // These defaults are returned when a request throws: login off, status 3, open time "0".
        boolean loginIsUse=false;
        int judgeStatus=3;
        String loginOpenTime="0";
        //获取登录人脸设置
        Event settingEvent = new Event("/facerecognition/setting/index", null);
        RequestParams settingParam = new RequestParams();
        try {
            JSONObject settingObj = doGet(settingEvent, "/facerecognition/setting/index", settingParam).getJSONObject("data");
            boolean attendance_is_use = settingObj.optInt("attendance_is_use", 0) == 1;
            // A switch counts as on only when the field is exactly 1; an absent field or any other
            // number reads as off.
            loginIsUse = settingObj.optInt("login_is_use", 0) == 1;
            boolean take_pictures_is_use = settingObj.optInt("take_pictures_is_use", 0)==1;
            boolean driving_is_use = settingObj.optInt("driving_is_use", 0)==1;
            // 获取登录人脸状态
            RequestParams loginFaceParam=new RequestParams();
            loginFaceParam.put("setting_key","login_is_use");
            Event loginEvent = new Event("/facerecognition/face/judge",null);
            JSONObject loginObject = doPost(loginEvent,"/facerecognition/face/judge",loginFaceParam);
            // If this POST throws, loginIsUse already holds the fetched value while status stays 3
            // and nothing below is cached.
            judgeStatus = loginObject.getJSONObject("data").optInt("judge_status",3);
            // 登录人脸时间
            loginOpenTime =loginObject.getJSONObject("data").optString("login_open_time","0");
            WQSharedPreferenceDefine.setBooleanValue("attendance_is_use",attendance_is_use);
            WQSharedPreferenceDefine.setBooleanValue("login_is_use",loginIsUse);
            WQSharedPreferenceDefine.setBooleanValue("take_pictures_is_use",take_pictures_is_use);
            WQSharedPreferenceDefine.setBooleanValue("driving_is_use",driving_is_use);
            //登录 人脸状态
            WQSharedPreferenceDefine.setIntValue("login_judge_status",judgeStatus);
            //登录 人脸时间
            WQSharedPreferenceDefine.setStringValue("login_open_time",loginOpenTime);


            // The same status is also stored under the general judge_status key.
            WQSharedPreferenceDefine.setIntValue("judge_status",judgeStatus);
        } catch (Exception e) {

            e.printStackTrace();
        }
        event.addReturnParam(loginIsUse);
        event.addReturnParam(judgeStatus);
        event.addReturnParam(loginOpenTime);
        event.setSuccess(true);
    }
}
