package com.garbenor.waiqing;

import java.io.Serializable;

/**
 * A place with a position (lat/lng, gcj02) and its address text, passed between screens.
 */
public interface LocationInterface extends Serializable {

	public double getLat();

	public double getLng();

	public String getLocation();
}
