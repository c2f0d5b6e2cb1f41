/*
 * Builds a map screen showing how subordinates are distributed: it registers zoom, marker detail,
 * fence, clustering and loading plugins and wires them together as subject listeners.
 * LookSubordinatePlugin, set to the DISTRIBUTE look type, notifies the cluster plugin, both detail
 * plugins, the progress plugin and the parent activity when the parent implements the listener
 * type. The progress plugin in turn notifies LookSubordinatePlugin. Camera-finish and marker-tap
 * events from the map are forwarded to plugins, and rotation, tilt and the compass are turned off.
 */
package com.garbenor.waiqing.ui.locus.subordinatedistribute;

import android.os.Bundle;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.ui.locus.realtimereview.InWorkActivity;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinateProgressActivityPlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewMarkerDetailPlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewMarkerDetailPluginWithListView;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewMarkerDetailPluginWithTextView;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewWithMarkerClusterPlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewWithMarkerFencePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewZoomControlsPlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.RefreshLookSubordinatePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.SubjectListenerManager;

public class InLineActivity extends BaseMapActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		registerPlugin(new RefreshLookSubordinatePlugin());
		registerPlugin(new MapViewZoomControlsPlugin());
		registerPlugin(new MapViewMarkerDetailPluginWithTextView());
		registerPlugin(new MapViewWithMarkerFencePlugin().setwhetherShowCurrentFence(true));
		
		// The progress plugin is kept in a local because it is wired into the listener chain
		// below. It starts from 0 and begins animating right after registration.
		LookSubordinateProgressActivityPlugin looksubordinateprogressplugin = new LookSubordinateProgressActivityPlugin(LookSubordinatePlugin.LookType.DISTRIBUTE);
		registerPlugin(looksubordinateprogressplugin);
		looksubordinateprogressplugin.setProgress(0);
		looksubordinateprogressplugin.startAnimate();
		
		LookSubordinatePlugin looksubordinateplugin = new LookSubordinatePlugin()
			.setLookType(LookSubordinatePlugin.LookType.DISTRIBUTE);
		registerPlugin(looksubordinateplugin);
		
		MapViewWithMarkerClusterPlugin markerplugin = new MapViewWithMarkerClusterPlugin();
		registerPlugin(markerplugin);
		// The parent is added as a listener only when it implements the interface, so this
		// activity also works under a parent that does not.
		if(getParent() instanceof SubjectListenerManager.BaseSubjectListener){
			markerplugin.addSubjectListener((SubjectListenerManager.BaseSubjectListener)getParent());
		}
		// The list-style detail plugin is given the cluster plugin registered just above.
		registerPlugin(new MapViewMarkerDetailPluginWithListView(markerplugin));
		
		// These lookups run after all registrations so they can find the plugins registered above.
		looksubordinateplugin.addSubjectListener(getPlugins(MapViewWithMarkerClusterPlugin.class));
		looksubordinateplugin.addSubjectListener(getPlugins(MapViewMarkerDetailPluginWithListView.class));
		looksubordinateplugin.addSubjectListener(getPlugins(MapViewMarkerDetailPluginWithTextView.class));
		looksubordinateplugin.addSubjectListener(looksubordinateprogressplugin);
		
		if(getParent() instanceof SubjectListenerManager.BaseSubjectListener){
			looksubordinateplugin.addSubjectListener((SubjectListenerManager.BaseSubjectListener)getParent());
		}
		
		// Wires the reverse direction, so the progress plugin reports to the LookSubordinatePlugin
		// instances registered on this activity.
		looksubordinateprogressplugin.addSubjectListener(getPlugins(LookSubordinatePlugin.class));
		
		// Every registered MapViewMarkerDetailPlugin takes its margins from the parent, but only
		// when the parent implements the margin listener interface.
		if(getParent() instanceof MapViewWithMarkerClusterPlugin.MapViewMarkerDetailViewMarginListener){
			for(MapViewMarkerDetailPlugin markerdetail:getPlugins(MapViewMarkerDetailPlugin.class)){
				markerdetail.setMarginListener((MapViewWithMarkerClusterPlugin.MapViewMarkerDetailViewMarginListener)getParent());
			}
		}
		
		// The runners for the two locate requests come from InWorkActivity and are registered on
		// the shared AndroidEventManager instance under these event codes.
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_SendLocateRequst, new InWorkActivity.getSubordinate());
	    AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_GetLocateResult, new InWorkActivity.getLocationStatus());
		
	}
	
	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		// Runs after the base setup, leaving only panning and zooming available on mMap.
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.getUiSettings().setTiltGesturesEnabled(false);
	}
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// Forwards the final camera position to each plugin that implements
		// InWorkActivity.onCameraChangeFinish.
		for (InWorkActivity.onCameraChangeFinish p:getPlugins(InWorkActivity.onCameraChangeFinish.class)) {
			p.onMapCameraChangeFinish(cameraPosition);
		}
		
	}
	@Override
	public boolean onMarkerClick(Marker marker) {
        // A tap while any detail panel is visible only hides the visible panels and consumes the
        // tap. For example, with one panel open it is hidden and true is returned without super
        // seeing the marker. Only when no panel is visible does the base class handle the click.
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
