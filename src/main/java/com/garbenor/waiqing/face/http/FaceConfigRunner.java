/*
 * Fetches the face-recognition settings, then the user's enrollment status, in two sequential
 * requests. The return params are, in order, whether the attendance check is on, whether the login
 * check is on, and the judge_status code.
 */
package com.garbenor.waiqing.face.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import org.json.JSONObject;

public class FaceConfigRunner extends XHttpRunner {

    @Override
    public void onEventRun(Event event) throws Exception {

        JSONObject out = doGet(event,"/facerecognition/setting/index", new RequestParams());

        out  = out.getJSONObject("data");
        // Only the value 1 turns a flag on; a missing key falls back to 0 and reads as off.
        boolean isDakaCheck = out.optInt("attendance_is_use",0) == 1 ;
        boolean isLoginCheck = out.optInt("login_is_use",0) == 1 ;


        out = doPost(event,"/facerecognition/face/judge", new RequestParams());

        out = out.getJSONObject("data");
        // Falls back to 3 when the response lacks judge_status.
        int judge_status = out.optInt("judge_status",3);


        event.addReturnParam(isDakaCheck);
        event.addReturnParam(isLoginCheck);
        event.addReturnParam(judge_status);

        event.setSuccess(true);

    }
}
