/*
 * Stand-in for the Baidu location SDK (com.baidu.location), a location device service whose
 * native side and servers cannot run here. It passes on the fixes that this machine's location
 * providers give (android.location.LocationManager: GPS and network, as the mode asks; in a run,
 * the location set there), converted to the coordinate type asked for (gcj02 or bd09ll from WGS84).
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import stubs.device.CoordinateConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

	private static boolean sAgreePrivacy;

	private final Context mContext;
	private final List<BDAbstractLocationListener> mListeners = new ArrayList<BDAbstractLocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final LocationListener mProviderListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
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
	};

	public LocationClient(Context context) throws Exception {
		if (!sAgreePrivacy) {
			throw new Exception("the user has not agreed to the location privacy terms");
		}
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static void setAgreePrivacy(boolean agree) {
		sAgreePrivacy = agree;
	}

	public void registerLocationListener(BDAbstractLocationListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDAbstractLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	/** Gives the providers' last fix at once, then each new fix (only one when scanSpan < 1000). */
	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = providers(lm);
		if (providers.isEmpty()) {
			post(error());
			return;
		}
		try {
			Location last = null;
			for (String provider : providers) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			}
			long minTime = Math.max(mOption.mScanSpan, 1000);
			for (String provider : providers) {
				lm.requestLocationUpdates(provider, minTime, 0, mProviderListener, Looper.getMainLooper());
			}
			if (last != null) {
				final Location fix = last;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						deliver(fix);
					}
				});
			}
		} catch (SecurityException e) {
			stop();
			post(error());
		}
	}

	public void stop() {
		mStarted = false;
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
			lm.removeUpdates(mProviderListener);
		}
	}

	private List<String> providers(LocationManager lm) {
		List<String> out = new ArrayList<String>();
		if (lm == null) {
			return out;
		}
		List<String> enabled = lm.getProviders(true);
		boolean gps = mOption.mOpenGps && mOption.mLocationMode != LocationClientOption.LocationMode.Battery_Saving;
		boolean network = mOption.mLocationMode != LocationClientOption.LocationMode.Device_Sensors;
		if (gps && enabled.contains(LocationManager.GPS_PROVIDER)) {
			out.add(LocationManager.GPS_PROVIDER);
		}
		if (network && enabled.contains(LocationManager.NETWORK_PROVIDER)) {
			out.add(LocationManager.NETWORK_PROVIDER);
		}
		return out;
	}

	private void deliver(Location location) {
		if (!mStarted) {
			return;
		}
		if (mOption.mScanSpan < 1000) {
			stop();
		}
		dispatch(toBDLocation(location));
	}

	private BDLocation toBDLocation(Location location) {
		BDLocation bd = new BDLocation();
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			bd.setLocType(BDLocation.TypeGpsLocation);
		} else {
			bd.setLocType(BDLocation.TypeNetWorkLocation);
			// Every non-GPS fix is marked as a wifi fix in this stub, whereas the Baidu SDK tells
			// wifi ("wf"), cell ("cl") and other network positioning apart.
			bd.setNetworkLocationType("wf");
		}
		double[] ll = CoordinateConverter.fromWgs84(mOption.mCoorType, location.getLatitude(), location.getLongitude());
		bd.setLatitude(ll[0]);
		bd.setLongitude(ll[1]);
		bd.setRadius(location.getAccuracy());
		bd.setDirection(location.getBearing());
		bd.setSpeed(location.getSpeed() * 3.6f);
		if (mOption.mIsNeedAltitude && location.hasAltitude()) {
			bd.setAltitude(location.getAltitude());
		}
		bd.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime())));
		if (Build.VERSION.SDK_INT >= 31 && location.isMock()) {
			bd.setMockGnssProbability(3);
		}
		return bd;
	}

	private BDLocation error() {
		BDLocation bd = new BDLocation();
		bd.setLocType(BDLocation.TypeCriteriaException);
		return bd;
	}

	private void post(final BDLocation location) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				dispatch(location);
			}
		});
	}

	private void dispatch(BDLocation location) {
		for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(mListeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
