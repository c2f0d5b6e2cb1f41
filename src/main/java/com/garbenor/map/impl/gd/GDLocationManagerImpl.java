/*
 * Shares one AMap client among all LocationListeners. The first requestLocationData creates and
 * starts the client, the last removeUpdates stops and destroys it, and onLocationChanged passes
 * every fix to all registered listeners. If the stored option is in high-accuracy mode when the
 * client starts, it first runs sensor-only at 1000 ms for 10 seconds. tryGpsTimeOut then restores
 * high accuracy with the caller's interval. setNeedDesc and setGpsEnable push the option to a
 * running client at once, while setGpsOnly changes only the stored option used at the next start.
 */
package com.garbenor.map.impl.gd;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.map.LocationListener;
import com.garbenor.map.LocationManagerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GDLocationManagerImpl implements LocationManagerInterface,AMapLocationListener{
	
	AMapLocationClientOption mLocationOption;
	AMapLocationClient mLocationClient;
	
	/**
	 * The map is used as a set, so putting the same listener twice does not double its callbacks.
	 */
	HashMap<LocationListener, LocationListener> mMapListener = new HashMap<LocationListener, LocationListener>();
	
	public GDLocationManagerImpl() {
		mLocationOption = new AMapLocationClientOption();
		mLocationOption.setInterval(1000);
		mLocationOption.setMockEnable(false);
		mLocationOption.setLocationCacheEnable(true);
		mLocationOption.setNeedAddress(false);
	}
	
	@Override
	public void setNeedDesc(boolean needDesc) {
		mLocationOption.setNeedAddress(needDesc);
		if(mLocationClient != null){
			mLocationClient.setLocationOption(mLocationOption);
		}
	}
	
	@Override
	public void setGpsOnly(boolean only) {
		// Only true changes the mode; false leaves whatever mode was set before.
		if(only){
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
		}
	}
	
	@Override
	public void setGpsEnable(boolean enable) {
		if(enable){
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		}else{
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
		}
		
		if(mLocationClient != null){
			mLocationClient.setLocationOption(mLocationOption);
		}
	}
	
	/**
	 * Holds the caller's minTime during the sensor-only trial, to be restored on timeout or when
	 * the last listener is removed. tryingGps is true only while that trial runs.
	 */
	long locationInterval;
	boolean tryingGps;
	
	@Override
	public void requestLocationData(String scene, long minTime, float minDistance,
			LocationListener listener) {
    	FileLogger.getInstance("locate").log("gd requestLocationData thread："+Thread.currentThread().getName());
		// Only the first listener starts the client; minTime from later listeners is ignored.
		if(mMapListener.size() == 0){
            FileLogger.getInstance("locate").log("gd startLocation");
			try {
				mLocationClient = new AMapLocationClient(XApplication.getApplication());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// For example, a first request with minTime 5000 in Hight_Accuracy runs Device_Sensors
			// at 1000 ms, then after 10 s switches to Hight_Accuracy at 5000 ms.
			if(mLocationOption.getLocationMode()==AMapLocationClientOption.AMapLocationMode.Hight_Accuracy){
                FileLogger.getInstance("locate").log("先尝试10秒时间gps定位");
				mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
                mLocationOption.setInterval(1000);
				locationInterval = minTime;
				tryingGps = true;
				XApplication.getMainThreadHandler().postDelayed(tryGpsTimeOutRun, 10*1000);
			}else{
				mLocationOption.setInterval(minTime);
			}
			mLocationClient.setLocationListener(this);
			mLocationClient.setLocationOption(mLocationOption);
			mLocationClient.startLocation();
		}
		mMapListener.put(listener, listener);
    }
	
	@Override
	public void removeUpdates(LocationListener listener) {
		// Removing a listener that was never added does nothing.
		if(mMapListener.remove(listener) != null){
			if(mMapListener.size() == 0 && mLocationClient != null){
                FileLogger.getInstance("locate").log("gd stopLocation");
				mLocationClient.stopLocation();
				mLocationClient.onDestroy();
				mLocationClient = null;
				// Cancels the pending timeout; otherwise it could end the next session's
				// sensor-only trial early.
				XApplication.getMainThreadHandler().removeCallbacks(tryGpsTimeOutRun);
				// Restores high-accuracy mode so the next first request runs the trial again.
				if(tryingGps){
					tryingGps = false;
					mLocationOption.setInterval(locationInterval);
					mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
				}
			}
		}
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
        FileLogger.getInstance("locate").log("gd return location:"+location);
		if(location == null){
			return;
		}
		
		// Iterates over a copy, so a listener can add or remove listeners inside its callback
		// without a ConcurrentModificationException.
		Iterator<LocationListener> iterator = new ArrayList<LocationListener>(mMapListener.keySet()).iterator();
		while(iterator.hasNext()){
			LocationListener listener = iterator.next();
			listener.onLocationChanged(new GDLocation(location));
		}
	}
	
	Runnable tryGpsTimeOutRun = () -> tryGpsTimeOut();
	private void tryGpsTimeOut(){
		tryingGps = false;
		// Stops and restarts the client so the new mode and interval take effect.
		if(mLocationClient!=null) {
			mLocationClient.stopLocation();
			FileLogger.getInstance("locate").log("10秒gps定位时间到，还原到混合定位 locationInterval："+ locationInterval);
			mLocationOption.setInterval(locationInterval);
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mLocationClient.setLocationOption(mLocationOption);
			mLocationClient.startLocation();
		}
	}
}
