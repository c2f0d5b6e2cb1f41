/*
 * Adds zoom-in and zoom-out buttons, stacked vertically, on top of the map. The buttons are built
 * on attach but placed only after the map has loaded: at once if it is already loaded, otherwise
 * in onMapLoaded. They go either to the bottom right of the content view or to a
 * ViewParentProvider. Both buttons are set to GONE when the map is reported hidden.
 */
package com.garbenor.waiqing.ui.locus.yuangongfenbu;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.map.XCameraUpdate;
import com.garbenor.map.XCameraUpdateFactory;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.ui.ViewParentProvider;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class MapViewZoomControlsPlugin extends ActivityPlugin<XMapActivity> implements View.OnClickListener,XMapActivity.OnMapLoadedPlugin,XMapActivity.MapVisibleChangePlugin{

	ImageView magnify;
	ImageView shrink;
	View mWrapView;
	ViewParentProvider mViewParentProvider;
	/**
	 * Read in onAttachActivity, so setShrinkBtnTopMargin has effect only when called before the
	 * plugin is attached.
	 */
	private int shrinkBtnTopMargin = SystemUtils.dipToPixel(WQApplication.getApplication(), 10);
	
	@Override
	protected void onAttachActivity(XMapActivity activity) {
		super.onAttachActivity(activity);

		LinearLayout linear = new LinearLayout(activity);
		linear.setOrientation(LinearLayout.VERTICAL);

		magnify = new ImageView(activity);
		magnify.setImageResource(R.drawable.track_btn_zoomin);
		linear.addView(magnify);
		magnify.setOnClickListener(this);
		
		shrink = new ImageView(activity);
		shrink.setImageResource(R.drawable.track_btn_zoomout);
		shrink.setOnClickListener(this);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = shrinkBtnTopMargin;
		linear.addView(shrink, params);
		
		mWrapView = linear;
		if(mActivity.isMapLoaded()){
			loadView();
		}
	}
	
	/**
	 * Must be set before loadView runs, which happens during attach if the map is already loaded.
	 */
	public MapViewZoomControlsPlugin setViewParentProvider(ViewParentProvider viewParentProvider){
		mViewParentProvider = viewParentProvider;
		return this;
	}
	
	public MapViewZoomControlsPlugin setShrinkBtnTopMargin(int margin){
		shrinkBtnTopMargin = margin;
		return this;
	}
	
	@Override
	public void onMapLoaded() {
		loadView();
	}
	
	/**
	 * The bottom margin is the value getViewBottomSpace returns for the map inside the content
	 * view, plus 10dp. Example: a return of 120px at a density of 3 gives a margin of 150px.
	 */
	private void loadView(){
		if(mViewParentProvider == null){
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			params.bottomMargin = WUtils.getViewBottomSpace(mActivity.getMapView(),
					(View)mActivity.findViewById(android.R.id.content))
					+ WUtils.dipToPixel(10);
			params.rightMargin = WUtils.dipToPixel(10);
			mActivity.addContentView(mWrapView, params);
		}else{
			mViewParentProvider.onAddView(mWrapView);
		}
	}

	/**
	 * Any view other than magnify zooms out; only the two buttons register this listener.
	 */
	@Override
	public void onClick(View v) {
		if (magnify == v) {
			XCameraUpdate update = XCameraUpdateFactory.zoomIn();
			mActivity.getMap().animateCamera(update);
		} else {
			XCameraUpdate update = XCameraUpdateFactory.zoomOut();
			mActivity.getMap().animateCamera(update);
		}
	}

	/**
	 * Hides the two buttons but leaves their wrapper layout in place.
	 */
	private void setVisble(int visible){
		magnify.setVisibility(visible);
		shrink.setVisibility(visible);
	}

	@Override
	public void onMapVisibleChange(boolean show) {
		setVisble(show?View.VISIBLE:View.GONE);
	}
}
