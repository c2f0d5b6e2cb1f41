/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), a search service that cannot be reached here.
 * A reverse geocode hands on to the platform's geocoder (android.location.Geocoder, WGS84) on a
 * background thread and reports the address it gives, or RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

import stubs.device.CoordinateConverter;

import java.util.List;
import java.util.Locale;

public class GeoCoder {

	private volatile OnGetGeoCoderResultListener mListener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
		if (option == null || option.mLocation == null) {
			return false;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				ReverseGeoCodeResult result = search(option);
				OnGetGeoCoderResultListener listener = mListener;
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		}, "GeoCoder").start();
		return true;
	}

	public void destroy() {
		mListener = null;
	}

	/**
	 * The option's radius and newVersion are ignored in this stub, whereas the Baidu service uses
	 * the radius to bound the places it searches around the point.
	 */
	private static ReverseGeoCodeResult search(ReverseGeoCodeOption option) {
		ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		Context context = SDKInitializer.getContext();
		if (context == null) {
			result.error = SearchResult.ERRORNO.PERMISSION_UNFINISHED;
			return result;
		}
		double[] wgs = CoordinateConverter.bd09ToWgs84(option.mLocation.latitude, option.mLocation.longitude);
		try {
			List<Address> addresses = new Geocoder(context, Locale.CHINA).getFromLocation(wgs[0], wgs[1], 1);
			if (addresses == null || addresses.isEmpty()) {
				return result;
			}
			Address a = addresses.get(0);
			ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
			detail.province = a.getAdminArea();
			detail.city = a.getLocality();
			detail.district = a.getSubLocality();
			detail.street = a.getThoroughfare();
			detail.streetNumber = a.getSubThoroughfare();
			result.mAddressDetail = detail;
			result.mAddress = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : join(detail);
			if (a.getFeatureName() != null && !a.getFeatureName().equals(detail.streetNumber)) {
				result.mFormattedPoiAddress = result.mAddress + a.getFeatureName();
			}
			result.error = SearchResult.ERRORNO.NO_ERROR;
		} catch (Exception e) {
			result.error = SearchResult.ERRORNO.NETWORK_ERROR;
		}
		return result;
	}

	private static String join(ReverseGeoCodeResult.AddressComponent d) {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { d.province, d.city, d.district, d.street, d.streetNumber }) {
			if (part != null) {
				sb.append(part);
			}
		}
		return sb.toString();
	}
}
