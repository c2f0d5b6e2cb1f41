package com.garbenor.waiqing.ui.locus;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.map.XLatLngBounds;

/**
 * Adds its points to the bounds the map screen fits its camera to; true when it added any.
 */
public interface LatLngBoundsBuildPlugin extends ActivityBasePlugin {

	public boolean onBuildLatLngBounds(XLatLngBounds.Builder builder);
}
