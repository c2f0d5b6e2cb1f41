/*
 * A view that draws a filled circle, white by default, and pulses it: over each 3500ms linear
 * cycle the circle scales from 0 to full size while its alpha falls as 1 - 2 × scale. The
 * animation needs the measured width, so start() does nothing until onMeasure has run. Each start
 * cancels any running cycle and posts itself to begin after startdelay, and detaching from the
 * window stops it.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class CircleWhiteView extends View implements Runnable{

	private Paint mPaint;

	public CircleWhiteView(Context context) {
		super(context);
		init();
	} 
	
	public CircleWhiteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private int maxsize = 0;
	private int startdelay = 0;
	
	private void init(){
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The width is used for both pivot coordinates, so scaling is centred only when the view
		// is square.
		maxsize = MeasureSpec.getSize(widthMeasureSpec);
		ViewHelper.setPivotX(this, maxsize/2);
		ViewHelper.setPivotY(this, maxsize/2);
		start();
		// The view stays hidden until the posted run() starts the animator, which then sets the
		// alpha.
		ViewHelper.setAlpha(this, 0.0f);
	}

	@Override
	public void run() {
		if(animator != null){
			// A delay of 0 makes the first cycle begin as soon as the posted delay ends.
			animator.setStartDelay(0);
			animator.start();
		}
	}

	private ValueAnimator animator;

	public void startDelay(int delay){
		startdelay = delay;
		start();
	}
	
	public void start() {
		
		// maxsize is 0 before the first measure, and onMeasure calls start() again once the width
		// is known.
		if(maxsize == 0){
			return;
		}
		
		if(animator == null){
			animator = ValueAnimator.ofFloat(0,maxsize);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					Float value = (Float) animation.getAnimatedValue();
					float s = (float)value/maxsize;
					ViewHelper.setScaleX(CircleWhiteView.this, s);
					ViewHelper.setScaleY(CircleWhiteView.this, s);
					// At a scale of 0.25 the alpha is 0.5, and it reaches 0 when the circle is
					// half its full size, at about 1750 ms.
					ViewHelper.setAlpha(CircleWhiteView.this, 1-2*s);
				}
			});
			
			animator.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					animator.setStartDelay(1600);
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
			
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setDuration(3500);
			animator.setInterpolator(new LinearInterpolator());
		}
		// Cancelling first and removing pending callbacks means repeated calls never leave more
		// than one delayed start queued.
		stop();
		postDelayed(this, startdelay);
	}

	public void stop() {
		if(animator != null){
			animator.cancel();
		}
		removeCallbacks(this);
		ViewHelper.setAlpha(this, 0.0f);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		start();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stopping before detach removes the posted runnable, so the animator does not start on a
		// detached view.
		stop();
		super.onDetachedFromWindow();
	}

	public void setColor(int color){
		mPaint.setColor(color);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The radius is half the width, so the circle fills the view's width; a 100-pixel-wide
		// view gives a radius of 50.
		canvas.drawCircle(getWidth()/2, getHeight()/2, getWidth()/2, mPaint);
	}
}
