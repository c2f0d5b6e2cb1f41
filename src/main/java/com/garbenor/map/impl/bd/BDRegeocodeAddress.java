/*
 * Adapts a Baidu reverse-geocoding result to XRegeocodeAddress, reading each value from the
 * wrapped ReverseGeoCodeResult at call time. The detail getters return an empty string when the
 * result has no address detail.
 */
package com.garbenor.map.impl.bd;

import android.text.TextUtils;

import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.garbenor.map.XRegeocodeAddress;

public class BDRegeocodeAddress extends XRegeocodeAddress{

	/**
	 * Every getter dereferences this without a null check, so the constructor needs a non-null
	 * result.
	 */
	ReverseGeoCodeResult mRa;

	public BDRegeocodeAddress(double latitude, double longitude,ReverseGeoCodeResult ra) {
		super(latitude, longitude);
		mRa = ra;
	}

	@Override
	public String getFormatAddress() {
		// The formatted POI address is preferred; a null or empty value falls back to the plain
		// address.
		String ad = mRa.getFormattedPoiAddress();
		if (TextUtils.isEmpty(ad)) {
			ad = mRa.getAddress();
		}
		return ad;
	}

	@Override
	public String getCity() {
		// Joins province and city with no separator and skips empty parts: province "A" and city
		// "B" give "AB", and missing detail gives "".
		StringBuffer bf = new StringBuffer();
		if (mRa.getAddressDetail() != null) {
			if (!TextUtils.isEmpty(mRa.getAddressDetail().province)) {
				bf.append(mRa.getAddressDetail().province);
			}
			if (!TextUtils.isEmpty(mRa.getAddressDetail().city)) {
				bf.append(mRa.getAddressDetail().city);
			}
		}
		return bf.toString();
	}

	@Override
	public String getStreet() {
		if (mRa.getAddressDetail() != null) {
			// Returns the detail field as is, which may itself be null or empty; only missing
			// detail becomes "".
			return mRa.getAddressDetail().street;
		}
		return "";
	}

	@Override
	public String getStreetNum() {
		if (mRa.getAddressDetail() != null) {
			return mRa.getAddressDetail().streetNumber;
		}
		return "";
	}

	@Override
	public String getProvince() {
		if (mRa.getAddressDetail() != null) {
			return mRa.getAddressDetail().province;
		}
		return "";
	}

	@Override
	public String getDistrict() {
		if (mRa.getAddressDetail() != null) {
			return mRa.getAddressDetail().district;
		}
		return "";
	}

}
