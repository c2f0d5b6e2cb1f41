/*
 * Adapts a Baidu BDLocation to XLocation by reading and writing through the wrapped object. Baidu
 * gives time as a "yyyy-MM-dd HH:mm:ss" string, so getTime parses it into epoch milliseconds and
 * setTime formats it back, both in the default time zone. getProvider folds Baidu location types
 * into Android provider names. Bearing and extras are not stored here: getExtras and getException
 * return null and getGpsStatus returns 0.
 */
package com.garbenor.map.impl.bd;

import android.location.LocationManager;
import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.garbenor.map.MapException;
import com.garbenor.map.XLocation;
import com.garbenor.map.XRegeocodeAddress;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XBBDLocation implements XLocation {

	private BDLocation mLocation;

	
	public XBBDLocation( BDLocation location) {
		this.mLocation = location;
	}
	
	@Override
	public double getLatitude() {
		return mLocation.getLatitude();
	}

	@Override
	public double getLongitude() {
		return mLocation.getLongitude();
	}

	@Override
	public float getAccuracy() {
		// Baidu's radius stands in for accuracy; setAccuracy writes the same field.
		return mLocation.getRadius();
	}

	@Override
	public String getProvider() {
		// Offline fixes are reported as GPS. For network fixes, the network type picks the name:
		// "wf" gives the network provider, "cl" gives "cell", and "ll" gives GPS. Any other case
		// returns null.
		if(mLocation.getLocType() == BDLocation.TypeGpsLocation || mLocation.getLocType() == BDLocation.TypeOffLineLocation){
			return LocationManager.GPS_PROVIDER;  
		}else if(mLocation.getLocType() == BDLocation.TypeNetWorkLocation){
			if(mLocation.getNetworkLocationType().equals("wf")){
				return LocationManager.NETWORK_PROVIDER;
			}else if(mLocation.getNetworkLocationType().equals("cl")){
				return "cell";
			}else if(mLocation.getNetworkLocationType().equals("ll")){
				return LocationManager.GPS_PROVIDER;
			}
		}
		return null;
	}

	@Override
	public float getBearing() {
		return mLocation.getDirection();
	}

	@Override
	public long getTime() {
		// Parses at second precision, and a string that fails to parse gives 0.
		return date2TimeStamp(mLocation.getTime());
	}

	@Override
	public float getSpeed() {
		return mLocation.getSpeed();
	}

	@Override
	public double getAltitude() {
		// Compares the decimal string form rather than the double, so only a value that
		// String.valueOf prints as exactly that literal becomes 0.
		if(String.valueOf(mLocation.getAltitude()).equals("4.9E-324")){
			return 0;
		}
		return mLocation.getAltitude();
	}

	@Override
	public Bundle getExtras() {
		return null;
	}

	@Override
	public void setLatitude(double latitude) {
		mLocation.setLatitude(latitude);
	}

	@Override
	public void setLongitude(double longtitude) {
		mLocation.setLongitude(longtitude);
	}

	@Override
	public void setAccuracy(float accuracy) {
		mLocation.setRadius( accuracy);
	}

	@Override
	public void setBearing(float bearing) {
		
	}

	@Override
	public void setTime(long time) {
		// Formatting drops milliseconds, so a time of 1,500 ms is read back by getTime as 1,000
		// ms.
		mLocation.setTime( timeStamp2Date(time));
	}

	@Override
	public void setSpeed(float speed) {
		mLocation.setSpeed(speed);
	}

	@Override
	public void setAltitude(float altitude) {
		mLocation.setAltitude(altitude);
	}

	@Override
	public void setExtras(Bundle extras) {
		
		
	}

	@Override
	public MapException getException() {
		return null;
	}

	@Override
	public void setAddress(XRegeocodeAddress regeocodeAddress) {
		// Only the formatted address is copied. Street, city and the other parts stay as Baidu
		// last set them.
		mLocation.setAddrStr( regeocodeAddress.getFormatAddress());
	}

	@Override
	public void setAddress(String regeocodeAddress) {
		mLocation.setAddrStr( regeocodeAddress);
	}
	
	@Override
	public String getAddress() {
		return  mLocation.getAddrStr();
	}

	@Override
	public String getStreet() {
		return mLocation.getStreet();
	}

	@Override
	public String getStreetNum() {
		return mLocation.getStreetNumber();
	}
	
	@Override
	public String getProvince() {
		return mLocation.getProvince();
	}

	@Override
	public String getCountry() {
		return mLocation.getCountry();
	}

	@Override
	public String getCity() {
		return mLocation.getCity();
	}

	@Override
	public String getDistrict() {
		return mLocation.getDistrict();
	}
	@Override
	public int getGpsStatus() {
		return 0;
	}
	
	
	/**
	* 将时间转换为时间戳
	*/
	private static long date2TimeStamp(String date_str){
		// A new SimpleDateFormat is made on each call, so no formatter is shared between threads.
		try {
			SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.parse(date_str).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	
	/**
	 * 将时间戳转换为时间
	 */      
	private static String timeStamp2Date(long timeMillis){  
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		return sdf.format( new Date( timeMillis));
	}
}
