/*
 * Holds the implementation's bounds object and answers corner and containment queries from its
 * corners. It is built either from a point list through the MapCreator or by wrapping an existing
 * bounds object, as GDMap does for the visible region.
 */
package com.garbenor.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Bounds holding every given point. The map implementation computes them (MapCreator).
 */
public class XLatLngBounds {

	XLatLngBoundsInterface mBounds;

	public XLatLngBounds(List<XLatLng> list) {
		mBounds = XMap.getMapCreator().createXLatLngBounds(list);
	}

	public XLatLngBounds(XLatLngBoundsInterface bounds) {
		mBounds = bounds;
	}

	public XLatLngBoundsInterface getBounds() {
		return mBounds;
	}

	public XLatLng getNortheast() {
		return mBounds.getNortheast();
	}

	public XLatLng getSouthwest() {
		return mBounds.getSouthwest();
	}

	/**
	 * Whether the point lies within the bounds (their edges included).
	 */
	public boolean contains(XLatLng latlng) {
		XLatLng sw = getSouthwest();
		XLatLng ne = getNortheast();
		if (latlng.getLat() < sw.getLat() || latlng.getLat() > ne.getLat()) {
			return false;
		}
		// Example: sw lng 170 and ne lng -170 take the branch below; lng 175 passes because it is
		// at least 170, while lng 0 fails both tests.
		if (sw.getLng() <= ne.getLng()) {
			return latlng.getLng() >= sw.getLng() && latlng.getLng() <= ne.getLng();
		}
		// bounds across the 180th meridian
		return latlng.getLng() >= sw.getLng() || latlng.getLng() <= ne.getLng();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		private List<XLatLng> mPoints = new ArrayList<XLatLng>();

		public Builder include(XLatLng latlng) {
			mPoints.add(latlng);
			return this;
		}

		/**
		 * Each build hands the builder's own list to a new XLatLngBounds, so later include calls
		 * keep adding to that same list.
		 */
		public XLatLngBounds build() {
			return new XLatLngBounds(mPoints);
		}
	}
}
