package com.garbenor.map;

import android.location.Location;

import java.util.List;

/**
 * Coordinate helpers: distances, point in polygon, and the conversions between WGS-84 (GPS),
 * GCJ-02 (AMap, Tencent) and BD-09 (Baidu).
 */
public class MapUtils {

	private static final double PI = Math.PI;
	private static final double X_PI = Math.PI * 3000.0 / 180.0;
	// Krasovsky 1940 ellipsoid, used by GCJ-02
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	public static XLatLng toLatLng(XLocation location){
		return new XLatLng(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Coordinates are effective when they are in range and not both 0 (no fix).
	 */
	public static boolean isLocationEffective(double lat, double lng){
		if(lat == 0 && lng == 0){
			return false;
		}
		return Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
	}

	/**
	 * Distance in metres between two points.
	 */
	public static float calculateLocationDistance(double lat1, double lng1, double lat2, double lng2){
		float[] results = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	public static float calculateLocationDistance(XLatLng start, XLatLng end){
		return calculateLocationDistance(start.latitude, start.longitude, end.latitude, end.longitude);
	}

	/**
	 * Ray casting: a point is inside when a ray from it crosses the polygon's edges an odd number
	 * of times.
	 */
	public static boolean isPointInPolygon(XLatLng point, List<XLatLng> polygon){
		if(point == null || polygon == null || polygon.size() < 3){
			return false;
		}
		boolean inside = false;
		int n = polygon.size();
		for(int i = 0, j = n - 1; i < n; j = i++){
			XLatLng pi = polygon.get(i);
			XLatLng pj = polygon.get(j);
			if((pi.latitude > point.latitude) != (pj.latitude > point.latitude)
					&& point.longitude < (pj.longitude - pi.longitude) * (point.latitude - pi.latitude)
						/ (pj.latitude - pi.latitude) + pi.longitude){
				inside = !inside;
			}
		}
		return inside;
	}

	/**
	 * WGS-84 to GCJ-02. Points outside China are returned unchanged.
	 */
	public static XLatLng GPS84_To_Gcj02(double lat, double lng){
		if(outOfChina(lat, lng)){
			return new XLatLng(lat, lng);
		}
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
		return new XLatLng(lat + dLat, lng + dLng);
	}

	/**
	 * GCJ-02 to BD-09.
	 */
	public static XLatLng gcj02_To_Bd09(double lat, double lng){
		double x = lng, y = lat;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		return new XLatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}

	private static boolean outOfChina(double lat, double lng){
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y){
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y){
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
		return ret;
	}
}
