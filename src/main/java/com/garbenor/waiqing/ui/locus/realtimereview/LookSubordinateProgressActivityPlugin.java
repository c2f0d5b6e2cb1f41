/*
 * Overlays a translucent ripple loading screen on the map activity, holding a marker layer for
 * subordinates and an end-location button, and drives it from the look-subordinate callbacks. The
 * start and stop callbacks show or hide the overlay, and toggle the zoom and refresh controls the
 * opposite way. Progress callbacks go to the loading view, and camera moves go to the marker
 * layer. A click on the button is relayed to each LookSubordinateViewListener registered in the
 * listener manager. onAttachActivity has to run first, because it creates every view the other
 * methods touch.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing_core.R;

import java.util.Collection;

public class LookSubordinateProgressActivityPlugin extends ActivityPlugin<BaseMapActivity> implements View.OnClickListener,
		BaseMapActivity.OnMapCameraChangePlugin, InWorkActivity.onCameraChangeFinish, LookSubordinatePlugin.LookSubordinateLocationListener,
		LookSubordinatePlugin.LookSubordinateProgressChangeListener, LookSubordinatePlugin.LookSubordinateViewAnimateListener,
		SubjectListenerManager.BaseSubjectListener {
	
	Button endLocation;
	RippleLoadingView loadingview;
	MappingMarkerView markerview;
	/**
	 * Passed to the RippleLoadingView when the overlay is built.
	 */
	private LookSubordinatePlugin.LookType type;
	
	public LookSubordinateProgressActivityPlugin(LookSubordinatePlugin.LookType type){
		this.type = type;
	}
	
	/**
	 * Holds listeners of any BaseSubjectListener type; onClick picks out only the
	 * LookSubordinateViewListener ones.
	 */
	private SubjectListenerManager listenermanager = new SubjectListenerManager();

	@Override
	protected void onAttachActivity(BaseMapActivity activity) {
		super.onAttachActivity(activity);
		
		// The marker layer and the button are children of the loading view, so they appear and
		// disappear with it.
		loadingview = new RippleLoadingView(activity,type);
		// Alpha 205 of 255 is white at about 80% opacity, so the map stays faintly visible
		// underneath.
		loadingview.setBackgroundColor(Color.argb(205, 255, 255, 255));
		markerview = new MappingMarkerView(activity, activity.getMap());
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		loadingview.addView(markerview, flp);
		
		endLocation = new Button(activity);
		endLocation.setBackgroundResource(R.drawable.selector_btn_round_h90);
		endLocation.setText(R.string.locus_realtimereview_endlocation);
		endLocation.setTextColor(activity.getResources().getColorStateList(R.color.selector_btn_gray_white));
		FrameLayout.LayoutParams lpendlocation = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lpendlocation.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		lpendlocation.bottomMargin = SystemUtils.dipToPixel(activity, 19);
		loadingview.addView(endLocation, lpendlocation);
		
		// Added on top of the activity's existing content, covering the whole screen.
		activity.addContentView(loadingview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// Starts hidden with zero progress; the click listener is wired only after the views
		// exist.
		stopAnimate();
		setProgress(0);
		endLocation.setOnClickListener(this);
	}
	
	public void addSubjectListener(SubjectListenerManager.BaseSubjectListener listener){
		listenermanager.addSubjectListener(listener);
	}

	public void addSubjectListener(Collection<? extends SubjectListenerManager.BaseSubjectListener> listeners){
		for(SubjectListenerManager.BaseSubjectListener sl : listeners){
			addSubjectListener(sl);
		}
	}
	
	public void setProgress(int progress){
		loadingview.setProgress(progress);
	}
	
	public void startAnimate(){
		setProgress(0);//设置为初始界面
		loadingview.setVisibility(View.VISIBLE);
		loadingview.startAnimate();
		markerview.start();
		// Map controls are hidden while the overlay shows; stopAnimate makes them visible again.
		setMapControlVisible(View.INVISIBLE);
	}
	
	public void stopAnimate(){
		loadingview.setVisibility(View.GONE);
		loadingview.stopAnimate();
		markerview.stop();
		setMapControlVisible(View.VISIBLE);
	}
	
	/**
	 * Applies the visibility to every attached zoom-controls and refresh plugin; if none are
	 * attached, nothing happens.
	 */
	protected void setMapControlVisible(int visible) {
		for (MapViewZoomControlsPlugin plugin : mActivity
				.getPlugins(MapViewZoomControlsPlugin.class)) {
			plugin.setVisble(visible);
		}
		for (RefreshLookSubordinatePlugin plugin : mActivity
				.getPlugins(RefreshLookSubordinatePlugin.class)) {
			plugin.setVisble(visible);
		}
	}

	@Override
	public void onMapCameraChange(CameraPosition cameraPosition) {
		markerview.onMapCameraChange(cameraPosition);
	}

	@Override
	public void onMapCameraChangeFinish(CameraPosition cameraPosition) {
		markerview.onMapCameraChangeFinish(cameraPosition);
	}

	@Override
	public void locatedSubordinate(LookSubordinatePlugin.SubordinateLocation subordinate) {
		// Only subordinates of WorkType.IN are placed on the marker layer; other types are
		// ignored.
		if(subordinate.type==LookSubordinatePlugin.WorkType.IN){
			markerview.add(subordinate);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the end-location button is handled, and each matching listener receives that same
		// button.
		if(v==endLocation){
			for(LookSubordinateViewListener svl : listenermanager.getSubjectListener(LookSubordinateViewListener.class)){
				svl.onStopButtonClick(endLocation);
			}
			return;
		}
	}

	@Override
	public void startLoadingProgressAnimate() {
		startAnimate();
	}

	@Override
	public void stopLoadingProgressAnimate() {
		stopAnimate();
	}

	@Override
	public void progressChange(int progress) {
		setProgress(progress);
	}
	
	
}
