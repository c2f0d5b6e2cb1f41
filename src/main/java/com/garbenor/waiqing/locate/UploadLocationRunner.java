/*
 * Posts one chosen work-time location to the UploadLocation url, with its window's fixes, its
 * reason and the battery level.
 */
package com.garbenor.waiqing.locate;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.URLUtils;

/**
 * Uploads one work-time location (LocateService.LocationInfo), with every fix of its window.
 */
public class UploadLocationRunner extends XHttpRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		// The first event param is the LocationInfo pushed by saveChosenLocation.
		LocateService.LocationInfo info = (LocateService.LocationInfo)event.getParamAtIndex(0);
		RequestParams params = new RequestParams();
		params.put("lat", String.valueOf(info.lat));
		params.put("lng", String.valueOf(info.lng));
		params.put("accuracy", String.valueOf(info.accuracy));
		params.put("location", info.location == null ? "" : info.location);
		params.put("time", String.valueOf(info.time));
		// loc_time is held in milliseconds but sent in seconds; for example, 90500 is sent as 90.
		params.put("loc_time", String.valueOf(info.loc_time / 1000));
		params.put("sdk_type", String.valueOf(info.sdk_type));
		params.put("location_type", info.location_type);
		params.put("is_mock", info.is_mock ? "1" : "0");
		params.put("battery", String.valueOf(BatteryManager.getCurrentBatteryLevel()));
		// locates and other are sent only when set; locates is the JSON array of [lng, lat, time,
		// accuracy] entries.
		if(info.locates != null){
			params.put("locates", info.locates.toString());
		}
		if(info.other != null){
			params.put("other", info.other);
		}
		doPost(event, URLUtils.UploadLocation, params);
		event.setSuccess(true);
	}
}
