/*
 * Clips the ImageView's own drawing to a rounded rectangle the size of the view when the radius is
 * above zero; at zero or below it draws as a plain ImageView.
 */
package com.garbenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to a rounded rectangle (corner radius in px; 0 draws it
 * square-cornered).
 */
public class RoundAngleImageView extends ImageView {

	private int mRoundAngle;

	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public RoundAngleImageView(Context context) {
		super(context);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRoundAngle(int radius) {
		mRoundAngle = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mRoundAngle > 0) {
			mPath.reset();
			// The path is rebuilt on every draw so the clip follows the view's current size.
			mRect.set(0, 0, getWidth(), getHeight());
			mPath.addRoundRect(mRect, mRoundAngle, mRoundAngle, Path.Direction.CW);
			// Saving and restoring limits the clip to the image drawing, so later drawing on the
			// same canvas is not clipped.
			int save = canvas.save();
			canvas.clipPath(mPath);
			super.onDraw(canvas);
			canvas.restoreToCount(save);
		} else {
			super.onDraw(canvas);
		}
	}
}
