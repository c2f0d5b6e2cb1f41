package com.garbenor.waiqing.ui;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Animates a view's height from what it is now to a target: the height it measures at a given
 * width (expand), or a fixed height (collapse, e.g. 0); at the end the view may go back to
 * wrapping its content.
 */
public class ViewExpandAnimator {

	private View	mView;
	private int		mToHeight;
	private boolean	mWrapContentOnAnimEnd;
	private long	mDuration = 300;
	
	public ViewExpandAnimator(View view){
		mView = view;
	}
	
	public ViewExpandAnimator setToMeasureHeight(int width){
		mView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mToHeight = mView.getMeasuredHeight();
		return this;
	}
	
	public ViewExpandAnimator setToHeightFromLayoutParams(int height){
		mToHeight = height;
		return this;
	}
	
	public ViewExpandAnimator setWrapContentOnAnimEnd(){
		mWrapContentOnAnimEnd = true;
		return this;
	}
	
	public ViewExpandAnimator setDuration(long duration){
		mDuration = duration;
		return this;
	}
	
	public void start(){
		ValueAnimator animator = ValueAnimator.ofInt(mView.getHeight(), mToHeight);
		animator.setDuration(mDuration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeight((Integer)animation.getAnimatedValue());
			}
		});
		animator.addListener(new SimpleAnimatorListener(){
			@Override
			public void onAnimationEnd(Animator animation) {
				setHeight(mWrapContentOnAnimEnd ? ViewGroup.LayoutParams.WRAP_CONTENT : mToHeight);
			}
		});
		animator.start();
	}
	
	private void setHeight(int height){
		ViewGroup.LayoutParams lp = mView.getLayoutParams();
		if(lp != null){
			lp.height = height;
			mView.setLayoutParams(lp);
		}
	}
}
