/*
 * Part of the stand-in for AMap's navigation engine (see com.amap.api.navi.AMapNavi in stubs/java):
 * builds the served AMapNaviPath of a straight route through the given points, whose setters only
 * the engine's package reaches.
 */
package com.amap.api.navi.model;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class StandInNaviPaths {

	/** Metres a second at a town driving speed (30 km/h). */
	private static final double Speed = 30 / 3.6;

	public static AMapNaviPath straight(List<NaviLatLng> points) {
		AMapNaviPath path = new AMapNaviPath();
		double length = 0;
		float[] leg = new float[1];
		for (int i = 1; i < points.size(); i++) {
			NaviLatLng a = points.get(i - 1);
			NaviLatLng b = points.get(i);
			Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), leg);
			length += leg[0];
		}
		path.setStartPoint(points.get(0));
		path.setEndPoint(points.get(points.size() - 1));
		path.setWayPoint(new ArrayList<NaviLatLng>(points.subList(1, points.size() - 1)));
		path.setList(new ArrayList<NaviLatLng>(points));
		path.setAllLength((int) Math.round(length));
		path.setAllTime((int) Math.round(length / Speed));
		return path;
	}
}
