/*
 * Extends SimpleMultLevelHandler to manage a stack of list levels in which a user-info panel can
 * take the right side of the screen. addLevelView chooses between three layouts: the user-info
 * level itself, a new list while user info is showing, or an ordinary level.
 * playShowUserInfoLevelAnim slides the last level in over 500 ms. removeLastLevel collapses the
 * panel, either right away or with a 200 ms animation run by startRemoveUserLevelAnimator, which
 * restores avatar mode and notifies plugins on end or cancel. Subclasses supply getCurrentUserId
 * and isUserInfoShowing, and may override isUserInfoLevel and the empty hooks.
 */
package com.garbenor.waiqing.ui;

import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity.LevelInfo;
import com.garbenor.waiqing.activity.SimpleMultLevelHandler;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public abstract class UserInfoMultLevelHandler extends SimpleMultLevelHandler{
	
	/**
	 * When set, each right-side level is wrapped with a shadow view that is shown while user info
	 * is visible.
	 */
	private boolean mShowShadow = false;
	private boolean mFirstRemoveUserLevel = false;
	/**
	 * When set, the right margins that reserve room for the user-info panel are never applied.
	 */
	private boolean mIsSubActivity = false;
	
	public UserInfoMultLevelHandler setShowShadow(boolean b){
		mShowShadow = b;
		return this;
	}
	
	public UserInfoMultLevelHandler setFirstRemoveUserLevel(boolean b){
		mFirstRemoveUserLevel = b;
		return this;
	}
	
	public UserInfoMultLevelHandler setIsSubActivity(boolean b){
		mIsSubActivity = b;
		return this;
	}
	
	@Override
	public void addLevelView(BaseUserMultiLevelActivity activity,
			List<LevelInfo> lis,LevelInfo li) {
		if(isUserInfoLevel(li)){								//判断是否是显示用户信息
			// The null check covers a list too short to have an entry at index size-2.
			LevelInfo liLeft = WUtils.getItem(lis.size() - 2, lis);
			if(liLeft != null){									//统一调用一次，处理View显示
				liLeft.mAdapter.setShowUser(true);
				liLeft.mAdapter.setShowAvatar(false);
				liLeft.mAdapter.setShowArrow(false);
			}
			super.addLevelView(activity, lis, li);
		}else if(isUserInfoShowing()){
			FrameLayout.LayoutParams lp = activity.generateMatchLayoutParams();					//添加一个右侧界面
			// rightWidth of right margin leaves space for the user-info panel next to this list.
			if(!mIsSubActivity){
				lp.rightMargin = activity.getRightWidth();
			}
			// Highlights the row for the current user in the new list.
			li.mAdapter.setSelectItem(li.mAdapter.find(getCurrentUserId()));
			li.mAdapter.setShowAvatar(false);
			li.mAdapter.setShowArrow(false);
			if(mShowShadow){
				li.mViewShadow = createShadowView(activity);
				// Content and shadow share one FrameLayout; the shadow is added second so it draws
				// on top, and the wrapper is what later animations resize.
				FrameLayout wrap = new FrameLayout(activity);
				wrap.addView(li.mContentView, activity.generateMatchLayoutParams());
				wrap.addView(li.mViewShadow, createShadowLayoutParams());
				li.mWrapView = wrap;
			}else{
				li.mWrapView = li.mContentView;
			}
			activity.getViewContent().addView(li.mWrapView,lp);
		}else{
			li.mAdapter.setShowArrow(true);
			LevelInfo left = activity.getLevel(lis.size() - 2);
			if(left != null){
				left.mAdapter.setShowArrow(false);
			}
			super.addLevelView(activity, lis, li);
		}
	}

	public void playShowUserInfoLevelAnim(final BaseUserMultiLevelActivity activity){
		final LevelInfo liLast = activity.getLastLevel();
		liLast.mAdapter.setShowArrow(false);
		liLast.mAdapter.setShowAvatar(false);
		if(mShowShadow){
			liLast.mViewShadow.setVisibility(View.VISIBLE);
		}
		// With one level, only the right margin grows; otherwise the width also changes.
		final boolean isFirst;
		if(activity.getLevelInfos().size() == 1){
			isFirst = true;
		}else{
			isFirst = false;
		}
		
		final int rightWidth = activity.getRightWidth();
		final int leftWidth = activity.getLeftWidth();
		ValueAnimator animator = ValueAnimator.ofInt(rightWidth, 0).setDuration(500);
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				if(isFirst){
					if(!mIsSubActivity){
						WUtils.setViewMarginRight(liLast.mWrapView, rightWidth - value);
					}
				}else{
					MarginLayoutParams lp = (MarginLayoutParams) liLast.mWrapView.getLayoutParams();
					// Interpolates the width from rightWidth to leftWidth. For example, with
					// rightWidth 400, leftWidth 200 and value 200 (halfway): 400 + (200 - 400) *
					// 200 / 400 = 300.
					lp.width = rightWidth + (leftWidth - rightWidth) * (rightWidth - value) / rightWidth;
					lp.leftMargin = 0;
					if(mIsSubActivity){
						lp.rightMargin = 0;
					}else{
						lp.rightMargin = rightWidth - value;
					}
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
		// The flag is cleared by the listener on end or cancel, so removeLastLevel's single-level
		// branch refuses to start a second animation while this runs.
		activity.setIsAnimating(true);
		// Plugins hear true as soon as the show animation starts, not when it ends.
		for(UserInfoLevelVisiblePlugin plugin : activity.getPlugins(UserInfoLevelVisiblePlugin.class)){
			plugin.onUserInfoLevelVisibleChange(true);
		}
	}
	
	@Override
	public boolean removeLastLevel(final BaseUserMultiLevelActivity activity) {
		boolean result = true;
		final List<LevelInfo> lis = activity.getLevelInfos();
		final LevelInfo li = activity.getLastLevel();
		final int rightWidth = activity.getRightWidth();
		final int leftWidth = activity.getLeftWidth();
		if(isUserInfoLevel(li)){
			result = super.removeLastLevel(activity);
		}else if(lis.size() == 1){
			if(isUserInfoShowing()){
				// Returns false while an animation runs, so a removal during the slide is rejected
				// instead of stacking animators.
				if(activity.isAnimating()){
					return false;
				}
				if(mShowShadow){
					li.mViewShadow.setVisibility(View.GONE);
				}
				ValueAnimator animator = ValueAnimator.ofInt(0, rightWidth);
				// In a sub activity no margin is animated; the animator then only times the
				// restore and notifications in its listener.
				if(!mIsSubActivity){
					animator.addUpdateListener(new AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int value = (Integer) animation.getAnimatedValue();
							WUtils.setViewMarginRight(li.mWrapView, rightWidth - value);
						}
					});
				}
				startRemoveUserLevelAnimator(activity, li, animator);
			}else{
				// A single level with no user info showing leaves nothing for this handler to
				// collapse.
				result = false;
			}
		}else if(isUserInfoShowing()){
			if(mFirstRemoveUserLevel){
				if(mShowShadow){
					li.mViewShadow.setVisibility(View.GONE);
				}
				ValueAnimator animator = ValueAnimator.ofInt(rightWidth,0);
				animator.addUpdateListener(new AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int value = (Integer) animation.getAnimatedValue();
						MarginLayoutParams lp = (MarginLayoutParams) li.mWrapView.getLayoutParams();
						lp.rightMargin = value;
						float per = WUtils.getValueAnimatorStartPercetage(animation);
						// Width goes from leftWidth at per 0 to rightWidth at per 1, and the left
						// margin from 0 to leftWidth. For example, with leftWidth 200, rightWidth
						// 400 and per 0.5: width 300, leftMargin 100.
						lp.width = leftWidth + (int) ((rightWidth - leftWidth) * per);
						lp.leftMargin = (int) (leftWidth * per);
						li.mWrapView.setLayoutParams(lp);
					}
				});
				startRemoveUserLevelAnimator(activity, li, animator);
			}else{
				// Without the animation, the last level is popped at once and the level before it
				// becomes the right-side list, with the current user selected.
				LevelInfo lastSecond = activity.getLevel(lis.size() - 2);
				activity.removeLastLevel();
				MarginLayoutParams lp = (MarginLayoutParams) lastSecond.mWrapView.getLayoutParams();
				if(!mIsSubActivity){
					lp.rightMargin = rightWidth;
				}
				final BaseUserAdapter lastAdapter = lastSecond.mAdapter;
				lastSecond.mWrapView.setLayoutParams(lp);
				lastAdapter.setSelectItem(lastAdapter.find(getCurrentUserId()));
				lastAdapter.setShowAvatar(false);
				lastAdapter.setShowArrow(false);
				if(mShowShadow){
					lastSecond.mViewShadow.setVisibility(View.VISIBLE);
				}
			}
		}else{
			result = super.removeLastLevel(activity);
		}
		return result;
	}
	
	@Override
	public void onRemoveLevel(BaseUserMultiLevelActivity activity,
			LevelInfo li) {
		// Returns the list left of the removed one to avatar mode; getLevel can yield null for
		// short stacks.
		LevelInfo liLeft = activity.getLevel(activity.getLevelInfos().size() - 2);
		if(liLeft != null){
			setLevelShowAvatar(liLeft);
		}
		super.onRemoveLevel(activity, li);
	}
	
	protected void startRemoveUserLevelAnimator(final BaseUserMultiLevelActivity activity,final LevelInfo li,ValueAnimator animator){
		// Overrides any duration already set by the caller.
		animator.setDuration(200);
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
				setLevelShowAvatar(li);
				notifyUserInfoHide(activity);
			}
			
			// Cancel does the same restore as end, so the animating flag and the avatar state
			// never stay stuck.
			@Override
			public void onAnimationCancel(Animator animation) {
				activity.setIsAnimating(false);
				setLevelShowAvatar(li);
				notifyUserInfoHide(activity);
			}
		});
		animator.start();
		activity.setIsAnimating(true);
		onStartRemoveLastLevel();
	}
	
	/**
	 * Undoes the user-info mode settings: arrows and avatars come back and no row stays
	 * highlighted.
	 */
	public void setLevelShowAvatar(LevelInfo li){
		li.mAdapter.setShowArrow(true);
		li.mAdapter.setShowAvatar(true);
		li.mAdapter.setSelectItem(null);
	}
	
	/**
	 * Plugins are told first, then the onUserInfoHide hook runs.
	 */
	public void notifyUserInfoHide(BaseUserMultiLevelActivity activity){
		for(UserInfoLevelVisiblePlugin plugin : activity.getPlugins(UserInfoLevelVisiblePlugin.class)){
			plugin.onUserInfoLevelVisibleChange(false);
		}
		onUserInfoHide();
	}
	
	/**
	 * 当用户信息界面退出
	 */
	public void onUserInfoHide(){
		
	}
	
	/**
	 * Empty hook, run just after a remove animation has started.
	 */
	public void onStartRemoveLastLevel(){
		
	}
	
	public abstract String getCurrentUserId();
	
	/**
	 * With this default of false, the user-info-level branches in addLevelView and removeLastLevel
	 * run only if a subclass overrides it.
	 */
	public boolean isUserInfoLevel(LevelInfo li){
		return false;
	}
	
	public abstract boolean isUserInfoShowing();
	
	/**
	 * Receives true when the show animation starts, and false when a remove animation ends or is
	 * cancelled.
	 */
	public static interface UserInfoLevelVisiblePlugin extends ActivityBasePlugin{
		public void onUserInfoLevelVisibleChange(boolean bShow);
	}
}
