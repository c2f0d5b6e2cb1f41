/*
 * Draws a radar-style loading view: a background bitmap, a rotating pointer, expanding translucent
 * rings, a center overlay bitmap, a centered percentage label and five small child views started
 * in a staggered sequence. The look type picks one of two bitmap and color sets. The first onDraw
 * captures the center, allocates a half-resolution ring layer and starts the child views; every
 * draw then posts another invalidation, so the view redraws each animation frame. Rings only spawn
 * and draw between startAnimate and stopAnimate, and setProgress animates the label text toward a
 * target number.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.LookType;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RippleLoadingView extends FrameLayout{
	public RippleLoadingView(Context context,LookType lookType) {
		super(context);
		init(context , lookType);
		
		// A clickable view consumes touch events, so taps on this overlay do not fall through to
		// views underneath.
		setClickable(true);
	}
	
	private CircleWhiteViewManager circlewhiteview;
	private TextView progress;
	private void init(Context context,LookType lookType){
		
		if (lookType == LookType.DISTRIBUTE) {
			mCenterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radar_bg);
			mCenterWhiteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radar_btn);
			
			mRotateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radar_pointer);
			
		}else {
			mCenterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radar_bg1);
			mCenterWhiteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radar_btn1);
			
			mRotateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radar_pointer1);
		}
		
		// Must follow the bitmap decoding, since the five child views are sized and placed from
		// the background bitmap's width.
		circlewhiteview = new CircleWhiteViewManager(this , mCenterBitmap.getWidth());
		
		progress = new TextView(context);
		// -2 is WRAP_CONTENT for both dimensions.
		LayoutParams lp = new LayoutParams(-2, -2);
		lp.gravity = Gravity.CENTER;
		progress.setLayoutParams(lp);
		progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		if (lookType == LookType.DISTRIBUTE) {
			progress.setTextColor(Color.rgb(0x8b, 0xd8, 0x8d));
		}else {
			progress.setTextColor(Color.rgb(43, 194, 253));
		}
		// Added after the child views that the manager added above, so the label is drawn on top
		// of them.
		addView(progress);
		progress.setText("0%");
		
		
		mRotateMaxtrix = new Matrix();
		// Constant 0.12 degrees per millisecond with no acceleration, i.e. one full pointer turn
		// every 3 seconds.
		mRotateAnimator = new ValueUpdater(0, 0.12f, 0f);
		
		mAddCircleScroller = new Scroller(getContext());
		mCirclePaint = new Paint(Paint.DITHER_FLAG);
		mCirclePaint.setDither(true);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		// 1f/2 gives 0.5dp, because the ring layer is drawn at half size and stretched by 2, so
		// the ring outline ends up about 1dp on screen.
		mCirclePaint.setStrokeWidth(SystemUtils.dipToPixel(getContext(), 1f/mCircleFactor));
		if (lookType == LookType.DISTRIBUTE) {
			mCirclePaint.setColor(Color.rgb(0x8b, 0xd8, 0x8d));
		}else {
			mCirclePaint.setColor(Color.rgb(43, 194, 253));
		}
		mCirclePaint.setAntiAlias(true);
		
		mCircleFillPaint = new Paint(Paint.DITHER_FLAG);
		mCircleFillPaint.setDither(true);
		mCircleFillPaint.setStyle(Paint.Style.FILL);
		if (lookType == LookType.DISTRIBUTE) {
			mCircleFillPaint.setColor(Color.rgb(0x8b, 0xd8, 0x8d));
		}else {
			mCircleFillPaint.setColor(Color.rgb(0x26,0xac,0xfa));
		}
		mCircleFillPaint.setAntiAlias(true);
		
		// Has no bitmap yet; onDraw attaches one once the view size is known.
		mCircleCanvas = new Canvas();
	}
	
	private int mCenterX;
	private int mCenterY;
	private Bitmap mCenterBitmap;
	private Bitmap mCenterWhiteBitmap;
	private Bitmap mRotateBitmap;
	private Bitmap mCircleBitmap;
	private Canvas mCircleCanvas;
	
	private Paint mCirclePaint;
	private Paint mCircleFillPaint;
	
	private Matrix mRotateMaxtrix;
	private ValueUpdater mRotateAnimator;
	private Scroller mAddCircleScroller;
	/**
	 * Milliseconds between two new rings.
	 */
	private int mAddCircleDuration = 1200;
	/**
	 * Zero until the first ring spawns, then fixed at the view's diagonal; rings are removed once
	 * they reach it.
	 */
	private double mCircleMaxRadius;
	private List<Circle> mCircles = new ArrayList<Circle>();
	/**
	 * The ring layer is drawn at 1/mCircleFactor of the view size and scaled back up.
	 */
	private int mCircleFactor = 2;
	
	private boolean animatestarted;
	public void startAnimate(){
		circlewhiteview.start();
		animatestarted = true;
	}
	
	public void stopAnimate(){
		circlewhiteview.stop();
		animatestarted = false;
		// Aborting the scroller lets the next started cycle spawn a ring on its first frame
		// instead of waiting out the old timer.
		mAddCircleScroller.abortAnimation();
		mCircles.clear();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A zero center means the first draw; the center and the ring layer are computed once from
		// the size at that moment.
		if(mCenterX == 0){
			mCenterX = getWidth()/2;
			mCenterY = getHeight()/2;
			mCircleBitmap = Bitmap.createBitmap(getWidth()/mCircleFactor, getHeight()/mCircleFactor, Bitmap.Config.ARGB_8888);
			mCircleCanvas.setBitmap(mCircleBitmap);
			
			// Starts the child views on the first frame even if startAnimate has not been called.
			circlewhiteview.start();
		}
		
		int radius = mCenterBitmap.getWidth()/2;
		canvas.drawBitmap(mCenterBitmap, mCenterX - radius, mCenterY - mCenterBitmap.getHeight()/2, null);
		
		mRotateMaxtrix.reset();
		mRotateMaxtrix.postTranslate(mCenterX - mRotateBitmap.getWidth()/2, mCenterY - mRotateBitmap.getHeight()/2);
		// Pre-rotating about the bitmap's own center, then translating, turns the pointer in place
		// around the view center.
		mRotateMaxtrix.preRotate(mRotateAnimator.update(), mRotateBitmap.getWidth()/2, mRotateBitmap.getHeight()/2);
		
		// Rings start at the background radius divided by 2.2 (e.g. 220px wide gives radius 110,
		// start 50) and are drawn above the background but below the pointer and overlay.
		handleCircles(canvas , (int) (radius/2.2));
		
		canvas.drawBitmap(mRotateBitmap, mRotateMaxtrix, null);
		canvas.drawBitmap(mCenterWhiteBitmap, mCenterX - radius, mCenterY - mCenterWhiteBitmap.getHeight()/2, null);
		
		
		// Requests the next frame unconditionally, keeping the pointer rotating whenever the view
		// is drawn.
		ViewCompat.postInvalidateOnAnimation(this);
	}
	/**
	 * Redraws all live rings into the half-size layer, blits it stretched over the view, and
	 * spawns a new ring each time the 1200ms scroller timer has run out.
	 */
	private void handleCircles(Canvas canvas , int radius){
		if(animatestarted){
			Iterator<Circle> iter = mCircles.iterator();
			// The layer is reused each frame, so it is cleared to transparent before rings are
			// repainted.
			mCircleCanvas.drawColor(Color.TRANSPARENT , Mode.CLEAR);
			Circle temp;
			while(iter.hasNext()){
				temp = iter.next();
				float cur = temp.radiusUpdater.update();
				if(cur >= mCircleMaxRadius){
					iter.remove();
					continue;
				}
				
				// Alpha falls linearly from 40 at radius 0 to 0 at the maximum; a ring at half the
				// diagonal gets 20.
				int alpha = (int) ((mCircleMaxRadius - cur)/mCircleMaxRadius*40);
				mCircleFillPaint.setAlpha(alpha);
				
				// Center and radius are divided by the factor to match the half-resolution layer.
				mCircleCanvas.drawCircle(mCenterX/mCircleFactor, mCenterY/mCircleFactor, cur/mCircleFactor, mCircleFillPaint);
				mCircleCanvas.drawCircle(mCenterX/mCircleFactor, mCenterY/mCircleFactor, cur/mCircleFactor, mCirclePaint);
			}
			
			canvas.drawBitmap(mCircleBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
			// computeScrollOffset is false when the scroller has finished or never started, so the
			// first frame spawns at once and later ones every 1200ms.
			if(!mAddCircleScroller.computeScrollOffset()){
				if(mCircleMaxRadius == 0){
					mCircleMaxRadius = Math.sqrt(Math.pow(getWidth(), 2) + Math.pow(getHeight(), 2));
				}
				float duration = 3*mAddCircleDuration;
				// For a 1000px diagonal and start radius 50: duration 3600, speed (700-50)/3600 ≈
				// 0.18 px/ms, acceleration ≈ 0.18*1.5/3600 ≈ 0.000075 px/ms².
				float speed = (float) ((mCircleMaxRadius*0.7-radius)/duration);
				float accelerated = (float) (speed*1.5/duration);
				
				temp = new Circle();
				// The ring starts at 1% of that speed and grows mostly through acceleration; with
				// the numbers above it reaches roughly 544px after 3.6 seconds.
				temp.radiusUpdater = new ValueUpdater(radius, 0.01f*speed, accelerated);
				mCircles.add(temp);
				
				// A zero-distance scroll serves only as a 1200ms timer.
				mAddCircleScroller.startScroll(0, 0, 0, 0, mAddCircleDuration);
			}
		}
		
	}
	
	private static class Circle{
		ValueUpdater radiusUpdater;
	}
	/**
	 * Advances a value by elapsed real time with a velocity and a constant acceleration; the first
	 * update only records the time and returns the origin.
	 */
	private static class ValueUpdater{
		
		float value;
		/**
		 * 每毫秒变化多大
		 */
		float valueDisByMills;
		/**
		 * 加速度
		 */
		float accelerated;
		long lastTime;
		public ValueUpdater(float origin , float valueDisByMills ,float accelerated) {
			this.value = origin;
			this.valueDisByMills = valueDisByMills;
			this.accelerated = accelerated;
		}
		
		public float update(){
			if(lastTime == 0){
				lastTime = SystemClock.elapsedRealtime();
			}else{
				long now = SystemClock.elapsedRealtime();
				long dis = now - lastTime;
				lastTime = now;
				
				// Velocity is updated before position, so each step already uses the new velocity;
				// e.g. velocity 1, acceleration 0.1, 10ms gives velocity 2 and value +20.
				valueDisByMills += dis*accelerated;
				value += dis*valueDisByMills;
			}
			return value;
		}
	}
	
	/**
	 * The label's tag holds one reusable ValueAnimator; cancelling it leaves the text at its
	 * mid-animation number, which becomes the next starting point.
	 */
	public void setProgress(int value){
		ValueAnimator va = (ValueAnimator) progress.getTag();
		if(va != null){
			va.cancel();
		}
		// Depends on the label text always being an integer followed by "%".
		int cur = Integer.valueOf(progress.getText().toString().replace("%", ""));
		int target = value;
		// Zero or an unchanged value is shown immediately without animating.
		if(target == 0 || cur == target){
			progress.setText(target + "%");
		}else{
			if(va == null){
				va = ValueAnimator.ofInt(0,0);
				va.addUpdateListener(new AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						progress.setText(animation.getAnimatedValue() + "%");
					}
				});
			}
			va.setIntValues(cur, target);
			// 50ms per step, capped at 800ms; going from 10 to 30 gives 1000, cut to 800.
			int duration = (target-cur)*50;
			if(duration > 800){
				duration = 800;
			}
			va.setDuration(duration);
			va.setInterpolator(new DecelerateInterpolator());
			va.start();
			progress.setTag(va);
		}
	}
	/**
	 * Creates five child views, each a fifth of the background width, centered in the parent and
	 * shifted by margins that are fractions of that width.
	 */
	private class CircleWhiteViewManager{
		private List<CircleWhiteView> whiteviews = new ArrayList<CircleWhiteView>();
		public CircleWhiteViewManager(FrameLayout parentview , int citclesize) {
			addWhiteView(parentview, citclesize*6/17 , citclesize/5,citclesize);
			addWhiteView(parentview, 0 , -citclesize*6/19,citclesize);
			addWhiteView(parentview, -citclesize/5 , citclesize/3,citclesize);
			addWhiteView(parentview, -citclesize/5 , -citclesize*3/19,citclesize);
			addWhiteView(parentview, citclesize/3 , -citclesize*1/6,citclesize);
		}
		
		protected void addWhiteView(FrameLayout parentview, int bottommargin,
				int rightmargin,int citclesize) {
			CircleWhiteView whiteview = new CircleWhiteView(parentview.getContext());
			LayoutParams lp = new LayoutParams(citclesize/5, citclesize/5);
			lp.gravity = Gravity.CENTER;
			lp.bottomMargin = bottommargin;
			lp.rightMargin = rightmargin;
			whiteview.setLayoutParams(lp);
			parentview.addView(whiteview);
			whiteviews.add(whiteview);
		}
		
		/**
		 * Start delays are 0, 450, 900, 1350 and 1800ms in insertion order.
		 */
		public void start(){
			int delaytime = 0;
			for(CircleWhiteView view : whiteviews){
				view.startDelay(delaytime);
				delaytime += 450;
			}
		}
		
		public void stop(){
			for(CircleWhiteView view : whiteviews){
				view.stop();
			}
		}
		
	}
}
