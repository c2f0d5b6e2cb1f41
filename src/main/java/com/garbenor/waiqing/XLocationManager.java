/*
 * Adapts the map module's location manager to AMap types for the callers. Location requests go
 * through one wrapper per caller listener, kept in sListeners so a repeat request reuses it and a
 * cancel can find it, and each fix is rebuilt as an AMapLocation. Address lookups wrap the
 * listener afresh on each call and turn the reply into a RegeocodeAddress. A cancel must pass the
 * same listener object the request used.
 */
package com.garbenor.waiqing;

import android.location.Location;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.garbenor.map.XLocation;
import com.garbenor.map.XRegeocodeAddress;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The AMap-typed face of the app's location manager (com.garbenor.map.XLocationManager) for the
 * map screens: fixes are handed on as AMapLocation, addresses as RegeocodeAddress.
 */
public class XLocationManager {

	public static interface OnGetLocationListener{
		public void onGetLocationFinished(AMapLocation location,boolean bSuccess);
	}

	public static interface OnGetAddressListener{
		public void onGetAddressFinished(RegeocodeAddress regeocodeAddress,boolean result);
	}

	/**
	 * Keyed by the caller's listener; the value is the wrapper actually registered with the map
	 * module, which cancelling needs again.
	 */
	private static final Map<OnGetLocationListener, LocationListenerWrapper> sListeners =
			new WeakHashMap<OnGetLocationListener, LocationListenerWrapper>();

	/**
	 * The listener keeps getting fixes until cancelCurrentLocationListener; a locate that gets no
	 * fix within 30 s is reported failed.
	 */
	public static void requestGetLocation(OnGetLocationListener l){
		// Reusing the stored wrapper hands the map module the same object on a second request from
		// the same listener.
		LocationListenerWrapper wrapper = sListeners.get(l);
		if(wrapper == null){
			wrapper = new LocationListenerWrapper(l);
			sListeners.put(l, wrapper);
		}
		// 30000 is the 30 s timeout in milliseconds; the caller's simple class name goes along as
		// the request's tag.
		com.garbenor.map.XLocationManager.requestGetLocation(wrapper, 30000, false, l.getClass().getSimpleName());
	}

	public static void cancelCurrentLocationListener(OnGetLocationListener l){
		// Removing first makes a cancel for a listener that never requested, or was already
		// cancelled, do nothing.
		LocationListenerWrapper wrapper = sListeners.remove(l);
		if(wrapper != null){
			com.garbenor.map.XLocationManager.cancelLocationListener(wrapper);
		}
	}

	public static AMapLocation getLastKnownLocation(){
		return toAMapLocation(com.garbenor.map.XLocationManager.getLastKnownLocation());
	}

	public static LatLng toLatLng(AMapLocation location){
		// Null in, null out.
		return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
	}

	public static String getLocationDesc(AMapLocation location){
		return location.getAddress();
	}

	public static void requestGetAddress(double lat, double lng, final OnGetAddressListener l){
		com.garbenor.map.XLocationManager.getInstance().requestGetAddressCancelPreListener(lat, lng,
				new AddressListenerWrapper(l), l.getClass().getSimpleName());
	}

	private static AMapLocation toAMapLocation(XLocation x){
		if(x == null){
			return null;
		}
		// The fix is first copied into a platform Location, since the AMapLocation is built from
		// one; the address parts have no place there and are set afterwards.
		Location location = new Location(x.getProvider());
		location.setLatitude(x.getLatitude());
		location.setLongitude(x.getLongitude());
		location.setAccuracy(x.getAccuracy());
		location.setTime(x.getTime());
		location.setSpeed(x.getSpeed());
		location.setBearing(x.getBearing());
		location.setAltitude(x.getAltitude());
		location.setExtras(x.getExtras());
		AMapLocation aLocation = new AMapLocation(location);
		aLocation.setAddress(x.getAddress());
		aLocation.setProvince(x.getProvince());
		aLocation.setCity(x.getCity());
		aLocation.setDistrict(x.getDistrict());
		aLocation.setStreet(x.getStreet());
		aLocation.setNumber(x.getStreetNum());
		return aLocation;
	}

	private static class LocationListenerWrapper implements com.garbenor.map.XLocationManager.OnGetLocationListener{

		private final OnGetLocationListener mListener;

		LocationListenerWrapper(OnGetLocationListener l){
			mListener = l;
		}

		@Override
		public void onGetLocationFinished(XLocation location, boolean success) {
			// A null fix reaches the caller as null, with the success flag unchanged.
			mListener.onGetLocationFinished(toAMapLocation(location), success);
		}
	}

	/**
	 * Held by the map's location manager as the key of the listener's last request, so a
	 * listener's earlier replies are dropped.
	 */
	private static class AddressListenerWrapper implements com.garbenor.map.XLocationManager.OnGetAddressListener{

		private final OnGetAddressListener mListener;

		AddressListenerWrapper(OnGetAddressListener l){
			mListener = l;
		}

		@Override
		public void onGetAddressFinished(XRegeocodeAddress address, boolean success) {
			// A null address reaches the caller as null; otherwise only the formatted address,
			// province, city and district are copied.
			RegeocodeAddress result = null;
			if(address != null){
				result = new RegeocodeAddress();
				result.setFormatAddress(address.getFormatAddress());
				result.setProvince(address.getProvince());
				result.setCity(address.getCity());
				result.setDistrict(address.getDistrict());
			}
			mListener.onGetAddressFinished(result, success);
		}

		@Override
		public int hashCode() {
			return mListener.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			// Equality is identity of the wrapped listener, so two wrappers built for the same
			// listener are equal and hash alike.
			return o instanceof AddressListenerWrapper && ((AddressListenerWrapper)o).mListener == mListener;
		}
	}
}
