/*
 * Holds a track service and an integer id from construction and calls showPopupWindow at once;
 * each other method body is empty, and closeEditListWindow always returns false.
 */
package com.garbenor.waiqing.track;

import com.garbenor.waiqing.track.activity.TrackRealtimeActivity;

public class TrackFloatUiHandler {
	
	private int id;
	private TrackService trackService;

	public TrackFloatUiHandler(TrackService trackService,int id,TrackRealtimeActivity activity){
		this.trackService = trackService;
		this.id = id;
		showPopupWindow();
	}
	
	private void showPopupWindow(){
	}
	
	public boolean closeEditListWindow(){
		return false;
	}
	
	public void release(){
		
	}
	
	public void closeStopingWindow(){
	}
	
	public void hidePopupWindow(){
		
	}
	
	public void pause(){
	}
	
	public void resume(){
	}
	
	public void stop(){
	}
}
