/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: the zoom a camera offers.
 * A variable zoom has maxZoom + 1 steps; each step's ratio is in hundredths (100 is no zoom).
 */
package io.fotoapparat.parameter;

import java.util.List;

public abstract class Zoom {

	public static class VariableZoom extends Zoom {

		private final int mMaxZoom;
		private final List<Integer> mZoomRatios;

		public VariableZoom(int maxZoom, List<Integer> zoomRatios) {
			mMaxZoom = maxZoom;
			mZoomRatios = zoomRatios;
		}

		public int getMaxZoom() {
			return mMaxZoom;
		}

		public List<Integer> getZoomRatios() {
			return mZoomRatios;
		}
	}
}
