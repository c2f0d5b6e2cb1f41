/*
 * Stand-in for the Tencent location SDK: see TencentLocation. Each request listens to the
 * device's GPS provider (and the network provider unless the mode is GPS only) and hands every
 * fix on.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class TencentLocationManager {

	public static final int COORDINATE_TYPE_WGS84 = 0;
	public static final int COORDINATE_TYPE_GCJ02 = 1;

	private static TencentLocationManager instance;

	public static synchronized TencentLocationManager getInstance(Context context) {
		if (instance == null) {
			instance = new TencentLocationManager(context.getApplicationContext());
		}
		return instance;
	}

	public static void setUserAgreePrivacy(boolean agree) {
	}

	private final Context mContext;
	private final Map<TencentLocationListener, LocationListener> mListeners = new HashMap<TencentLocationListener, LocationListener>();
	private int mCoordinateType = COORDINATE_TYPE_GCJ02;

	private TencentLocationManager(Context context) {
		mContext = context;
	}

	/**
	 * The location service of the running application (a Robolectric run makes a new application
	 * for each test, while the app keeps this manager).
	 */
	private LocationManager locationManager() {
		Context app = android.app.ActivityThread.currentApplication();
		return (LocationManager) (app != null ? app : mContext).getSystemService(Context.LOCATION_SERVICE);
	}

	public void setCoordinateType(int type) {
		mCoordinateType = type;
	}

	public int getCoordinateType() {
		return mCoordinateType;
	}

	public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
		removeUpdates(listener);
		LocationListener l = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new DeviceLocation(location, mCoordinateType), TencentLocation.ERROR_OK, "OK");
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
		try {
			// GPS is always requested, even when the request disallows it, since isAllowGPS is
			// never read here, while the SDK leaves GPS out then; every mode but 12 adds the
			// network provider, and the distance filter is 0.
			locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, l, Looper.getMainLooper());
			if (request.getLocMode() != 12) {
				locationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getInterval(), 0, l, Looper.getMainLooper());
			}
		} catch (SecurityException | IllegalArgumentException e) {
			listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, e.getMessage());
			return 1;
		}
		mListeners.put(listener, l);
		return 0;
	}

	/**
	 * A null listener stops every request.
	 */
	public void removeUpdates(TencentLocationListener listener) {
		if (listener == null) {
			for (LocationListener l : mListeners.values()) {
				locationManager().removeUpdates(l);
			}
			mListeners.clear();
			return;
		}
		LocationListener l = mListeners.remove(listener);
		if (l != null) {
			locationManager().removeUpdates(l);
		}
	}

	/**
	 * A device fix; address parts are unknown (the app geocodes through its server).
	 */
	static class DeviceLocation implements TencentLocation {
		private final Location mLocation;
		private final double mLat;
		private final double mLng;

		/**
		 * The device gives WGS-84; GCJ-02 is worked out when asked for (the SDK's default).
		 */
		DeviceLocation(Location location, int coordinateType) {
			mLocation = location;
			double[] ll = coordinateType == COORDINATE_TYPE_GCJ02
					? stubs.device.CoordinateConverter.wgs84ToGcj02(location.getLatitude(), location.getLongitude())
					: new double[] { location.getLatitude(), location.getLongitude() };
			mLat = ll[0];
			mLng = ll[1];
		}

		public String getProvider() { return mLocation.getProvider(); }
		public double getLatitude() { return mLat; }
		public double getLongitude() { return mLng; }
		public double getAltitude() { return mLocation.getAltitude(); }
		public float getAccuracy() { return mLocation.getAccuracy(); }
		public String getName() { return ""; }
		public String getAddress() { return ""; }
		public String getNation() { return ""; }
		public String getProvince() { return ""; }
		public String getCity() { return ""; }
		public String getDistrict() { return ""; }
		public String getStreet() { return ""; }
		public String getStreetNo() { return ""; }
		public float getBearing() { return mLocation.getBearing(); }
		public float getSpeed() { return mLocation.getSpeed(); }
		public long getTime() { return mLocation.getTime(); }
		public double getFakeProbability() { return mLocation.isMock() ? 1 : 0; }
		public Bundle getExtra() { return mLocation.getExtras(); }

		@Override
		public String toString() {
			return "TencentLocation[" + getProvider() + " " + getLatitude() + "," + getLongitude() + " acc=" + getAccuracy() + "]";
		}
	}
}
