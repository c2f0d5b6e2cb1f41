/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: a picture size in pixels.
 */
package io.fotoapparat.parameter;

public class Resolution {

	public final int width;
	public final int height;

	public Resolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getArea() {
		return width * height;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Resolution && ((Resolution) o).width == width && ((Resolution) o).height == height;
	}

	@Override
	public int hashCode() {
		return width * 31 + height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
