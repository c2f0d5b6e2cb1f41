/*
 * Base class for plugins on the realtime track screen: it inherits track-server callbacks, and its
 * lifecycle hooks do nothing until a subclass overrides them.
 */
package com.garbenor.waiqing.track.activity.plugin.trackrealtime;

import com.garbenor.waiqing.track.activity.TrackRealtimeActivity;
import com.garbenor.waiqing.track.listener.TrackServerListener;

public abstract class UiPlugin extends TrackServerListener{

	public void onAttachActivity(TrackRealtimeActivity activity){}
	
	public void onResume(){}
	
	public void onPause(){}
	
	public void onDestroy(){}
	
	public void onMapLoaded(){}
}
