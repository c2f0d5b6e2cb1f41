package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import android.app.Activity;

import com.garbenor.waiqing.activity.LookPhotosActivity2;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Opens the photos of a record's detail, starting at the one tapped (swiped, zoomed and saved on
 * LookPhotosActivity2).
 */
public class PhotoLookLaunchUtils {

	public static void launchDetailLookPhotosActivity(Activity activity, String pic, Collection<String> pics){
		LookPhotosActivity2.launch(activity, pic, new ArrayList<String>(pics));
	}
}
