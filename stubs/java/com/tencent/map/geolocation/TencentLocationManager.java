/*
 * Stand-in for the Tencent location SDK (com.tencent.map.geolocation), a location device service
 * whose native side cannot run here. Each listener's request passes on the fixes that this
 * machine's location providers give (android.location.LocationManager: GPS when allowed, and
 * network; in a run, the location set there), every interval, in WGS84 or gcj02 as the coordinate
 * type says. A request needs the user's privacy consent.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import stubs.device.CoordinateConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TencentLocationManager {

	public static final int COORDINATE_TYPE_WGS84 = 0;
	public static final int COORDINATE_TYPE_GCJ02 = 1;

	/** requestLocationUpdates: 0 done, 1 no consent or no location permission, 2 no provider. */
	private static final int ERROR_NONE = 0;
	private static final int ERROR_DENIED = 1;
	private static final int ERROR_NO_PROVIDER = 2;

	private static TencentLocationManager sInstance;
	private static boolean sAgreePrivacy;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<TencentLocationListener, LocationListener> mRequests = new HashMap<TencentLocationListener, LocationListener>();
	private int mCoordinateType = COORDINATE_TYPE_WGS84;

	private TencentLocationManager(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized TencentLocationManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TencentLocationManager(context);
		}
		return sInstance;
	}

	/**
	 * The location service of the running application (a Robolectric run makes a new application
	 * for each test, while the app keeps this manager).
	 */
	private LocationManager locationManager() {
		Context app = android.app.ActivityThread.currentApplication();
		return (LocationManager) (app != null ? app : mContext).getSystemService(Context.LOCATION_SERVICE);
	}

	public static void setUserAgreePrivacy(boolean agree) {
		sAgreePrivacy = agree;
	}

	public void setCoordinateType(int coordinateType) {
		mCoordinateType = coordinateType;
	}

	public synchronized int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
		if (!sAgreePrivacy) {
			return ERROR_DENIED;
		}
		removeUpdates(listener);
		LocationManager lm = locationManager();
		List<String> providers = new ArrayList<String>();
		if (lm != null) {
			List<String> enabled = lm.getProviders(true);
			if (request.mAllowGPS && enabled.contains(LocationManager.GPS_PROVIDER)) {
				providers.add(LocationManager.GPS_PROVIDER);
			}
			if (enabled.contains(LocationManager.NETWORK_PROVIDER)) {
				providers.add(LocationManager.NETWORK_PROVIDER);
			}
		}
		if (providers.isEmpty()) {
			return ERROR_NO_PROVIDER;
		}
		LocationListener forward = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new DeviceLocation(location, mCoordinateType), TencentLocation.ERROR_OK, "OK");
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
				listener.onStatusUpdate(provider, 1, "enabled");
			}

			@Override
			public void onProviderDisabled(String provider) {
				listener.onStatusUpdate(provider, 0, "disabled");
			}
		};
		try {
			Location last = null;
			for (String provider : providers) {
				lm.requestLocationUpdates(provider, Math.max(request.mInterval, 1000), 0, forward, Looper.getMainLooper());
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			}
			mRequests.put(listener, forward);
			if (request.mAllowCache && last != null) {
				final Location fix = last;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mRequests.containsKey(listener)) {
							listener.onLocationChanged(new DeviceLocation(fix, mCoordinateType), TencentLocation.ERROR_OK, "OK");
						}
					}
				});
			}
			return ERROR_NONE;
		} catch (SecurityException e) {
			lm.removeUpdates(forward);
			return ERROR_DENIED;
		}
	}

	/** Ends the listener's request; null ends all requests. */
	public synchronized void removeUpdates(TencentLocationListener listener) {
		LocationManager lm = locationManager();
		List<LocationListener> ended = new ArrayList<LocationListener>();
		if (listener == null) {
			ended.addAll(mRequests.values());
			mRequests.clear();
		} else if (mRequests.containsKey(listener)) {
			ended.add(mRequests.remove(listener));
		}
		for (LocationListener l : ended) {
			if (lm != null) {
				lm.removeUpdates(l);
			}
		}
	}

	private static class DeviceLocation implements TencentLocation {

		private final Location mLocation;
		private final double mLatitude;
		private final double mLongitude;

		DeviceLocation(Location location, int coordinateType) {
			mLocation = location;
			double[] ll = coordinateType == COORDINATE_TYPE_GCJ02
					? CoordinateConverter.wgs84ToGcj02(location.getLatitude(), location.getLongitude())
					: new double[] { location.getLatitude(), location.getLongitude() };
			mLatitude = ll[0];
			mLongitude = ll[1];
		}

		@Override
		public double getLatitude() {
			return mLatitude;
		}

		@Override
		public double getLongitude() {
			return mLongitude;
		}

		@Override
		public float getAccuracy() {
			return mLocation.getAccuracy();
		}

		@Override
		public String getProvider() {
			return mLocation.getProvider();
		}

		@Override
		public float getBearing() {
			return mLocation.getBearing();
		}

		@Override
		public long getTime() {
			return mLocation.getTime();
		}

		@Override
		public float getSpeed() {
			return mLocation.getSpeed();
		}

		@Override
		public double getAltitude() {
			return mLocation.getAltitude();
		}

		@Override
		public Bundle getExtra() {
			return mLocation.getExtras() != null ? mLocation.getExtras() : new Bundle();
		}

		@Override
		public String getAddress() {
			return null;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public String getNation() {
			return null;
		}

		@Override
		public String getProvince() {
			return null;
		}

		@Override
		public String getCity() {
			return null;
		}

		@Override
		public String getDistrict() {
			return null;
		}

		@Override
		public String getStreet() {
			return null;
		}

		@Override
		public String getStreetNo() {
			return null;
		}

		@Override
		public float getFakeProbability() {
			return Build.VERSION.SDK_INT >= 31 && mLocation.isMock() ? 1f : 0f;
		}

		@Override
		public String toString() {
			return "TencentLocation[" + mLocation.getProvider() + " lat=" + mLatitude + " lng=" + mLongitude + " acc="
					+ mLocation.getAccuracy() + "]";
		}
	}
}
