/*
 * Runnable that calls WQApplication.logout() when run.
 */
package com.garbenor.waiqing.face.plugin;

import com.garbenor.waiqing.WQApplication;

class LogoutTask implements Runnable {

    final MainActivityPlugin plugin;

    LogoutTask(MainActivityPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        WQApplication.logout();
    }
}
