package com.garbenor.waiqing.track;

import com.garbenor.waiqing.track.entity.TrackLocationInfoPO;

import java.util.ArrayList;
import java.util.List;

/**
 * Local thinning of a trip's points before upload (本地抽稀): points that lie within a few metres
 * of the line through their neighbours add nothing to the drawn path and are dropped
 * (Douglas-Peucker); the first and last points are always kept.
 */
public class PathSmoothTool {

	/** Metres a point may lie off the kept line and still be dropped. */
	private static final double TOLERANCE = 5;

	private static final double EARTH_RADIUS = 6378137;

	public List<TrackLocationInfoPO> pathOptimize(List<TrackLocationInfoPO> points) {
		List<TrackLocationInfoPO> result = new ArrayList<TrackLocationInfoPO>();
		if (points == null || points.isEmpty()) {
			return result;
		}
		if (points.size() <= 2) {
			result.addAll(points);
			return result;
		}
		boolean[] keep = new boolean[points.size()];
		keep[0] = true;
		keep[points.size() - 1] = true;
		reduce(points, 0, points.size() - 1, keep);
		for (int i = 0; i < points.size(); i++) {
			if (keep[i]) {
				result.add(points.get(i));
			}
		}
		return result;
	}

	private void reduce(List<TrackLocationInfoPO> points, int first, int last, boolean[] keep) {
		if (last - first < 2) {
			return;
		}
		double max = 0;
		int index = first;
		for (int i = first + 1; i < last; i++) {
			double d = distanceToSegment(points.get(i), points.get(first), points.get(last));
			if (d > max) {
				max = d;
				index = i;
			}
		}
		if (max > TOLERANCE) {
			keep[index] = true;
			reduce(points, first, index, keep);
			reduce(points, index, last, keep);
		}
	}

	/**
	 * Metres from p to the segment a-b, on a plane laid at a (short distances).
	 */
	private static double distanceToSegment(TrackLocationInfoPO p, TrackLocationInfoPO a, TrackLocationInfoPO b) {
		double cos = Math.cos(Math.toRadians(a.getLat()));
		double bx = Math.toRadians(b.getLng() - a.getLng()) * cos * EARTH_RADIUS;
		double by = Math.toRadians(b.getLat() - a.getLat()) * EARTH_RADIUS;
		double px = Math.toRadians(p.getLng() - a.getLng()) * cos * EARTH_RADIUS;
		double py = Math.toRadians(p.getLat() - a.getLat()) * EARTH_RADIUS;
		double len2 = bx * bx + by * by;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len2));
		double dx = px - t * bx;
		double dy = py - t * by;
		return Math.sqrt(dx * dx + dy * dy);
	}
}
