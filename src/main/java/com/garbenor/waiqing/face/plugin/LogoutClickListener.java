/*
 * Dialog button handler that pushes the URLUtils.Logout event, then opens the login activity from
 * the plugin's base activity.
 */
package com.garbenor.waiqing.face.plugin;

import android.content.DialogInterface;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;

class LogoutClickListener implements DialogInterface.OnClickListener {

    final MainActivityPlugin plugin;

    LogoutClickListener(MainActivityPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AndroidEventManager.getInstance().pushEvent(URLUtils.Logout);
        // The launch is posted to the UI thread via runOnUIThread.
        WQApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SystemUtils.launchActivity(plugin.baseActivity, WQApplication.getLoginClass());
            }
        });
    }
}
