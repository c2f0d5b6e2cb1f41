package eu.inmite.android.gridwichterle.core;

import android.content.Context;

public class Utils {

	/**
	 * The dp value in pixels of the context's screen, rounded.
	 */
	public static int getPxFromDpi(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
