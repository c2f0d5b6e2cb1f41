/*
 * Builds a vertical pair of zoom buttons when the plugin attaches to a map activity, and adds them
 * over the content once the map has loaded, whichever of attach and load comes last. Clicks
 * animate the map camera one zoom step in or out. The shared mWrapView is built in
 * onAttachActivity, so onMapLoaded relies on attach having run first.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.maps.CameraUpdateFactory;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * Zoom-in and zoom-out buttons at the map's bottom right, added once the map has loaded; hidden
 * while the subordinates load (setVisble) or the map is hidden.
 */
public class MapViewZoomControlsPlugin extends ActivityPlugin<BaseMapActivity> implements View.OnClickListener,
		BaseMapActivity.OnMapLoadedPlugin,BaseMapActivity.MapVisibleChangePlugin{

	private ImageView magnify;
	private ImageView shrink;
	private View mWrapView;

	@Override
	protected void onAttachActivity(BaseMapActivity activity) {
		super.onAttachActivity(activity);
		LinearLayout linear = new LinearLayout(activity);
		linear.setOrientation(LinearLayout.VERTICAL);

		magnify = new ImageView(activity);
		magnify.setImageResource(R.drawable.track_btn_zoomin);
		magnify.setOnClickListener(this);
		linear.addView(magnify);

		shrink = new ImageView(activity);
		shrink.setImageResource(R.drawable.track_btn_zoomout);
		shrink.setOnClickListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Ten dip of space between the two buttons, converted to pixels for the screen.
		params.topMargin = SystemUtils.dipToPixel(activity, 10);
		linear.addView(shrink, params);

		mWrapView = linear;
		// When the map has already loaded, the buttons are added here; otherwise onMapLoaded adds
		// them later.
		if(mActivity.isMapLoaded()){
			loadView();
		}
	}

	@Override
	public void onMapLoaded() {
		// A null parent means loadView has not run yet; Android throws when a view that already
		// has a parent is added again.
		if(mWrapView.getParent() == null){
			loadView();
		}
	}

	private void loadView(){
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		// The bottom margin is what WUtils.getViewBottomSpace reports for the map view within the
		// content view, plus ten dip.
		params.bottomMargin = WUtils.getViewBottomSpace(mActivity.getMapView(),
				(View)mActivity.findViewById(android.R.id.content)) + WUtils.dipToPixel(10);
		params.rightMargin = WUtils.dipToPixel(10);
		mActivity.addContentView(mWrapView, params);
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons have this listener, so any view other than the zoom-in button is
		// the zoom-out button.
		if(magnify == v){
			mActivity.getMap().animateCamera(CameraUpdateFactory.zoomIn());
		}else{
			mActivity.getMap().animateCamera(CameraUpdateFactory.zoomOut());
		}
	}

	/**
	 * Takes a View visibility constant and applies it to both buttons; the wrapping layout itself
	 * stays added.
	 */
	public void setVisble(int visible){
		magnify.setVisibility(visible);
		shrink.setVisibility(visible);
	}

	@Override
	public void onMapVisibleChange(boolean bVisible) {
		// A hidden map takes the buttons out with GONE, not INVISIBLE.
		setVisble(bVisible ? View.VISIBLE : View.GONE);
	}
}
