/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: a preview frame-rate range,
 * in frames per 1000 seconds.
 */
package io.fotoapparat.parameter;

public class FpsRange {

	public final int min;
	public final int max;

	public FpsRange(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public boolean isFixed() {
		return min == max;
	}
}
