/*
 * Enrolls a face photo. It uploads the image through the HTTP_PostFile event, runs a liveness
 * check on the uploaded URL, and only on a pass submits the enrollment and fetches the updated
 * judge status. It expects params in order: image path, uid as int, and the edit flag as boolean.
 * On success the single return param is the whole judge response; otherwise it is is_pass, or 0 if
 * the upload failed.
 */
package com.garbenor.waiqing.face.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.WQEventCode;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class FaceEnterRunner extends XHttpRunner {
    @Override
    public void onEventRun(Event event) throws Exception {

        String imagePath = (String) event.getParamAtIndex(0);
        int uid  = (int)event.getParamAtIndex(1);
        boolean is_edit  = (boolean)event.getParamAtIndex(2);

        AndroidEventManager androidEventManager = AndroidEventManager.getInstance();

        // Runs the upload inside this runner and waits for it, so its result is ready on the next
        // line.
        Event fileEvent = androidEventManager.runEvent(
            WQEventCode.HTTP_PostFile,
            "1",
            imagePath);

        if(fileEvent.isSuccess()){

            String filePath = (String)fileEvent.getReturnParamAtIndex(0);

            Map<String, String> params = new HashMap<>();
            params.put("url", filePath);

            JSONObject out = doPost(event,"/facerecognition/face/detectLiving", new RequestParams(params));

            out = out.getJSONObject("data");
            // A missing key reads as 0, the same as an explicit fail.
            int is_pass = out.optInt("is_pass");

            // 0：未通过
            // 1：已通过
            if(is_pass == 1) {

                // The map still holds "url" from the liveness request, so the enrollment request
                // sends it along with these fields.
                params.put("pic_url", filePath);
                params.put("uid", uid+"");
                params.put("is_edit", !is_edit ? "0" : "1");

                doPost(event,"/facerecognition/face/enter", new RequestParams(params));

                // The response is returned whole, without unwrapping "data".
                out = doPost(event,"/facerecognition/face/judge", new RequestParams());

                event.addReturnParam(out);
                event.setSuccess(true);

            }else{

                event.addReturnParam(is_pass);
                event.setSuccess(false);
            }
        }else {

            event.addReturnParam(0);
            event.setSuccess(false);
        }
    }
}
