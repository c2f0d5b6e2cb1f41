/*
 * Holds one shared TencentLocationRequest and registers itself as the only SDK listener. It starts
 * SDK updates when the first LocationListener is added and stops them when the last one is
 * removed. Successful fixes go out to every registered listener. The setters change the shared
 * request object, and requestLocationUpdates is called again only when the listener map goes from
 * empty to non-empty.
 */
package com.garbenor.map.impl.tencent;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.map.LocationListener;
import com.garbenor.map.LocationManagerInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class TXLocationManagerImpl implements LocationManagerInterface,TencentLocationListener{

	/**
	 * Used as a set: each listener is both key and value, so adding the same listener twice still
	 * keeps one entry.
	 */
	HashMap<LocationListener, LocationListener> mMapListener = new HashMap<LocationListener, LocationListener>();
	
	TencentLocationManager mLocationClient;
	
	TencentLocationRequest mLocationOption;
	
	public TXLocationManagerImpl(){
		mLocationClient = TencentLocationManager
				.getInstance(XApplication.getApplication());
		
		mLocationOption = TencentLocationRequest.create();
		// This default interval is replaced by the first caller's interval when updates start.
		mLocationOption.setInterval(1000);
		
		mLocationOption.setRequestLevel(0);
		mLocationOption.setAllowGPS(true);
		mLocationOption.setGpsFirst(true);
		mLocationOption.setAllowDirection(false);
		mLocationOption.setIndoorLocationMode(true);
		mLocationOption.setAllowCache(true);
		mLocationOption.setGpsFirstTimeOut(5);
	}

	@Override
	public void setNeedDesc(boolean needDesc) {
		mLocationOption.setRequestLevel(needDesc ? 3 : 0);
		
	}

	@Override
	public void setGpsOnly(boolean gpsOnly) {
		// GPS-only uses mode 12; leaving it returns to the GPS-enabled mode 10.
		mLocationOption.setLocMode(gpsOnly ? 12 : 10);
		
	}

	@Override
	public void setGpsEnable(boolean enable) {
		// This and setGpsOnly write the same mode field, so whichever is called last wins.
		if(enable){
			mLocationOption.setLocMode(10);
		}else{
			mLocationOption.setLocMode(11);
		}
		
	}

	@Override
	public void requestLocationData(String tag,long TimeInterval, float minDistance,
			LocationListener listener) {
		
		FileLogger.getInstance("locate").log("tx requestLocationData thread："+Thread.currentThread().getName());
		
		// Only the first listener's interval is applied. Listeners added while updates are running
		// share the existing request.
		if(mMapListener.size() == 0){
			FileLogger.getInstance("locate").log("tx startLocation");
			
			mLocationOption.setInterval(TimeInterval);
			mLocationClient.requestLocationUpdates(mLocationOption, this);
			
		}
		mMapListener.put(listener, listener);
	}

	@Override
	public void removeUpdates(LocationListener listener) {
		// Updates stop only when the listener was actually registered and it was the last one, so
		// removing an unknown listener does nothing.
		if(mMapListener.remove(listener) != null){
			if(mMapListener.size() == 0){
				if(mLocationClient != null ){
					FileLogger.getInstance("locate").log("tx stopLocation");
					mLocationClient.removeUpdates(this);
				}
			}
		}
	}

	@Override
	public void onLocationChanged(TencentLocation location, int i, String s) {
		if(i==0){
			FileLogger.getInstance("locate").log("tx return location:"+location.toString());
			// Iterating over a copy lets a listener call removeUpdates from its callback without
			// breaking the loop.
			for(LocationListener listener : new ArrayList<LocationListener>(mMapListener.keySet())){
				listener.onLocationChanged(new TXLocation(location,i,s));
			}
		}else{
			// Errors are only logged, so registered listeners are never told about a failed fix.
			FileLogger.getInstance("TXlocate").log("tx return, error:"+s);
		}
	}

	@Override
	public void onStatusUpdate(String s, int i, String s1) {
		
		
	}

}
