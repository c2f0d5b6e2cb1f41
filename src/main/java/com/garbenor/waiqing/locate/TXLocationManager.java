/*
 * Runs one Tencent location request per locate window. onLocateStarted starts it with the window
 * length as its timeout, and each fix that arrives is kept. The run ends at the first fix within
 * 100 m or when the timeout fires. stop then hands the chosen fix, marked three-mix, or null to
 * the shared LocationManagerListenerImpl, which adds it to the window's candidates.
 */
package com.garbenor.waiqing.locate;

import android.app.Service;
import android.os.Bundle;

import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.map.LocationListener;
import com.garbenor.map.XLocation;

import java.util.ArrayList;

/**
 * Tencent locator of the locate service's windows, beside BDLocationManager: each window it
 * collects Tencent fixes until one within 100 m arrives or the window ends, then hands the best
 * one to the window's choice.
 */
public class TXLocationManager implements LocateServiceListener, LocationListener {

	private static TXLocationManager instance = new TXLocationManager();

	public static TXLocationManager getInstance() {
		return instance;
	}

	private TXLocationCore mCore;
	private LocateService.LocationInfo mBestLocation;
	private ArrayList<LocateService.LocationInfo> mLocations = new ArrayList<LocateService.LocationInfo>();
	private boolean mIsLocating;

	public LocationManagerListener mLocationManagerListener = LocateService.LocationManagerListenerImpl.getInstance();

	private Runnable mLocationTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			stop();
		}
	};

	public void requestLocationUpdates(int interval, long timeout) {
		// A request that is already running is left alone, and its timeout is not moved.
		if(mIsLocating){
			return;
		}
		mBestLocation = null;
		mLocations = new ArrayList<LocateService.LocationInfo>();
		if(mCore == null){
			mCore = new TXLocationCore();
		}
		mCore.requestLocationUpdates(this, false, interval);
		mIsLocating = true;
		XApplication.getMainThreadHandler().removeCallbacks(mLocationTimeoutRunnable);
		// The timeout ends the run through stop, so a fix is still handed on when none came within
		// 100 m.
		XApplication.getMainThreadHandler().postDelayed(mLocationTimeoutRunnable, timeout);
	}

	public void stop(){
		if(!mIsLocating){
			return;
		}
		XApplication.getMainThreadHandler().removeCallbacks(mLocationTimeoutRunnable);
		mCore.removeUpdates();
		mIsLocating = false;
		if(mBestLocation == null){
			// the smallest non-zero accuracy of the window
			float accuracy = Float.MAX_VALUE;
			for(LocateService.LocationInfo info : mLocations){
				// Fixes with accuracy 0 are skipped; for example, accuracies 150, 0 and 120 choose
				// the 120 m fix.
				if(info.accuracy != 0 && info.accuracy < accuracy){
					accuracy = info.accuracy;
					mBestLocation = info;
				}
			}
		}
		if(mBestLocation != null){
			mBestLocation.setThreeMix();
		}
		// Receives null when the run got no usable fix, and the listener then adds nothing.
		mLocationManagerListener.onEndSelectBestLocation(mBestLocation);
	}

	@Override
	public void onLocationChanged(XLocation location) {
		if(location == null){
			return;
		}
		long now = XApplication.getFixSystemTime() / 1000;
		LocateService.LocationInfo info = new LocateService.LocationInfo(location, now, mCore.hasMockSoftware());
		info.sdk_type = 3;
		FileLogger.getInstance("TXlocate").log("window fix " + info);
		mLocations.add(info);
		// A fix within 100 m ends the run at once and becomes the chosen one.
		if(info.accuracy <= 100.f){
			mBestLocation = info;
			stop();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onLocateServiceCreated(Service service) {
	}

	@Override
	public void onLocateServiceDestroyed(Service service) {
		stop();
	}

	@Override
	public void onLocateStarted(Service service, long time) {
		// Asks for a Tencent fix every 10 s, for at most the window's length given in time.
		requestLocationUpdates(10 * 1000, time);
	}
}
