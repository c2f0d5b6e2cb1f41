/*
 * Wraps another Drawable and forwards drawing, bounds, state, level and size queries to it, so
 * subclasses can override single behaviors. The wrapper is set as the inner drawable's callback,
 * so the inner drawable's invalidations and scheduled frames are raised again on the wrapper and
 * reach the wrapper's host. Positive intrinsic sizes set here replace the inner drawable's sizes.
 */
package com.garbenor.waiqing.view.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.Callback;

import androidx.core.graphics.drawable.DrawableCompat;

import com.garbenor.core.XApplication;

public class DrawableWrapper extends Drawable implements Callback{

	/**
	 * The delegate. Every forwarding method dereferences it, so it must be non-null before the
	 * wrapper is drawn or queried.
	 */
	private Drawable mDrawable;
	private int mIntrinsicWidth;
	private int mIntrinsicHeight;
	
	public DrawableWrapper(Drawable drawable){
		setWrappedDrawable(drawable);
		
		onInit();
	}
	
	public DrawableWrapper(int resId){
		setWrappedDrawable(XApplication.getApplication().getResources().getDrawable(resId));
		
		onInit();
	}
	
	/**
	 * Hook for subclasses, called at the end of both constructors. By then the wrapped drawable is
	 * already set and its callback points here.
	 */
	protected void onInit(){
		
	}
	
	public DrawableWrapper setIntrinsicWidth(int width){
		mIntrinsicWidth = width;
		return this;
	}
	
	public DrawableWrapper setIntrinsicHeight(int height){
		mIntrinsicHeight = height;
		return this;
	}
	
	@Override
	public void draw(Canvas canvas) {
		mDrawable.draw(canvas);	
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		mDrawable.setBounds(bounds);
	}

	@Override
	public void setChangingConfigurations(int configs) {
		mDrawable.setChangingConfigurations(configs);
	}

	@Override
	public int getChangingConfigurations() {
		return mDrawable.getChangingConfigurations();
	}

	@Override
	public void setDither(boolean dither) {
		mDrawable.setDither(dither);
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		mDrawable.setFilterBitmap(filter);
	}

	@Override
	public void setAlpha(int alpha) {
		mDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mDrawable.setColorFilter(cf);	
	}

	@Override
	public boolean isStateful() {
		return mDrawable.isStateful();
	}

	@Override
	public boolean setState(int[] stateSet) {
		return mDrawable.setState(stateSet);
	}

	@Override
	public int[] getState() {
		return mDrawable.getState();
	}

	@Override
	public void jumpToCurrentState() {
		DrawableCompat.jumpToCurrentState(mDrawable);
	}

	@Override
	public Drawable getCurrent() {
		return mDrawable.getCurrent();
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		// The non-short-circuit | makes sure the inner drawable's visibility is always updated,
		// even when the wrapper's own state already reports a change. The result is true if either
		// one changed.
		return super.setVisible(visible, restart) | mDrawable.setVisible(visible, restart);
	}

	@Override
	public int getOpacity() {
		return mDrawable.getOpacity();
	}

	@Override
	public Region getTransparentRegion() {
		return mDrawable.getTransparentRegion();
	}

	@Override
	public int getIntrinsicWidth() {
		// Example: after setIntrinsicWidth(48) this returns 48. With the default 0, or any
		// negative value, it returns the wrapped drawable's width.
		return mIntrinsicWidth > 0 ? mIntrinsicWidth :
			mDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mIntrinsicHeight > 0 ? mIntrinsicHeight :
			mDrawable.getIntrinsicHeight();
	}

	@Override
	public int getMinimumWidth() {
		return mDrawable.getMinimumWidth();
	}

	@Override
	public int getMinimumHeight() {
		return mDrawable.getMinimumHeight();
	}

	@Override
	public boolean getPadding(Rect padding) {
		return mDrawable.getPadding(padding);
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		// The wrapped drawable calls this through its callback. Raising the invalidation on the
		// wrapper sends the redraw to whatever hosts the wrapper.
		invalidateSelf();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		scheduleSelf(what, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		unscheduleSelf(what);
	}

	@Override
	protected boolean onLevelChange(int level) {
		return mDrawable.setLevel(level);
	}
	
	public Drawable getWrappedDrawable(){
		return mDrawable;
	}
	
	public Drawable setWrappedDrawable(int resId){
		setWrappedDrawable(XApplication.getApplication().getResources().getDrawable(resId));
		return this;
	}
	
	public void setWrappedDrawable(Drawable drawable){
		// Detaches the old drawable so it stops sending invalidations here once replaced. A null
		// argument just clears the delegate and attaches nothing.
		if(mDrawable!=null){
			mDrawable.setCallback(null);
		}
		mDrawable = drawable;
		if(mDrawable!=null){
			mDrawable.setCallback(this);
		}
	}
}
