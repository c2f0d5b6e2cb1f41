/*
 * Working replacement for SwitchView (com.duma.ld.mylibrary): a two-state switch drawn as a track
 * with a round thumb. A tap flips it and then calls the click listener.
 */
package com.duma.ld.mylibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A two-state switch view: each tap flips mChecked and redraws the track and thumb, then calls the
 * listener, which can read the new state through isChecked.
 */
public class SwitchView extends View {

	public interface onClickCheckedListener {
		void onClick();
	}

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private boolean mChecked;
	private onClickCheckedListener mListener;

	public SwitchView(Context context) {
		this(context, null);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		super.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setChecked(!mChecked);
				if (mListener != null) {
					mListener.onClick();
				}
			}
		});
	}

	public void setOnClickCheckedListener(onClickCheckedListener listener) {
		mListener = listener;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (48 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2;
		mRect.set(0, 0, w, h);
		mPaint.setColor(mChecked ? 0xff4cd964 : 0xffcccccc);
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(0xffffffff);
		canvas.drawCircle(mChecked ? w - r : r, r, r - 2, mPaint);
	}
}
