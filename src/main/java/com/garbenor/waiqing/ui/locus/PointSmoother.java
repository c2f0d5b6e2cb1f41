/*
 * Turns a track of planar points into a smooth curve and fills in long gaps for drawing. smooth
 * builds a cubic Bézier between each pair of neighbouring points, taking its two control points
 * from the four surrounding points and their distances raised to Alpha, and samples it at 21
 * values of t. optimumPoints adds evenly spaced points wherever two points are 1800 or more
 * distance units apart. toLatLngs copies x and y into XLatLng objects.
 */
package com.garbenor.waiqing.ui.locus;

import com.garbenor.map.XLatLng;
import com.garbenor.waiqing.utils.WUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PointSmoother {
	static class PointD {

		public double x;
		public double y;
		/**
		 * Copied onto the first and last sample of a segment from that segment's start and end
		 * points; samples in between leave it null.
		 */
		public String endId;

		public PointD(double x, double y) {
			this.x = x;
			this.y = y;
		}

	}

	private static final float Alpha = 0.5f;

	public static List<PointD> smooth(List<PointD> ps) {

		// With fewer than four points the input list itself is returned, without smoothing.
		if (ps.size() < 4)
			return ps;
		List<PointD> locations = new ArrayList<PointD>(ps);
		List<PointD> result = new ArrayList<PointD>();
		int locaCount = locations.size();
		for (int i = 0; i < locaCount - 1; i++) {
			// Neighbour indices are clamped, so the first segment uses its own start point as its
			// predecessor and the last segment uses its own end point as its successor. The loop
			// stops at count - 1, so no closing segment is drawn.
			PointD xp0 = locations.get(i - 1 >= 0 ? i - 1 : 0);
			PointD xp1 = locations.get(i);
			PointD xp2 = locations.get((i + 1) % locaCount);
			PointD xp3 = locations.get(i + 2 < locaCount ? i + 2 : locaCount - 1);

			double distance_xp1_xp0 = length(ccpSub(xp1, xp0));
			double distance_xp2_xp1 = length(ccpSub(xp2, xp1));
			double distance_xp3_xp2 = length(ccpSub(xp3, xp2));

			PointD calP1 = ccpAdd(ccpSub(ccpMult(xp2, powf(distance_xp1_xp0, 2 * Alpha)),
					ccpMult(xp0, powf(distance_xp2_xp1, 2 * Alpha))),
					ccpMult(
                            xp1,
                            (2 * powf(distance_xp1_xp0, 2 * Alpha)
                                    + 3 * powf(distance_xp1_xp0, Alpha) * powf(distance_xp2_xp1, Alpha) + powf(
                                    distance_xp2_xp1, 2 * Alpha))));

			// Zero when xp0 and xp1 coincide, as in the first segment, where xp0 is clamped to
			// xp1. There calP1 also works out to (0,0), so multiplying by 1 leaves t1 at (0,0),
			// and the zero check below replaces it with xp1.
			double div1 = 3 * powf(distance_xp1_xp0, Alpha)
                    * (powf(distance_xp1_xp0, Alpha) + powf(distance_xp2_xp1, Alpha));

			PointD t1 = ccpMult(calP1, div1 == 0 ? 1 : 1 / div1);
			if (t1.x == 0 || t1.y == 0) {
				t1.x = xp1.x;
				t1.y = xp1.y;
			}

			PointD calP2 = ccpAdd(ccpSub(ccpMult(xp1, powf(distance_xp3_xp2, 2 * Alpha)),
					ccpMult(xp3, powf(distance_xp2_xp1, 2 * Alpha))),
                    ccpMult(
                            xp2,
                            (2 * powf(distance_xp3_xp2, 2 * Alpha)
                                    + 3 * powf(distance_xp3_xp2, Alpha) * powf(distance_xp2_xp1, Alpha) + powf(
                                    distance_xp2_xp1, 2 * Alpha))));

			double div2 = 3 * powf(distance_xp3_xp2, Alpha)
                    * (powf(distance_xp3_xp2, Alpha) + powf(distance_xp2_xp1, Alpha));

			PointD t2 = ccpMult(calP2, div2 == 0 ? 1 : 1 / div2);
			// In the last segment xp3 is clamped to xp2, so div2 and calP2 are both zero and t2
			// falls back to xp2 here.
			if (t2.x == 0 || t2.y == 0) {
				t2.x = xp2.x;
				t2.y = xp2.y;
			}

			BigDecimal offset = new BigDecimal(0);
			// The float 0.05f is summed in BigDecimal, so t takes 21 values from 0 through exactly
			// 1 and each endpoint check matches once. Neighbouring segments therefore both emit
			// their shared point.
			BigDecimal step = new BigDecimal(0.05f);
			for (float t = 0; t <= 1; t = offset.floatValue())
			{
				PointD p = new PointD(0, 0);
				p.x = Math.pow(1 - t, 3) * xp1.x + Math.pow((1 - t), 2) * 3 * t * t1.x + Math.pow(1 - t, 1) * 3
                        * Math.pow(t, 2) * t2.x + Math.pow(t, 3) * xp2.x;
				p.y = Math.pow(1 - t, 3) * xp1.y + Math.pow((1 - t), 2) * 3 * t * t1.y + Math.pow(1 - t, 1) * 3
						* Math.pow(t, 2) * t2.y + Math.pow(t, 3) * xp2.y;
				if (t == 0) {
					//first
					p.endId = xp1.endId;
				} else if (t == 1) {
					//last
					p.endId = xp2.endId;
				}
				result.add(p);
				offset = offset.add(step);
			}
		}
		return result;
	}

	static List<XLatLng> toLatLngs(List<PointD> points) {
		List<XLatLng> ll = new ArrayList<XLatLng>();
		for (PointD pp : points)
			ll.add(new XLatLng(pp.x, pp.y));
		return ll;
	}

	private static double length(PointD a) {
		return Math.sqrt(Math.pow(a.x, 2) + Math.pow(a.y, 2));
	}

	private static PointD ccpMult(PointD v, double s) {
		return new PointD(v.x * s, v.y * s);
	}

	private static PointD ccpAdd(PointD v1, PointD v2) {
		return new PointD(v1.x + v2.x, v1.y + v2.y);
	}

	private static PointD ccpSub(PointD v1, PointD v2) {
		return new PointD(v1.x - v2.x, v1.y - v2.y);
	}

	private static double powf(double n1, double n2) {
		return Math.pow(n1, n2);
	}

	/**
	 * Example: if a point is 4000 units from the last point in result, count is 2. Points at
	 * fractions 0, 1/3 and 2/3 of the way are added before the point itself, while gaps under 1800
	 * add nothing. The units are whatever WUtils.calculateLocationDistance returns for x and y.
	 */
	protected static List<PointD> optimumPoints(List<PointD> points) {
		List<PointD> result = new ArrayList<PointD>();
		for (int i = 0, p = points.size(); i < p; i++) {
			PointD point = points.get(i);
			if (result.size() > 0) {
				PointD lastPoint = result.get(result.size() - 1);
				float meter = WUtils.calculateLocationDistance(point.x, point.y, lastPoint.x, lastPoint.y);
				int count = (int) (meter / 1800);
				if (count > 0) {
					for (int x = 0; x <= count; x++) {
						double tempPointx = lastPoint.x + (point.x - lastPoint.x) * x / (count + 1);
						double tempPointy = lastPoint.y + (point.y - lastPoint.y) * x / (count + 1);
						result.add(new PointD(tempPointx, tempPointy));
					}
				}
			}
			result.add(point);
		}
		return result;
	}

}
