/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi): the address found for a point.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	String mAddress;
	String mFormattedPoiAddress;
	AddressComponent mAddressDetail;

	public String getAddress() {
		return mAddress;
	}

	/** The address with the nearest named place, or null when the point has none. */
	public String getFormattedPoiAddress() {
		return mFormattedPoiAddress;
	}

	public AddressComponent getAddressDetail() {
		return mAddressDetail;
	}

	public static class AddressComponent {

		public String province;
		public String city;
		public String district;
		public String street;
		public String streetNumber;
	}
}
