package com.garbenor.web;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin bar over the web page: fills its width by the page's load progress (0-100).
 * CaseBridgeWebViewClient shows it on page start and hides it on page finish.
 */
public class WebProgress extends View {

	private int		mProgress;
	private Paint	mPaint = new Paint();

	public WebProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xff1e88e5);
	}

	public void setColor(int color){
		mPaint.setColor(color);
		invalidate();
	}

	public void setWebProgress(int progress){
		mProgress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mPaint);
	}
}
