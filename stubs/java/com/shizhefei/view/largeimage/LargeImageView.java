/*
 * Working replacement for LargeImageView (com.shizhefei.view.largeimage): shows an image fitted to
 * the view's width, zoomed by pinching or double tapping (unless the double-click listener takes
 * the tap) and moved by dragging. Scale 1 is the fitted size.
 */
package com.shizhefei.view.largeimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.shizhefei.view.largeimage.factory.InputStreamBitmapDecoderFactory;

import java.io.IOException;

public class LargeImageView extends View {

	public interface OnDoubleClickListener {
		/** Returns true when the tap was handled and the view is not to zoom. */
		boolean onDoubleClick(LargeImageView view, MotionEvent e);
	}

	public interface CriticalScaleValueHook {
		float getMinScale(LargeImageView view, int imageWidth, int imageHeight, float criticalValue);

		float getMaxScale(LargeImageView view, int imageWidth, int imageHeight, float criticalValue);
	}

	private static final float MIN_SCALE = 0.25f;
	private static final float MAX_SCALE = 4f;
	private static final int MAX_SIDE = 4096;

	private Bitmap mBitmap;
	private float mScale = 1f;
	private float mOffsetX;
	private float mOffsetY;
	private OnDoubleClickListener mOnDoubleClickListener;
	private final Matrix mMatrix = new Matrix();
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	public LargeImageView(Context context) {
		this(context, null);
	}

	public LargeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mOnDoubleClickListener != null && mOnDoubleClickListener.onDoubleClick(LargeImageView.this, e)) {
					return true;
				}
				setScale(mScale < 2f ? 2f : 1f);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				mOffsetX -= dx;
				mOffsetY -= dy;
				invalidate();
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setScale(mScale * detector.getScaleFactor());
				return true;
			}
		});
	}

	public void setImage(InputStreamBitmapDecoderFactory factory) {
		try {
			// Decodes the whole picture at once, halved until its longer side is at most 4096
			// pixels, where the library decodes only the visible blocks at the detail the zoom
			// needs.
			mBitmap = factory.decode(MAX_SIDE);
		} catch (IOException e) {
			mBitmap = null;
		}
		mOffsetX = 0;
		mOffsetY = 0;
		invalidate();
	}

	public void setScale(float scale) {
		// The limits are fixed, and no CriticalScaleValueHook is ever asked, unlike the library,
		// which works its limits out from the image size and lets the hook change them.
		mScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
		invalidate();
	}

	public void setOnDoubleClickListener(OnDoubleClickListener listener) {
		mOnDoubleClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || getWidth() == 0) {
			return;
		}
		float scale = mScale * getWidth() / mBitmap.getWidth();
		float w = mBitmap.getWidth() * scale, h = mBitmap.getHeight() * scale;
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - w) / 2 + mOffsetX, (getHeight() - h) / 2 + mOffsetY);
		canvas.drawBitmap(mBitmap, mMatrix, null);
	}
}
