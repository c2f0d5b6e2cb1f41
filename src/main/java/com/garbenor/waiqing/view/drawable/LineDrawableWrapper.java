/*
 * Draws the wrapped drawable and then lets a subclass paint a line over it with a shared Paint,
 * which is colored from the line_color resource unless setLineColor replaces the color.
 */
package com.garbenor.waiqing.view.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing_core.R;

public abstract class LineDrawableWrapper extends DrawableWrapper{

	protected Paint mPaint;
	protected int mLineWidth = 1;
	protected int mPadding;
	
	public LineDrawableWrapper(Drawable drawable) {
		super(drawable);
	}
	
	public LineDrawableWrapper setLineWidth(int width){
		mLineWidth = width;
		return this;
	}
	
	public LineDrawableWrapper setPadding(int padding){
		mPadding = padding;
		return this;
	}
	
	@Override
	protected void onInit() {
		super.onInit();
		// Created while the DrawableWrapper constructor runs, so setLineColor can use the paint as
		// soon as construction ends.
		mPaint = new Paint();
		mPaint.setColor(XApplication.getApplication().getResources().getColor(R.color.line_color));
		mPaint.setStrokeWidth(mLineWidth);
	}

	public LineDrawableWrapper setLineColor(int color){
		mPaint.setColor(color);
		return this;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Runs after the inner drawable is drawn, so the line ends up on top of it.
		onDrawLine(canvas);
	}

	protected abstract void onDrawLine(Canvas canvas);
}
