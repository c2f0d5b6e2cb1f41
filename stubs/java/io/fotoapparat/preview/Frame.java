/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: one preview frame, NV21
 * bytes of the given size, to be turned by rotation degrees to stand upright.
 */
package io.fotoapparat.preview;

import io.fotoapparat.parameter.Resolution;

public class Frame {

	private final Resolution mSize;
	private final byte[] mImage;
	private final int mRotation;

	public Frame(Resolution size, byte[] image, int rotation) {
		mSize = size;
		mImage = image;
		mRotation = rotation;
	}

	public Resolution getSize() {
		return mSize;
	}

	public byte[] getImage() {
		return mImage;
	}

	public int getRotation() {
		return mRotation;
	}
}
