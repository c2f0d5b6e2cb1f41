/*
 * Sends one approval post, with status "1", for each FaceVerify in the list given as the event's
 * first param, keyed by its id, then marks the event successful; an empty list sends nothing but
 * still succeeds.
 */
package com.garbenor.waiqing.face.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.face.FaceVerify;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceApproveRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		List<FaceVerify> list = (List<FaceVerify>) event.getParamAtIndex(0);
		for(FaceVerify faceVerify:list){
			Map<String, String> params = new HashMap<>();
			params.put("uid", faceVerify.getId());
			params.put("status", "1");
			doPost(event,"/facerecognition/approve/approve", new RequestParams(params));
		}
		event.setSuccess(true);
	}

}
