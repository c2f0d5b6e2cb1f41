package com.garbenor.waiqing.view.drawable;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * A drawable resource shown in one colour: every pixel takes the colour, keeping its alpha (e.g. a
 * greyed icon).
 */
public class ColorMatrixBitmapDrawable extends DrawableWrapper{

	public ColorMatrixBitmapDrawable(int resId, int color) {
		super(resId);
		setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
				0, 0, 0, 0, Color.red(color),
				0, 0, 0, 0, Color.green(color),
				0, 0, 0, 0, Color.blue(color),
				0, 0, 0, Color.alpha(color) / 255f, 0,
		})));
	}
}
