/*
 * Draws a row of rounded bars that jitter around the view's vertical middle, with heights set by
 * the last reported volume. setCurrentVolume stores the level and asks for a redraw 300 ms later.
 * onSizeChanged splits the width into rectSize equal bars separated by offset gaps. onDraw picks a
 * fresh random height for every bar on each frame.
 */
package com.garbenor.waiqing.ui.a.voice;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class VoiceSurfaceView extends View {
	private int rectSize = 50;
	private float width;
	private float offset;
	private float height;
	private int currentVolume;
	private float baseheight;
	
	private int volumeColor = Color.WHITE;
	private int backgroundColor = Color.parseColor("#ff818ca0");
	
	public VoiceSurfaceView(Context context) {
		super(context);
		init(context,null);
	}

	public VoiceSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	public VoiceSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}

	protected void init(Context context, AttributeSet attrs){
		if(attrs != null){
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VoiceSurfaceView);
			volumeColor = array.getColor(R.styleable.VoiceSurfaceView_volumeColor, volumeColor);
			backgroundColor = array.getColor(R.styleable.VoiceSurfaceView_backgroundColor, backgroundColor);
			rectSize = array.getInt(R.styleable.VoiceSurfaceView_rectCount, rectSize);
			offset = array.getDimension(R.styleable.VoiceSurfaceView_rectOffset, offset);
			array.recycle();
		}
		mPaint = new Paint();
		mPaint.setColor(volumeColor);
		mPaint.setStyle(Paint.Style.FILL);
		
		offset = WUtils.dipToPixel(4);
	}
	
	protected Paint mPaint;
	public void setCurrentVolume(int volume){
		currentVolume = volume;
		postInvalidateDelayed(300);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		baseheight = getMeasuredHeight() / 2;
		// For example, with 50 bars, 4px gaps and a width of 496px: (496 − 49·4) / 50 = 300 / 50 =
		// 6px per bar.
		width = ((float) getMeasuredWidth() - (rectSize-1) * offset) / rectSize;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(backgroundColor);
		for(int i = 0;i < rectSize;i++){
			int dip = WUtils.dipToPixel(4);
			// The half-height is 4dp plus volume times a random factor in [0, 1), doubled for bars
			// 12 to 38; with volume 10 and factor 0.5, middle bars get 4dp+10px and outer bars
			// 4dp+5px.
			double factor = Math.random();
			float base;
			if(i >= 12 && i <= 38){
				base = (float) (dip + currentVolume * factor * 2);
			}else{//两边的幅度只有中间的一半
				base = (float) (dip + currentVolume * factor);
			}
			// Each bar reaches base above and below the centre line, so its full height is twice
			// base.
			float baseheight1 = baseheight - base;
			float baseheight2 = baseheight + base;
			float left = (offset + width)*i;
			float right = left + width;
			RectF rect = new RectF(left, baseheight1, right, baseheight2);
			canvas.drawRoundRect(rect, 5, 5, mPaint);
		}
	}
}
