/*
 * Uploads a batch of track points to the upload/point endpoint. Each point is turned into a JSON
 * object, and the whole array is sent as a single "points" string field. The record id and current
 * distance are sent with it, both taken from the list's last point. An empty list makes no request
 * and still marks the event successful.
 */
package com.garbenor.waiqing.track.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.track.entity.TrackLocationInfoPO;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPointRunner extends XHttpRunner {
    @SuppressWarnings("unchecked")
    @Override
    public void onEventRun(Event event) throws Exception {
        List<TrackLocationInfoPO> pointList = (List<TrackLocationInfoPO>) event.getParamAtIndex(0);
        if (!pointList.isEmpty()) {
            // record_id and current_distance come only from the last point; the track ids of
            // earlier points are not checked.
            TrackLocationInfoPO lastPoint = pointList.get(pointList.size() - 1);

            RequestParams params = new RequestParams();
            params.put("record_id", lastPoint.getTrack_id());

            JSONArray jsonArray = new JSONArray();
            for (TrackLocationInfoPO trackLocationInfoPO : pointList) {
                JSONObject jsonObject = getJsonObject(trackLocationInfoPO);
                jsonArray.put(jsonObject);
            }
            params.put("points", jsonArray.toString());
            params.put("current_distance", lastPoint.getCurrentDistance());

            doPost(event, "/drivingreimbursement/upload/point", params);
        }

        event.setSuccess(true);
    }

    private static JSONObject getJsonObject(TrackLocationInfoPO trackLocationInfoPO) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("lng", trackLocationInfoPO.getLng());
        jsonObject.put("lat", trackLocationInfoPO.getLat());
        // Every point is sent with a blank location and location_type "1".
        jsonObject.put("location", "");
        jsonObject.put("location_type", "1");
        // The cast truncates accuracy toward zero, e.g. 12.8 becomes 12.
        jsonObject.put("acc", (int) trackLocationInfoPO.getAccuracy());
        jsonObject.put("bear", trackLocationInfoPO.getBear());
        // Milliseconds become whole seconds, e.g. 4999 becomes 4.
        jsonObject.put("loc_time", trackLocationInfoPO.getTime() / 1000L);
        jsonObject.put("speed", trackLocationInfoPO.getSpeed());
        jsonObject.put("gps_status", trackLocationInfoPO.getGpsStatus());
        return jsonObject;
    }
}
