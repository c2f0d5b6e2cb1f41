package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import android.app.Activity;
import android.os.Bundle;

import com.garbenor.common.LookPhotosActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens pictures of a detail to look at, as a detail's photo list does
 * (DetailListPhotoItemClickListener): the screen's function's photo screen, else LookPhotosActivity.
 */
public class PhotoLookLaunchUtils {
	
	/**
	 * pic: the picture shown first; pics: all of them.
	 */
	public static void launchDetailLookPhotosActivity(Activity activity,String pic,List<String> pics){
		FunctionConfiguration fc = FunctionManager.getFunctionConfiguration(WUtils.getFunId(activity));
		Class<?> clazz = fc == null ? null : fc.getListPhotoItemLaunchClass();
		if(clazz == null){
			clazz = LookPhotosActivity.class;
		}
		Bundle bundle = new Bundle();
		bundle.putString("pic", pic);
		bundle.putSerializable("pics", new ArrayList<String>(pics));
		SystemUtils.launchActivity(activity, clazz, bundle);
	}
}
