/*
 * Builds a map screen for offline subordinates. It registers a refresh plugin fed by the parent,
 * zoom controls, fence display, a clustering plugin, and text and list marker detail plugins with
 * a red tip background. The parent is cast without a check to the offline refresh listener. It is
 * also used as subject listener and margin listener when it implements those interfaces. Loading
 * start and stop notifications go to the fence and cluster plugins, and marker taps first close
 * any open detail panel.
 */
package com.garbenor.waiqing.ui.locus.subordinatedistribute;

import android.os.Bundle;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.ui.locus.realtimereview.InWorkActivity;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewMarkerDetailPlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewMarkerDetailPluginWithListView;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewWithMarkerClusterPlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewWithMarkerFencePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewZoomControlsPlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.SubjectListenerManager;
import com.garbenor.waiqing_core.R;

import java.util.List;

public class OffLineActivity extends BaseMapActivity implements LookSubordinatePlugin.LookSubordinateViewAnimateListener{
	//离线活动
	public interface OffLineActivityGetDataListener{
		public List<LookSubordinatePlugin.SubordinateLocation> offLineActivityGetDataFromParent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The default zoom of 15 is assigned before super.onCreate, so it is already set while the
		// base class creates the activity.
		mDefaultZoom = 15f;
		super.onCreate(savedInstanceState);
		
		// getParent() must implement OffLineRefreshListener for this cast to succeed.
		registerPlugin(new OffLineRefreshLookSubordinatePlugin().setListener((OffLineRefreshLookSubordinatePlugin.OffLineRefreshListener)getParent()));
		registerPlugin(new MapViewZoomControlsPlugin());
		registerPlugin(new OffLineMapViewMarkerDetailPluginWithTextView().setBackground(R.drawable.track_map_tips_red));
		
		registerPlugin(new MapViewWithMarkerFencePlugin().setwhetherShowCurrentFence(true));
		
		OffLineMapViewWithMarkerClusterPlugin markerplugin = new OffLineMapViewWithMarkerClusterPlugin();
		registerPlugin(markerplugin);
		if(getParent() instanceof SubjectListenerManager.BaseSubjectListener){
			markerplugin.addSubjectListener((SubjectListenerManager.BaseSubjectListener)getParent());
		}
		// The list detail plugin is given the offline cluster plugin registered just above and
		// uses the same red tip background as the text variant.
		registerPlugin(new MapViewMarkerDetailPluginWithListView(markerplugin).setBackground(R.drawable.track_map_tips_red));

		if(getParent() instanceof MapViewWithMarkerClusterPlugin.MapViewMarkerDetailViewMarginListener){
			for(MapViewMarkerDetailPlugin markerdetail:getPlugins(MapViewMarkerDetailPlugin.class)){
				markerdetail.setMarginListener((MapViewWithMarkerClusterPlugin.MapViewMarkerDetailViewMarginListener)getParent());
			}
		}
	}
	
	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		// Runs after the base setup, leaving only panning and zooming on mMap.
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.getUiSettings().setTiltGesturesEnabled(false);
	}
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		for (InWorkActivity.onCameraChangeFinish p:getPlugins(InWorkActivity.onCameraChangeFinish.class)) {
			p.onMapCameraChangeFinish(cameraPosition);
		}
		
	}
	@Override
	public void startLoadingProgressAnimate() {
		// Fence plugins are notified before cluster plugins, both when loading starts and when it
		// stops.
		for(MapViewWithMarkerFencePlugin item:getPlugins(MapViewWithMarkerFencePlugin.class)){
			item.startLoadingProgressAnimate();
		}
		for(MapViewWithMarkerClusterPlugin item:getPlugins(MapViewWithMarkerClusterPlugin.class)){
			item.startLoadingProgressAnimate();
		}
	}
	
	@Override
	public void stopLoadingProgressAnimate() {
		for(MapViewWithMarkerFencePlugin item:getPlugins(MapViewWithMarkerFencePlugin.class)){
			item.stopLoadingProgressAnimate();
		}
		for(MapViewWithMarkerClusterPlugin item:getPlugins(MapViewWithMarkerClusterPlugin.class)){
			item.stopLoadingProgressAnimate();
		}
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// A tap while any detail panel is visible only hides the visible panels and returns true.
		// Only when none is visible does the base class handle the marker.
		boolean handled = false;
		for(MapViewMarkerDetailPlugin markerdetail:getPlugins(MapViewMarkerDetailPlugin.class)){
			if(markerdetail.MarkerDetailVisible()){
				markerdetail.hideMarkerDetailPlugin();
				handled = true;
			}
		}
		if(!handled){
			handled = super.onMarkerClick(marker);
		}
		return handled;
	}
}
