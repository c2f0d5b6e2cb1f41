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

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		private List<XLatLng> mPoints = new ArrayList<XLatLng>();

		public Builder include(XLatLng latlng) {
			mPoints.add(latlng);
			return this;
		}

		public XLatLngBounds build() {
			return new XLatLngBounds(mPoints);
		}
	}
}
