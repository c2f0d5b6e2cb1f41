package com.garbenor.waiqing.ui.offline;

import android.content.DialogInterface;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

/**
 * What offline screens share.
 */
public class OfflineUtils {

	/**
	 * Says that the named offline data has not been downloaded and offers to open the offline data
	 * screen; with finish, the screen closes when the offer is declined.
	 */
	public static void showNoDownloadDialog(final BaseActivity activity, String name, final boolean finish) {
		activity.showYesNoDialog(activity.getString(R.string.offline_go_download), activity.getString(R.string.cancel),
				activity.getString(R.string.offline_no_download, name), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							SystemUtils.launchActivity(activity, OfflineActivity.class);
						} else if (finish) {
							activity.finish();
						}
					}
				});
	}
}
