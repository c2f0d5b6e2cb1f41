/*
 * Uploads a local image and runs a two-step face check on it: the event's params are a file name
 * and a "for" value, and the uploaded file's URL is sent with "for" first to a liveness-detection
 * endpoint and then, only if that passes, to a face-comparison endpoint. Each path that completes
 * without an exception adds exactly one int return param, either an is_pass flag or 0.
 */
package com.garbenor.waiqing.face.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.WQEventCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CompareFaceAdvanceRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		String filename = (String)event.getParamAtIndex(0);
		String for_type = (String) event.getParamAtIndex(1);
		// The upload runs as a separate event whose first return param is the URL that both posts
		// send.
		Event resultEvent = AndroidEventManager.getInstance().runEvent(WQEventCode.HTTP_PostFile,"1",filename);
		if(resultEvent.isSuccess()){
            String url = (String) resultEvent.getReturnParamAtIndex(0);
            Map<String, String> params = new HashMap<>();
            params.put("url", url);
            params.put("for",for_type);

            JSONObject jo_result = doPost(event,"/facerecognition/face/detectLiving", new RequestParams(params));
            JSONObject jo_data = jo_result.getJSONObject("data");
            // optInt yields 0 when is_pass is absent, so a missing flag counts as failed liveness.
            int is_pass2 = jo_data.optInt("is_pass");
            if ( is_pass2 == 1 ) {
                jo_result = doPost(event,"/facerecognition/face/CompareFaceAdvance", new RequestParams(params));
                JSONObject jo_data2 = jo_result.getJSONObject("data");
                int is_pass3 = jo_data2.optInt("is_pass");
                // Success only means the comparison ran; the caller must read this is_pass to
                // learn whether the faces matched.
                event.addReturnParam(is_pass3);
                event.setSuccess(true);
            }else{
                event.addReturnParam(is_pass2);
                event.setSuccess(false);
            }
		}else{
		    event.addReturnParam(0);
            event.setSuccess(false);
        }
	}

}
