/*
 * Stand-in for the Baidu location SDK (com.baidu.location), a location device service: one fix.
 * The time is text "yyyy-MM-dd HH:mm:ss", as Baidu gives it.
 */
package com.baidu.location;

public class BDLocation {

	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeNetWorkLocation = 161;

	private int mLocType;
	private String mNetworkLocationType;
	private double mLatitude;
	private double mLongitude;
	private float mRadius;
	private float mDirection;
	private String mTime;
	private float mSpeed;
	private double mAltitude = Double.MIN_VALUE;
	private String mAddrStr;
	private int mMockGnssProbability;

	public int getLocType() {
		return mLocType;
	}

	public void setLocType(int locType) {
		mLocType = locType;
	}

	public String getLocTypeDescription() {
		switch (mLocType) {
		case TypeGpsLocation:
			return "gps location";
		case TypeNetWorkLocation:
			return "network location";
		case TypeOffLineLocation:
			return "offline location";
		case TypeCriteriaException:
			return "no location: no provider or no location permission";
		default:
			return "location type " + mLocType;
		}
	}

	/** "wf" (wifi), "cl" (cell) or "ll" (gps) for network fixes. */
	public String getNetworkLocationType() {
		return mNetworkLocationType;
	}

	public void setNetworkLocationType(String type) {
		mNetworkLocationType = type;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public float getRadius() {
		return mRadius;
	}

	public void setRadius(float radius) {
		mRadius = radius;
	}

	public float getDirection() {
		return mDirection;
	}

	public void setDirection(float direction) {
		mDirection = direction;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		mTime = time;
	}

	public float getSpeed() {
		return mSpeed;
	}

	public void setSpeed(float speed) {
		mSpeed = speed;
	}

	/** Double.MIN_VALUE when the fix has no altitude. */
	public double getAltitude() {
		return mAltitude;
	}

	public void setAltitude(double altitude) {
		mAltitude = altitude;
	}

	public String getAddrStr() {
		return mAddrStr;
	}

	public void setAddrStr(String addrStr) {
		mAddrStr = addrStr;
	}

	/** The fix carries no address parts: the service that gives them cannot be reached here. */
	public String getCountry() {
		return null;
	}

	public String getProvince() {
		return null;
	}

	public String getCity() {
		return null;
	}

	public String getDistrict() {
		return null;
	}

	public String getStreet() {
		return null;
	}

	public String getStreetNumber() {
		return null;
	}

	/** 0 (not mocked) to 3 (surely mocked). */
	public int getMockGnssProbability() {
		return mMockGnssProbability;
	}

	public void setMockGnssProbability(int probability) {
		mMockGnssProbability = probability;
	}

	@Override
	public String toString() {
		return "BDLocation[type=" + mLocType + " lat=" + mLatitude + " lng=" + mLongitude + " radius=" + mRadius
				+ " time=" + mTime + "]";
	}
}
