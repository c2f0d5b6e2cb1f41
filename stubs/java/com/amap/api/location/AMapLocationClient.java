/*
 * Stand-in for the AMap location SDK's client (the served SDK's engine, native and network-bound,
 * gives no fixes under Robolectric): it listens to the device's GPS provider (and the network
 * provider unless the mode is device sensors only) at the option's interval and hands every fix on
 * as an AMapLocation in GCJ-02, as the SDK does. The option, location and listener types are the
 * served ones.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class AMapLocationClient {

	private final Context mContext;
	private AMapLocationClientOption mOption = new AMapLocationClientOption();
	private AMapLocationListener mListener;
	private LocationListener mDeviceListener;
	private AMapLocation mLastLocation;

	public AMapLocationClient(Context context) throws Exception {
		mContext = context.getApplicationContext();
	}

	public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
	}

	public static void updatePrivacyAgree(Context context, boolean isAgree) {
	}

	/**
	 * The location service of the running application (a Robolectric run makes a new application
	 * for each test, while the app may keep a client).
	 */
	private LocationManager locationManager() {
		Context app = android.app.ActivityThread.currentApplication();
		return (LocationManager) (app != null ? app : mContext).getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationOption(AMapLocationClientOption option) {
		mOption = option == null ? new AMapLocationClientOption() : option;
	}

	public void setLocationListener(AMapLocationListener listener) {
		mListener = listener;
	}

	public void startLocation() {
		stopLocation();
		mDeviceListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				AMapLocation l = toAMapLocation(location);
				mLastLocation = l;
				if (mListener != null) {
					mListener.onLocationChanged(l);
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
		};
		try {
			locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, mOption.getInterval(), 0,
					mDeviceListener, Looper.getMainLooper());
			if (mOption.getLocationMode() != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
				locationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mOption.getInterval(), 0,
						mDeviceListener, Looper.getMainLooper());
			}
		} catch (SecurityException | IllegalArgumentException e) {
			AMapLocation failed = new AMapLocation("");
			failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
			failed.setErrorInfo(e.getMessage());
			if (mListener != null) {
				mListener.onLocationChanged(failed);
			}
		}
	}

	public void stopLocation() {
		if (mDeviceListener != null) {
			locationManager().removeUpdates(mDeviceListener);
			mDeviceListener = null;
		}
	}

	public AMapLocation getLastKnownLocation() {
		return mLastLocation;
	}

	public void onDestroy() {
		stopLocation();
		mListener = null;
	}

	/**
	 * The device's WGS-84 fix in GCJ-02, with its type (GPS or network) and no address.
	 */
	private static AMapLocation toAMapLocation(Location location) {
		AMapLocation l = new AMapLocation(location);
		double[] ll = stubs.device.CoordinateConverter.wgs84ToGcj02(location.getLatitude(), location.getLongitude());
		l.setLatitude(ll[0]);
		l.setLongitude(ll[1]);
		l.setErrorCode(AMapLocation.LOCATION_SUCCESS);
		l.setLocationType(LocationManager.GPS_PROVIDER.equals(location.getProvider())
				? AMapLocation.LOCATION_TYPE_GPS : AMapLocation.LOCATION_TYPE_WIFI);
		return l;
	}
}
