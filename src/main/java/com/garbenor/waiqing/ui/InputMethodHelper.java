/*
 * Detects the soft keyboard opening and closing by adding a full-size, empty FrameLayout over the
 * activity's content and watching its size. The tallest height seen counts as the keyboard-closed
 * height, and any smaller height counts as open. When TranslucentStatusBarManager reports support,
 * the bottom padding of the parent's first child is also tracked during drawing, because there a
 * view that fits system windows may grow its padding instead of the overlay shrinking. Listeners
 * are called through post on the overlay, so they run after the current layout or draw pass.
 */
package com.garbenor.waiqing.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.baseui.TranslucentStatusBarManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入法打开/关闭监听
 * 提供兼用沉浸式
 */
public class InputMethodHelper {
	
	/**
	 * For a BaseActivity, one watcher is kept per activity, tagged with this class's name, so
	 * repeated calls add listeners to the same overlay instead of stacking new ones; any other
	 * activity gets a new watcher and overlay on every call.
	 */
	public void startListen(Activity activity,OnInputMethodListener l){
		if(activity instanceof BaseActivity){
			BaseActivity ba = (BaseActivity)activity;
			InputMethodWatcher watcher = (InputMethodWatcher) ba.getIdTag(getClass().getName());
			if(watcher == null){
				watcher = new InputMethodWatcher();
				ba.setIdTag(getClass().getName(), watcher);
				watcher.watch(activity);
			}
			watcher.addListener(l);
		}else{
			new InputMethodWatcher().addListener(l).watch(activity);
		}
	}
	
	private static class InputMethodWatcher{
		
		/**
		 * Guards watch so that each watcher adds its overlay at most once.
		 */
		boolean mIsWatch;
		/**
		 * Largest height seen so far; it starts at 0, so the first layout sets it.
		 */
		private int mInitHeight;
		List<OnInputMethodListener> mListeners = new ArrayList<OnInputMethodListener>();
		/**
		 * Stays null until a padding is recorded, so dispatchDraw makes no comparison before then.
		 */
		private Integer mLastPaddingBottom;
		
		public InputMethodWatcher addListener(OnInputMethodListener l){
			mListeners.add(l);
			return this;
		}
		
		public void watch(Activity activity){
			if(!mIsWatch){
				mIsWatch = true;
				FrameLayout fl = new FrameLayout(activity){
					@Override
					protected void onSizeChanged(int w, int h, int oldw,
							int oldh) {
						super.onSizeChanged(w, h, oldw, oldh);
						if(mInitHeight < h){//这里高度变大有两种情况,要么是输入法关闭，要么是沉浸式切换显示隐藏导度
							mInitHeight = h;
							if(TranslucentStatusBarManager.supportTranslucentStatusBar()){
								// The parent's first child is read as the content view; when the
								// overlay itself is first, no padding is recorded.
								View firstView = ((ViewGroup)getParent()).getChildAt(0);
								// 记录内容视图的底部内边距，用于沉浸式下判断输入法状态
								if(firstView != this){
									mLastPaddingBottom = firstView.getPaddingBottom();
								}
							}
						}
						// oldh is 0 on the first layout, so nothing is reported then; after that,
						// 1920 shrinking to 1100 reports opened and a return to 1920 reports
						// closed.
						if(oldh != 0){
							if(h == mInitHeight){
								notifyInputClosed();
							}else if(h < mInitHeight){
								notifyInputOpened();
							}
						}
					}
					
					@Override
					protected void dispatchDraw(Canvas canvas) {
						super.dispatchDraw(canvas);
						if(TranslucentStatusBarManager.supportTranslucentStatusBar() && mLastPaddingBottom != null){
							View firstView = ((ViewGroup)getParent()).getChildAt(0);
							if(firstView != this){
								// Only a padding change on a view that fits system windows counts;
								// for example, padding 0 to 800 reports opened, and 800 back to 0
								// reports closed.
								if(firstView.getFitsSystemWindows()
										&& firstView.getPaddingBottom() != mLastPaddingBottom){
									if(firstView.getPaddingBottom() > mLastPaddingBottom){
										notifyInputOpened();
									}else{
										notifyInputClosed();
									}
									mLastPaddingBottom = firstView.getPaddingBottom();
								}
							}
						}
					}

					private void notifyInputOpened(){
						// Posting delays the listener calls until the measure or draw that
						// detected the change has finished.
						post(new Runnable() {
							@Override
							public void run() {
								for(OnInputMethodListener l : mListeners){
									l.onInputMethodOpend();
								}
							}
						});
					}
					
					private void notifyInputClosed(){
						post(new Runnable() {
							@Override
							public void run() {
								for(OnInputMethodListener l : mListeners){
									l.onInputMethodClosed();
								}
							}
						});
					}					
				};
				activity.addContentView(fl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
			}
		}
	}
	
	public interface OnInputMethodListener{
		public void onInputMethodOpend();
		public void onInputMethodClosed();
	}
}
