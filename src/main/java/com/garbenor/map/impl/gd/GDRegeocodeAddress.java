package com.garbenor.map.impl.gd;

import com.amap.api.services.geocoder.RegeocodeAddress;
import com.garbenor.map.XRegeocodeAddress;

/**
 * Adapts an AMap RegeocodeAddress. A missing street number gives "" for street and number.
 */
public class GDRegeocodeAddress extends XRegeocodeAddress{

	RegeocodeAddress mRa;

	public GDRegeocodeAddress(double lat, double lng, RegeocodeAddress ra) {
		super(lat, lng);
		mRa = ra;
	}

	@Override
	public String getFormatAddress() {
		return mRa.getFormatAddress();
	}

	@Override
	public String getCity() {
		return mRa.getCity();
	}

	@Override
	public String getStreet() {
		return mRa.getStreetNumber() == null ? "" : mRa.getStreetNumber().getStreet();
	}

	@Override
	public String getStreetNum() {
		return mRa.getStreetNumber() == null ? "" : mRa.getStreetNumber().getNumber();
	}

	@Override
	public String getProvince() {
		return mRa.getProvince();
	}

	@Override
	public String getDistrict() {
		return mRa.getDistrict();
	}
}
