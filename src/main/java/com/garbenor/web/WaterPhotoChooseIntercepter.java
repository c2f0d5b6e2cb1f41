/*
 * Hook that can take over launching the watermarked-photo picker for a given chooser, activity and
 * maximum count.
 */
package com.garbenor.web;

import android.app.Activity;

import com.garbenor.common.choose.ChooseProvider;
import com.garbenor.core.module.AppBaseListener;

public interface WaterPhotoChooseIntercepter extends AppBaseListener{

	public boolean internalLaunchWaterPhoto(ChooseProvider chooseProvider,Activity activity,int maxcount);
}
