/*
 * Reports whether the system allows this app's notifications.
 */
package com.garbenor.waiqing.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Whether the user lets the app show notifications.
 */
public class NoticePermissionUtil {

	public static boolean isNotifyEnabled(Context context){
		// Below API 24 (N) no check is made, and the result is true.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
			return true;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A missing NotificationManager also counts as enabled.
		return nm == null || nm.areNotificationsEnabled();
	}
}
