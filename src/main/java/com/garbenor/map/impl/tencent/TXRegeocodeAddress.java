/*
 * Exposes a reverse-geocode response object as an XRegeocodeAddress, reading each part from its
 * nested fields.
 */
package com.garbenor.map.impl.tencent;

import com.garbenor.map.XRegeocodeAddress;

public class TXRegeocodeAddress extends XRegeocodeAddress{
	
	Geo2AddressResultObject mRa;

	public TXRegeocodeAddress(double lat,double lng,Geo2AddressResultObject ra) {
		super(lat, lng);
		
		mRa = ra;
	}

	@Override
	public String getFormatAddress() {
		// An exception while walking the nested objects, such as a missing level, falls through to
		// the plain address and then to an empty string. A null standard address is returned as it
		// is.
		try{
			return mRa.result.formatted_addresses.standard_address;
		}catch (Exception e) {
			try{
				return mRa.result.address;
			}catch (Exception e2) {
				return "";
			}
		}
	}

	@Override
	public String getCity() {
		// A missing object on the path yields an empty string instead of an exception, and the
		// getters below work the same way.
		try{
			return mRa.result.address_component.city;
		}catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getStreet() {
		try{
			return mRa.result.address_component.street;
		}catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getStreetNum() {
		try{
			return mRa.result.address_component.street_number;
		}catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getProvince() {
		try{
			return mRa.result.address_component.province;
		}catch (Exception e) {
			return "";
		}
	}
	
	@Override
	public String getDistrict() {
		try{
			return mRa.result.address_component.district;
		}catch (Exception e) {
			return "";
		}
	}


}
