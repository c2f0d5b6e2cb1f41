/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: a photo as a bitmap, to be
 * turned by rotationDegrees to stand upright.
 */
package io.fotoapparat.result;

import android.graphics.Bitmap;

public class BitmapPhoto {

	public final Bitmap bitmap;
	public final int rotationDegrees;

	public BitmapPhoto(Bitmap bitmap, int rotationDegrees) {
		this.bitmap = bitmap;
		this.rotationDegrees = rotationDegrees;
	}
}
