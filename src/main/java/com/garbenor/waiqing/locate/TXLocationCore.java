/*
 * Wraps the Tencent location SDK to deliver repeated location updates to one LocationListener at a
 * time. The constructor configures a request that allows GPS, with an optional GPS-first wait of
 * 10 seconds. requestLocationUpdates starts a session and removeUpdates ends it, while mIsLocating
 * keeps at most one session active. SDK callbacks are logged and forwarded as TXLocation objects,
 * or as null on error.
 */
package com.garbenor.waiqing.locate;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.map.LocationListener;
import com.garbenor.map.impl.tencent.TXLocation;

public class TXLocationCore implements TencentLocationListener {

	static {
		// Runs once when the class loads, before the constructor obtains any manager instance.
		TencentLocationManager.setUserAgreePrivacy(true);
	}

	TencentLocationManager mLocationManager;
	TencentLocationRequest mLocationRequest;
	private boolean mIsLocating = false;
	private LocationListener locationListener;

	public TXLocationCore(boolean isFirstLocation) {
		mLocationRequest = TencentLocationRequest.create();
		mLocationRequest.setRequestLevel(0);
		mLocationRequest.setAllowGPS(true);//允许GPS定位
		mLocationRequest.setGpsFirst(isFirstLocation);//如果希望优先尝试gps定位，设置为true
		mLocationRequest.setGpsFirstTimeOut(10*1000);//如果希望优先尝试gps定位，此参数可修改其等待时长
		mLocationManager = TencentLocationManager.getInstance(XApplication.getApplication());
	}

	public TXLocationCore() {
		this(true);
	}

	public boolean requestLocationUpdates(LocationListener locationListener,boolean onlyGps,int interval){
		// A second call while a session is active returns false and keeps the earlier listener and
		// settings.
		if (mIsLocating){
			return false;
		}
		this.locationListener = locationListener;
		if (onlyGps) {
			mLocationRequest.setLocMode(12);
		} else {
			mLocationRequest.setLocMode(10);
		}
		mLocationRequest.setInterval(interval);
		mLocationManager.setCoordinateType(1);
		mLocationManager.requestLocationUpdates(mLocationRequest, TXLocationCore.this);
		mIsLocating = true;
		FileLogger.getInstance("TXlocate").log("startLocate onlyGps:"+onlyGps+" interval:"+interval);
		return true;
	}

	public boolean removeUpdates(){
		if (!mIsLocating){
			return false;
		}
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			mIsLocating = false;
			FileLogger.getInstance("TXlocate").log("stopLocate");
		}
		// The listener is cleared even when no manager exists, so later callbacks reach nobody.
		this.locationListener = null;
		return true;
	}

	public boolean hasMockSoftware(){
		return XApplication.getApplication().isLocateMocking();
	}

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int i, String s) {
		// Code 0 is handled as success, and any other code reaches the listener as null, so
		// listeners must accept a null location.
		if (i == 0){
			TXLocation txLocation = new TXLocation(tencentLocation,i,s);
			FileLogger.getInstance("TXlocate").log("getLocationSuccess:"+tencentLocation.toString());
			if (locationListener != null){
				locationListener.onLocationChanged(txLocation);
			}
		}else {
			FileLogger.getInstance("TXlocate").log("getLocationError:"+s);
			if (locationListener != null){
				locationListener.onLocationChanged(null);
			}
		}
    }

    @Override
    public void onStatusUpdate(String s, int i, String s1) {

    }
}
