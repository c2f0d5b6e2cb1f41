package com.garbenor.waiqing.view.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * A short text drawn as a drawable (e.g. a tag after a text view's text), in its own colour and
 * size, in the typeface of the text view it goes with.
 */
public class TextDrawable extends Drawable{

	private final String mText;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public TextDrawable(TextView tv, String text, int color, int textSize){
		mText = text;
		mPaint.setColor(color);
		mPaint.setTextSize(textSize);
		mPaint.setTypeface(tv.getTypeface());
		setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
	}
	
	@Override
	public int getIntrinsicWidth() {
		return (int)Math.ceil(mPaint.measureText(mText));
	}
	
	@Override
	public int getIntrinsicHeight() {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		return (int)Math.ceil(fm.descent - fm.ascent);
	}
	
	@Override
	public void draw(Canvas canvas) {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		canvas.drawText(mText, getBounds().left, getBounds().top - fm.ascent, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
