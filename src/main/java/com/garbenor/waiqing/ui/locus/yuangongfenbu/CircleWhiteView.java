/*
 * Draws a filled circle, white by default, that pulses. A repeating 3.5-second linear animation
 * grows it from scale 0 to 1 around its pivot while fading it out. Measuring records the width as
 * the animation range and starts the pulse. start and startDelay cancel any pulse in progress and
 * post run after the chosen delay, and run starts the animator. stop cancels both and hides the
 * view.
 */
package com.garbenor.waiqing.ui.locus.yuangongfenbu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class CircleWhiteView extends View implements Runnable{

	private Paint mPaint;
	private ValueAnimator animator;
	private int maxsize = 0;
	private int startdelay = 0;

	public CircleWhiteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	public CircleWhiteView(Context context) {
		super(context);
		init();
	}

	private void init() {

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(0xffffffff);
		mPaint.setStyle(Paint.Style.FILL);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The width sets both the animation range and the pivot, so the circle scales around the
		// center only in a square view; start returns early until this has run.
		maxsize = MeasureSpec.getSize(widthMeasureSpec);
		ViewHelper.setPivotX(this, maxsize / 2);
		ViewHelper.setPivotY(this, maxsize / 2);
		start();
		// Keeps the view hidden until the posted run starts the animator and its first frame sets
		// the alpha.
		ViewHelper.setAlpha(this, 0f);
	}

	@Override
	public void run() {
		if(animator!=null){
			animator.setStartDelay(0);
			animator.start();
		}
	}
	
	public void startDelay(int delaytime){
		// The delay is kept for every later start, including the one each onMeasure triggers.
		this.startdelay = delaytime;
		start();
	}
	
	public void start(){
		if(maxsize==0){
			return;
		}
		if (animator == null) {
			animator = ValueAnimator.ofFloat(0, maxsize);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (Float) animation.getAnimatedValue();
					// At value 0.25 × maxsize the scale is 0.25 and alpha 0.5; from halfway on,
					// alpha is 0 or below, so the circle is invisible for the second half of each
					// cycle.
					float percent = value / maxsize;
					ViewHelper.setScaleX(CircleWhiteView.this, percent);
					ViewHelper.setScaleY(CircleWhiteView.this, percent);
					ViewHelper.setAlpha(CircleWhiteView.this, 1-percent*2);
				}
			});
			animator.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					// Sets a 1600 ms start delay once the animation repeats; run resets it to 0
					// before each explicit start.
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
		// Cancelling first keeps repeated calls from stacking pending starts.
		this.stop();
		postDelayed(this, startdelay);
	}

	public void stop() {
		if (animator != null) {
			animator.cancel();
		}
		removeCallbacks(this);
		ViewHelper.setAlpha(this, 0f);
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The radius is half the width, so in a square view the circle touches all four sides.
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2,
				mPaint);
	
	}

}
