/*
 * Stacks content levels for a BaseUserMultiLevelActivity as right-aligned FrameLayout wrappers
 * inside activity.mViewContent, each holding the level's content view and a right-edge shadow.
 * Adding any level after the first slides the new wrapper in from the right while resizing the
 * previous wrapper's margins. Removing slides the top wrapper out and resizes the one beneath it.
 * Both animations last 200 ms and hold the activity's animating flag until they end or are
 * cancelled.
 */
package com.garbenor.waiqing.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity.LevelHandler;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity.LevelInfo;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

public class SimpleMultLevelHandler implements LevelHandler{

	/**
	 * lis is expected to already contain li as its last entry, so size 1 means li is the root
	 * level and lis.get(size - 2) is the level just below it.
	 */
	public void addLevelView(final BaseUserMultiLevelActivity activity,
			List<LevelInfo> lis,final LevelInfo li) {
		// The root level fills the parent and gets no slide-in animation.
		if(lis.size() == 1){
			final FrameLayout wrap = new FrameLayout(activity);
			View shadow = createShadowView(activity);
			wrap.addView(li.mContentView , activity.generateMatchLayoutParams());
			wrap.addView(shadow , createShadowLayoutParams());
			FrameLayout.LayoutParams lp = 
					new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.RIGHT;
			li.mWrapView = wrap;
			li.mViewShadow = shadow;
			// A level's shadow stays hidden until another level is stacked on it.
			li.mViewShadow.setVisibility(View.GONE);
			activity.mViewContent.addView(wrap,lp);
		}else{
			final LevelInfo liLast = lis.get(lis.size() - 2);
			liLast.mViewShadow.setVisibility(View.VISIBLE);
			final FrameLayout wrap = new FrameLayout(activity);
			View shadow = createShadowView(activity);
			// Only true when the level below is the root, whose wrapper gets only its right margin
			// animated, not its width.
			final boolean firstLevel = lis.size() == 2;
			wrap.addView(li.mContentView , activity.generateMatchLayoutParams());
			wrap.addView(shadow , createShadowLayoutParams());
			// The new level is screen width minus the activity's left width and is pinned to the
			// right edge.
			final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					XApplication.getScreenWidth() - activity.getLeftWidth(), LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.RIGHT;
			li.mWrapView = wrap;
			li.mViewShadow = shadow;
			li.mViewShadow.setVisibility(View.GONE);
			activity.mViewContent.addView(wrap,lp);
			final int rightWidth = activity.getRightWidth();
			final int leftWidth = activity.getLeftWidth();
			// The value falls from the new wrapper's width to 0, and each step is used directly as
			// its X offset, so the level slides in from fully off its own width.
			ValueAnimator animator = ValueAnimator.ofInt(lp.width, 0).setDuration(200);
			animator.addUpdateListener(new AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int value = (Integer) animation.getAnimatedValue();
					ViewHelper.setTranslationX(wrap, value);
					if(firstLevel){
						ViewGroup.MarginLayoutParams lp = 
								(ViewGroup.MarginLayoutParams) liLast.mWrapView.getLayoutParams();
						lp.rightMargin = rightWidth - value;
						liLast.mWrapView.setLayoutParams(lp);
					}else{
						ViewGroup.MarginLayoutParams lp = 
								(ViewGroup.MarginLayoutParams) liLast.mWrapView.getLayoutParams();
						// Scales the lower level's width from rightWidth down to leftWidth as
						// value falls. With leftWidth 200, rightWidth 800 and value 400, the width
						// is 200 + 600 * 400 / 800 = 500.
						lp.width = leftWidth + (rightWidth - leftWidth) * value / rightWidth;
						lp.rightMargin = rightWidth - value;
						liLast.mWrapView.setLayoutParams(lp);
					}
				}
			});
			animator.addListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					activity.setIsAnimating(false);
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					activity.setIsAnimating(false);
				}
			});
			animator.start();
			// Set after start(), and cleared by the end and cancel callbacks.
			activity.setIsAnimating(true);
		}
	}
	
	public View	createShadowView(Context context){
		ImageView shadow = new ImageView(context);
		shadow.setBackgroundResource(R.drawable.gen_shadow2);
		return shadow;
	}
	
	/**
	 * Hugs the wrapper's right edge at full height; the width comes from the drawable.
	 */
	public FrameLayout.LayoutParams	createShadowLayoutParams(){
		return new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,Gravity.RIGHT);
	}
	
	/**
	 * Returns false without changes when only one level exists. Otherwise it returns true once the
	 * removal animation starts, and the level is dropped only when that animation finishes.
	 */
	public boolean removeLastLevel(final BaseUserMultiLevelActivity activity) {
		List<LevelInfo> lis = activity.getLevelInfos();
		if(lis.size()>1){
			final LevelInfo li = activity.getLastLevel();
			final LevelInfo liLeft = activity.getLevel(lis.size() - 2);
			final boolean firstLevel = lis.size() == 2;
			final int leftWidth = activity.getLeftWidth();
			// Here rightWidth is the top level's width, not activity.getRightWidth().
			final int rightWidth = XApplication.getScreenWidth() - activity.getLeftWidth();
			ValueAnimator animator = ValueAnimator.ofInt(0,rightWidth).setDuration(200);
			animator.addUpdateListener(new AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int value = (Integer) animation.getAnimatedValue();
					// An exception from translating the top wrapper is ignored so the lower
					// level's layout still updates.
					try {
						ViewHelper.setTranslationX(li.mWrapView, value);
					} catch (Exception e) {
					}
					if(firstLevel){
						ViewGroup.MarginLayoutParams lp = 
								(ViewGroup.MarginLayoutParams) liLeft.mWrapView.getLayoutParams();
						// The lower level's right margin shrinks from rightWidth to 0 as the top
						// level leaves.
						lp.rightMargin = rightWidth - value;
						liLeft.mWrapView.setLayoutParams(lp);
					}else{
						ViewGroup.MarginLayoutParams lp = 
								(ViewGroup.MarginLayoutParams) liLeft.mWrapView.getLayoutParams();
						// per is taken from WUtils and drives the lower level's width and left
						// margin together.
						float per = WUtils.getValueAnimatorStartPercetage(animation);
						lp.width = (int) (leftWidth + (rightWidth - leftWidth) * per);
						lp.rightMargin = rightWidth - value;
						lp.leftMargin = (int) (leftWidth * per);
						liLeft.mWrapView.setLayoutParams(lp);
					}
				}
			});
			animator.addListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					activity.setIsAnimating(false);
					onRemoveLevel(activity,li);
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					activity.setIsAnimating(false);
					onRemoveLevel(activity,li);
				}
			});
			animator.start();
			activity.setIsAnimating(true);
			return true;
		}
		return false;
	}
	
	/**
	 * Delegates the actual removal to the activity, passing true.
	 */
	public void onRemoveLevel(final BaseUserMultiLevelActivity activity,LevelInfo li){
		activity.removeLastLevel(true);
	}

}
