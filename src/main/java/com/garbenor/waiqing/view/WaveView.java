package com.garbenor.waiqing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle filled up to a percentage by a moving wave, with the percentage written in it (unless
 * hidden). The wave moves between onResume and onPause.
 */
public class WaveView extends View{

	private final Paint mPaintWave = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private int mPercent;
	private boolean mHiddenPercent;
	private boolean mRunning;
	private float mOffset;

	private final Runnable mMove = new Runnable() {
		@Override
		public void run() {
			mOffset += 0.1f;
			invalidate();
			if(mRunning){
				postDelayed(this, 50);
			}
		}
	};

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaintWave.setColor(0xff3f8dd9);
		mPaintCircle.setColor(0xffe6f0fa);
		mPaintText.setColor(Color.WHITE);
		mPaintText.setTextAlign(Paint.Align.CENTER);
	}

	public void setPercent(int percent){
		mPercent = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	public void setHiddenPercent(boolean hidden){
		mHiddenPercent = hidden;
		invalidate();
	}

	public void onResume(){
		mRunning = true;
		removeCallbacks(mMove);
		post(mMove);
	}

	public void onPause(){
		mRunning = false;
		removeCallbacks(mMove);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();
		float r = Math.min(w, h) / 2;
		canvas.drawCircle(w / 2, h / 2, r, mPaintCircle);
		float level = h / 2 + r - 2 * r * mPercent / 100f;
		mPath.reset();
		mPath.moveTo(0, h);
		for(float x = 0; x <= w; x += 4){
			mPath.lineTo(x, level + (float) Math.sin(x / w * 2 * Math.PI + mOffset) * r * 0.08f);
		}
		mPath.lineTo(w, h);
		mPath.close();
		canvas.save();
		Path clip = new Path();
		clip.addCircle(w / 2, h / 2, r, Path.Direction.CW);
		canvas.clipPath(clip);
		canvas.drawPath(mPath, mPaintWave);
		canvas.restore();
		if(!mHiddenPercent){
			mPaintText.setTextSize(r / 2);
			canvas.drawText(mPercent + "%", w / 2, h / 2 + r / 6, mPaintText);
		}
	}
}
