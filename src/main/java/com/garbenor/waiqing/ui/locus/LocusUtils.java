package com.garbenor.waiqing.ui.locus;

import android.app.Activity;

import com.garbenor.waiqing.utils.WUtils;

/**
 * Helpers of the track screens.
 */
public class LocusUtils {

	/**
	 * The menu to reach the colleague whose track is shown: chat with him, call or text his phone.
	 */
	public static void showContactMenu(Activity activity, String userId, String userName, String phone) {
		WUtils.showClickMessageDialog(activity, userId, userName, phone);
	}
}
