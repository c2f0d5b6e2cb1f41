/*
 * Immutable coordinate value used across the whole map API, compared by exact double value.
 */
package com.garbenor.map;

/**
 * A provider-neutral latitude/longitude pair.
 */
public class XLatLng implements java.io.Serializable {

	public final double latitude;
	public final double longitude;

	public XLatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLat() {
		return latitude;
	}

	public double getLng() {
		return longitude;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o){
			return true;
		}
		if(!(o instanceof XLatLng)){
			return false;
		}
		XLatLng other = (XLatLng)o;
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode() {
		// doubleToLongBits agrees with the Double.compare used in equals: 0.0 and -0.0 count as
		// different and every NaN counts as equal, so equal points always get equal hashes. The
		// long product may overflow and wrap, which does no harm before XOR folds the two halves
		// together.
		long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
		return (int)(bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
