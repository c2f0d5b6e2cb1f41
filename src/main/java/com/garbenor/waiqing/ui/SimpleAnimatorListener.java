package com.garbenor.waiqing.ui;

import com.nineoldandroids.animation.Animator;

/**
 * An animator listener that does nothing, for overriding just the callbacks needed.
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener{

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
