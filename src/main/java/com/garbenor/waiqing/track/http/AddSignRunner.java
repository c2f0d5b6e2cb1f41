/*
 * Posts a sign-in to the sign/add endpoint by adding coordinates and an address to the caller's
 * string map, then sending that map as form parameters. The address comes from the cached location
 * when it has one. Otherwise it comes from a blocking reverse-geocode lookup, and an empty string
 * is used if that lookup returns null.
 */
package com.garbenor.waiqing.track.http;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.StringIdException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.map.XRegeocodeAddress;
import com.garbenor.waiqing.track.R;

import java.util.HashMap;

public class AddSignRunner extends XHttpRunner {
    @SuppressWarnings("unchecked")
    @Override
    public void onEventRun(Event event) throws Exception {
        HashMap<String, String> mapSign = (HashMap<String, String>) event.getParamAtIndex(0);
        XLocation location = XLocationManager.getLastKnownLocation();
        // Without a cached fix the sign cannot carry coordinates, so the run fails with a
        // string-resource error before any request is made.
        if (location == null) {
            throw new StringIdException(R.string.track_error_sign_location);
        }
        // The caller's map is changed in place, so these keys overwrite any lng or lat it already
        // held.
        mapSign.put("lng", String.valueOf(location.getLongitude()));
        mapSign.put("lat", String.valueOf(location.getLatitude()));

        if (TextUtils.isEmpty(location.getAddress())) {
            XRegeocodeAddress regeocodeAddress = XLocationManager.getInstance().requestGetAddressSync(
                    location.getLatitude(), location.getLongitude(), "开车报销签到");

            if (regeocodeAddress != null) {
                mapSign.put("address", regeocodeAddress.getFormatAddress());
            } else {
                mapSign.put("address", "");
            }
        } else {
            mapSign.put("address", location.getAddress());
        }

        RequestParams params = new RequestParams(mapSign);

        doPost(event, "/drivingreimbursement/sign/add", params);
        // Reached only when doPost returns without throwing.
        event.setSuccess(true);
    }
}
