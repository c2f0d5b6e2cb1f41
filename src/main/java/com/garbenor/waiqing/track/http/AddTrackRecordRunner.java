/*
 * Sends a driving-record change to the record/add endpoint in one of two forms. When the first
 * event parameter is a TrackEventRecordPO, parameters are built from that record's type for a
 * pause, resume or stop. If the third parameter is true, the record/detail event is then run and
 * its parsed TrackDetailDTO is appended as a second return value. Otherwise the first parameter is
 * a string map of raw fields, and a start or end address is added to it before posting. Both paths
 * reverse-geocode synchronously through the two addAddress overloads, which differ only in the
 * container they fill.
 */
package com.garbenor.waiqing.track.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.map.XLocationManager;
import com.garbenor.map.XRegeocodeAddress;
import com.garbenor.waiqing.track.SyncUpHelper;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;
import com.garbenor.waiqing.track.entity.TrackEventRecordPO;

import java.util.HashMap;

import org.json.JSONObject;

public class AddTrackRecordRunner extends XHttpRunner {

    @SuppressWarnings("unchecked")
    @Override
    public void onEventRun(Event event) throws Exception {
        JSONObject jsonObject;
        if (event.getParamAtIndex(0) instanceof TrackEventRecordPO) {
            TrackEventRecordPO trackEventRecordPO = (TrackEventRecordPO) event.getParamAtIndex(0);
            SyncUpHelper.TrackRecord trackRecord = (SyncUpHelper.TrackRecord) event.getParamAtIndex(1);
            // Unboxed directly, so the caller must pass a non-null Boolean here.
            boolean needDetail = (Boolean) event.getParamAtIndex(2);

            RequestParams params = new RequestParams();
            params.put("subject_id", trackEventRecordPO.getSubjectId());
            params.put("id", trackEventRecordPO.getTrackRecordId());
            // type: 1 pause, 2 resume, 3 stop, 4 auto stop
            if (trackEventRecordPO.getType() == 1) {
                // A pause records its position in the start fields and a resume in the end fields;
                // is_pause tells the server which state the record enters.
                params.put("is_pause", 1);
                params.put("start_lng", trackEventRecordPO.getLng());
                params.put("start_lat", trackEventRecordPO.getLat());
                addAddress(params, "start_address", trackEventRecordPO.getLat(), trackEventRecordPO.getLng(), "开车报销暂停");
            } else if (trackEventRecordPO.getType() == 2) {
                params.put("is_pause", 0);
                params.put("end_lng", trackEventRecordPO.getLng());
                params.put("end_lat", trackEventRecordPO.getLat());
                addAddress(params, "end_address", trackEventRecordPO.getLat(), trackEventRecordPO.getLng(), "开车报销继续");
            } else if (trackEventRecordPO.getType() == 3 || trackEventRecordPO.getType() == 4) {
                // record_type is sent only when the stored value is exactly "2"; any other value
                // leaves the key out.
                if("2".equals(trackEventRecordPO.getRecordType())){
                    params.put("record_type", "2");
                }
                params.put("end_lng", trackEventRecordPO.getLng());
                params.put("end_lat", trackEventRecordPO.getLat());
                // Time is kept in milliseconds and sent as whole seconds, e.g. 90500 becomes 90.
                params.put("end_time", trackEventRecordPO.getTime() / 1000L);
                // Only type 4 sets is_auto_end to 1; a manual stop (type 3) sends 0.
                params.put("is_auto_end", trackEventRecordPO.getType() == 4 ? 1 : 0);
                addAddress(params, "end_address", trackEventRecordPO.getLat(), trackEventRecordPO.getLng(), "开车报销结束");
            }

            // For a type outside 1 to 4, only subject_id and id are posted.
            jsonObject = doPost(event, "/drivingreimbursement/record/add", params);
            event.addReturnParam(jsonObject);
            event.setSuccess(true);
            // The detail lookup runs after success is already set, so a failed lookup leaves the
            // event successful, carrying only the add response.
            if (needDetail) {
                HashMap<String, String> paramsMap = new HashMap<>();
                paramsMap.put("id", String.valueOf(trackEventRecordPO.getTrackRecordId()));
                Event e = AndroidEventManager.getInstance().runEvent("/drivingreimbursement/record/detail", new Object[]{paramsMap});
                if (e.isSuccess()) {
                    JSONObject jsonObject1 = (JSONObject) e.getReturnParamAtIndex(0);
                    JSONObject data = jsonObject1.getJSONObject("data");
                    TrackDetailDTO trackDetailDTO = new TrackDetailDTO(data);
                    event.addReturnParam(trackDetailDTO);
                }

            }
        } else {
            HashMap<String, String> paramMap = (HashMap<String, String>) event.getParamAtIndex(0);
            // start_lng takes priority: when it is present, only the start address is added, even
            // if end fields also exist. The matching latitude must be a parseable number, or
            // Double.valueOf throws.
            boolean containsKey = paramMap.containsKey("start_lng");
            if (containsKey) {
                addAddress(paramMap, "start_address", Double.valueOf(paramMap.get("start_lat")), Double.valueOf(paramMap.get("start_lng")), "开车报销开始");
            } else {
                containsKey = paramMap.containsKey("end_lng");
                if (containsKey) {
                    addAddress(paramMap, "end_address", Double.valueOf(paramMap.get("end_lat")), Double.valueOf(paramMap.get("end_lng")), "开车报销开始");
                }
            }
            // If the map has neither start_lng nor end_lng, it is posted unchanged.
            jsonObject = doPost(event, "/drivingreimbursement/record/add", new RequestParams(paramMap));

            event.addReturnParam(jsonObject);
            event.setSuccess(true);
        }
    }

    /**
     * Always sets key: to the geocoded formatted address, or to an empty string when the lookup
     * returns null.
     */
    private void addAddress(HashMap<String, String> params, String key, double lat, double lng, String from) {
        XRegeocodeAddress regeocodeAddress = XLocationManager.getInstance().requestGetAddressSync(
                lat, lng, from);

        if (regeocodeAddress != null) {
            params.put(key, regeocodeAddress.getFormatAddress());
        } else {
            params.put(key, "");
        }
    }

    /**
     * Same lookup as the map overload, writing into RequestParams for the record-based path.
     */
    private void addAddress(RequestParams params, String key, double lat, double lng, String from) {
        XRegeocodeAddress regeocodeAddress = XLocationManager.getInstance().requestGetAddressSync(
                lat, lng, from);

        if (regeocodeAddress != null) {
            params.put(key, regeocodeAddress.getFormatAddress());
        } else {
            params.put(key, "");
        }
    }

}
