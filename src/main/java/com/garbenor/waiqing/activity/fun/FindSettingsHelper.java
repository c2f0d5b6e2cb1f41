package com.garbenor.waiqing.activity.fun;

import android.app.Activity;
import android.text.TextUtils;

import com.garbenor.waiqing.utils.WUtils;

/**
 * The id under which a find screen's settings (its items' order and visibility) are kept: the
 * function's id, and the template's where the screen has one.
 */
public class FindSettingsHelper {

	public static String getFindId(Activity activity){
		String funId = WUtils.getFunId(activity);
		String templateId = activity.getIntent().getStringExtra("templateId");
		return TextUtils.isEmpty(templateId) ? "find_" + funId : "find_" + funId + "_" + templateId;
	}
}
