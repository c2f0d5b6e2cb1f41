package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.os.Bundle;

import com.garbenor.utils.SystemUtils;
import com.garbenor.web.map.SimpleLocationActivity;

/**
 * A client's location on the map: one marker with the given name, its address in the popup.
 */
public class SimpleClientLocationActivity extends SimpleLocationActivity {
	
	public static void launch(Activity activity,double lng,double lat,String name,String location){
		Bundle bundle = new Bundle();
		bundle.putSerializable("detail", new SimpleLocationActivity.SimpleLocationShow()
				.setTitleName(name).setMarkerName(name).setPopupName(location)
				.setLat(lat).setLng(lng).setLocation(location));
		SystemUtils.launchActivity(activity, SimpleClientLocationActivity.class, bundle);
	}
}
