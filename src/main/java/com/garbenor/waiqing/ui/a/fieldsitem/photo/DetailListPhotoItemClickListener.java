/*
 * Opens a photo viewer when a picture in a detail list is tapped. It passes the tapped picture and
 * the whole picture list stored as the list view's tag.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.garbenor.common.LookPhotosActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;

public class DetailListPhotoItemClickListener implements AdapterView.OnItemClickListener{

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		// Only String items are handled, and nothing happens when the tag holds no list.
		if(obj != null && obj instanceof String){
			String pic = (String)obj;
			@SuppressWarnings("unchecked")
			ArrayList<String> pics = (ArrayList<String>)parent.getTag();
			if(pics != null){
				// The list's context is cast to Activity, so the list must be hosted directly by
				// an activity.
				Activity activity = (Activity)parent.getContext();
				String actionFun = WUtils.getFunId(activity);
				Class<?> clazz = FunctionManager.getFunctionConfiguration(actionFun)
						.getListPhotoItemLaunchClass();
				// A function's configuration can name its own viewer class; when it names none,
				// LookPhotosActivity is used.
				if(clazz == null){
					clazz = LookPhotosActivity.class;
				}
				Bundle bundle = new Bundle();
				bundle.putString("pic", pic);
				bundle.putSerializable("pics", pics);
				SystemUtils.launchActivity(activity, clazz, bundle);
			}
		}
	}

}
