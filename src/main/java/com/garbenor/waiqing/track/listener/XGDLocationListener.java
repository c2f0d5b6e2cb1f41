/*
 * Adapts location-SDK callbacks for the tracker. A fix with error code 0 is wrapped as a
 * GDLocation and passed to handleLocation. A nonzero code is logged and reported as a
 * GDMapException through handleLocationFail. handleLocation stores the fix in the manager's static
 * last location, writes it to a rotating file log, and notifies the registered listener.
 */
package com.garbenor.waiqing.track.listener;

import com.amap.api.location.AMapLocation;
import com.garbenor.core.FileLogger;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.map.impl.gd.GDLocation;
import com.garbenor.map.impl.gd.GDLocationManager;
import com.garbenor.map.impl.gd.GDMapException;

public class XGDLocationListener extends GDLocationManager.GDLocationListener {

    public XGDLocationListener(XLocationManager.OnGetLocationListener l, XLocationManager.LocateParamBuilder locateParamBuilder) {
        super(l, locateParamBuilder, "开车报销");
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A null callback is dropped with neither a success nor a failure reported.
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                GDLocation location = new GDLocation(amapLocation);
                handleLocation(location);
            } else {
                FileLogger.getInstance("locate").log("gd return fail:" + amapLocation.toString());
                handleLocationFail(new GDMapException(amapLocation.getErrorCode()));
            }
        }
    }

    @Override
    public void handleLocation(XLocation location) {
        // If the listener reference yields null, nothing happens at all: the shared last location
        // is not updated and nothing is logged.
        XLocationManager.OnGetLocationListener l = mListener.get();
        if (l != null) {
            if (location != null) {
                // This shared static is written before logging and before the listener is called.
                XLocationManager.mLastLocation = location;
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(location.getClass().getSimpleName())
                        .append(":")
                        .append("#lat=").append(location.getLatitude())
                        .append("#lng=").append(location.getLongitude())
                        .append("#city=").append(location.getCity())
                        .append("#acc=").append(location.getAccuracy())
                        .append("#provider=").append(location.getProvider())
                        .append("#time=").append(location.getTime())
                        .append("#extra=").append(location.getExtras());
                // The "location" log is capped at 30 files through setMaxFileNum.
                FileLogger.getInstance("location").setMaxFileNum(30).log(stringBuffer.toString());
            } else {
                FileLogger.getInstance("location").setMaxFileNum(30).log("locate fail");
            }

            // Success is derived from nullness, so a null location reaches the listener as a
            // failure.
            l.onGetLocationFinished(location, location != null);
        }
    }
}
