package com.garbenor.waiqing.locate;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.waiqing.URLUtils;

/**
 * Answers a "where are you" request on the server: params are the asker's uid, the fix (null when
 * locating failed), the request's time and, on failure, the status "2".
 */
public class UploadTimelyLocationRunner extends XHttpRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		String uid = (String)event.getParamAtIndex(0);
		XLocation location = (XLocation)event.getParamAtIndex(1);
		String time = (String)event.getParamAtIndex(2);
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("time", time);
		if(location != null){
			params.put("lat", String.valueOf(location.getLatitude()));
			params.put("lng", String.valueOf(location.getLongitude()));
			params.put("accuracy", String.valueOf(location.getAccuracy()));
			params.put("location", XLocationManager.getLocationDesc(location));
			params.put("status", "1");
		}else{
			params.put("status", "2");
		}
		doPost(event, URLUtils.UploadTimelyLocation, params);
		event.setSuccess(true);
	}
}
