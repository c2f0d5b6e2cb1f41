/*
 * Posts the event's HashMap parameters as a JSON body to the nearest-schedule endpoint and returns
 * one time value: the epoch milliseconds of the schedule's validityStartDate, or the application's
 * fixed system time when the response gives no date.
 */
package com.garbenor.waiqing.ui.clientvisit2.http;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.WQApplication;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class FindNearestScheduleRunner extends XHttpRunner {

    @Override
    public void onEventRun(Event event) throws Exception {
        HashMap<String, String> params1 = event.findParam(HashMap.class);
        RequestParams params = new RequestParams(params1);
        params.setUseJsonStreamer(true);

        JSONObject json = doPost(event, "/api/visit-detail-schedule/find-nearest-schedule", params);
        json = json.optJSONObject("data");
        // A missing data object gives null, and a missing or empty key gives an empty string; both
        // fall back to the system time.
        String date = json == null ? null : json.optString("validityStartDate");
        if(TextUtils.isEmpty(date)) {
            event.addReturnParam(WQApplication.getFixSystemTime());
        } else {
            // Parsing uses the default time zone, so the result is local midnight of that day;
            // text after the date part is ignored by parse.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            event.addReturnParam(df.parse(date).getTime());
        }
        event.setSuccess(true);
    }
}
