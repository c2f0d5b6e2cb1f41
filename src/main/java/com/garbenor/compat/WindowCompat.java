package com.garbenor.compat;

import android.app.Activity;
import android.view.View;

/**
 * Window settings that screens share.
 */
public class WindowCompat {

	/**
	 * Shows the status and navigation bars over the screen's window (clears any hiding flags a
	 * screen it was started from or its sliding menu may have left on the decor view).
	 */
	public static void setSystemUiVisibility(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}
}
