/*
 * Draws one line of text centred on a movable point and handles touches on it; the stored centre
 * is the only position state, and both drawing and hit testing work it out again from that centre.
 * getFrame is shared by onDraw and onTouchEvent, so the frame that is drawn and the area that
 * takes touches stay the same. onTouchEvent keeps two flags: mUsing, which shows the frame and
 * turns on the handles, and mDragging, which lasts from a down on the text until up or cancel. The
 * listener receives delete, edit, take-up and bring-to-top signals.
 */
package com.garbenor.waiqing.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A line of text laid over a picture, centred on a point of its container (the sticker spans
 * the container, so that drawn on a bitmap of the container's size the text keeps its place). A
 * touch on the text takes it up ("using": a frame with a delete corner top left and an edit
 * corner bottom right) and drags it; a touch elsewhere puts it down and goes to the views below.
 */
public class TextSticker extends View {

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private String mText;
	private float mCenterX;
	private float mCenterY;
	private final float mPadding;
	private final float mHandleRadius;

	private boolean mUsing;
	private boolean mDragging;
	private float mLastX;
	private float mLastY;

	private OnStickerClickListener mListener;

	/**
	 * centerX and centerY are in this view's own coordinates; colorResId is a colour resource, not
	 * a colour value.
	 */
	public TextSticker(Context context, String text, int colorResId, int centerX, int centerY) {
		super(context);
		mText = text;
		mCenterX = centerX;
		mCenterY = centerY;
		mPadding = dip(8);
		mHandleRadius = dip(10);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
				context.getResources().getDisplayMetrics()));
		mTextPaint.setColor(ContextCompat.getColor(context, colorResId));
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(dip(1));
		mFramePaint.setColor(Color.WHITE);
		mHandlePaint.setColor(Color.WHITE);
		mHandlePaint.setTextAlign(Paint.Align.CENTER);
		mHandlePaint.setTextSize(mHandleRadius * 1.4f);
	}

	private float dip(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setOnStickerClickListener(OnStickerClickListener listener) {
		mListener = listener;
	}

	public boolean isUsing() {
		return mUsing;
	}

	/**
	 * Uses postInvalidate, so this may be called off the UI thread.
	 */
	public void setUsing(boolean using) {
		mUsing = using;
		postInvalidate();
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidate();
	}

	public void resetText(String text) {
		mText = text;
		invalidate();
	}

	/**
	 * The text's frame (with its padding) around the centre point.
	 */
	private RectF getFrame() {
		Rect bounds = new Rect();
		String text = mText == null ? "" : mText;
		mTextPaint.getTextBounds(text, 0, text.length(), bounds);
		// The width comes from the text's advance and the height from its glyph bounds. For
		// example, a 100 px text with 16 px padding (8dp at density 2) gives a halfWidth of 66.
		float halfWidth = mTextPaint.measureText(text) / 2 + mPadding;
		float halfHeight = bounds.height() / 2f + mPadding;
		return new RectF(mCenterX - halfWidth, mCenterY - halfHeight, mCenterX + halfWidth, mCenterY + halfHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mText == null) {
			return;
		}
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Ascent is negative and descent positive, so this centres the glyphs on mCenterY. For
		// example, ascent -40 and descent 10 put the baseline at mCenterY + 15.
		float baseline = mCenterY - (fm.ascent + fm.descent) / 2;
		canvas.drawText(mText, mCenterX - mTextPaint.measureText(mText) / 2, baseline, mTextPaint);
		if (mUsing) {
			RectF frame = getFrame();
			canvas.drawRect(frame, mFramePaint);
			drawHandle(canvas, frame.left, frame.top, "×");
			drawHandle(canvas, frame.right, frame.bottom, "✎");
		}
	}

	private void drawHandle(Canvas canvas, float x, float y, String mark) {
		mHandlePaint.setColor(Color.WHITE);
		canvas.drawCircle(x, y, mHandleRadius, mHandlePaint);
		mHandlePaint.setColor(Color.BLACK);
		Paint.FontMetrics fm = mHandlePaint.getFontMetrics();
		canvas.drawText(mark, x, y - (fm.ascent + fm.descent) / 2, mHandlePaint);
	}

	private boolean isInHandle(float handleX, float handleY, float x, float y) {
		float dx = x - handleX;
		float dy = y - handleY;
		// The hit circle is 1.5 times the drawn radius (2.25 = 1.5²). With a 20 px radius, a touch
		// within 30 px counts.
		return dx * dx + dy * dy <= mHandleRadius * mHandleRadius * 2.25f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			RectF frame = getFrame();
			// The handles sit on the frame's corners, half outside it, so they are tested before
			// the frame. Delete is tested before edit.
			if (mUsing && isInHandle(frame.left, frame.top, x, y)) {
				if (mListener != null) {
					mListener.onDelete();
				}
				return true;
			}
			if (mUsing && isInHandle(frame.right, frame.bottom, x, y)) {
				if (mListener != null) {
					mListener.onEditor();
				}
				return true;
			}
			if (frame.contains(x, y)) {
				if (!mUsing) {
					setUsing(true);
					if (mListener != null) {
						mListener.onUsing();
					}
				}
				// onTop fires on every down on the text, not just the one that takes it up.
				if (mListener != null) {
					mListener.onTop();
				}
				mDragging = true;
				mLastX = x;
				mLastY = y;
				return true;
			}
			// A miss puts the sticker down, and returning false lets the gesture reach the views
			// beneath.
			if (mUsing) {
				setUsing(false);
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mDragging) {
				// The centre moves by the change since the last event, so the text keeps the same
				// offset from the finger.
				mCenterX += x - mLastX;
				mCenterY += y - mLastY;
				mLastX = x;
				mLastY = y;
				invalidate();
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Up or cancel ends the drag; the return value reports whether this gesture was a
			// drag.
			boolean dragging = mDragging;
			mDragging = false;
			return dragging;
		default:
			// Other actions, such as a second pointer, are consumed only while dragging.
			return mDragging;
		}
	}
}
