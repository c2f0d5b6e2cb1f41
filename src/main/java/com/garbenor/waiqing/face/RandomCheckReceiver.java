/*
 * Receives the fired alarm broadcast, logs its taskId extra and passes that id to
 * RandomCheckManager.onAlarmFired; a broadcast that carries no taskId is logged and then ignored.
 */
package com.garbenor.waiqing.face;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenor.core.FileLogger;

/**
 * 闹钟触发后的广播接收器
 */
public class RandomCheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String taskId = intent.getStringExtra("taskId");
        FileLogger.getInstance("RandomCheck").log("RandomCheckReceiver onReceive: taskId=%s", taskId);
        if (taskId == null) {
            return;
        }
        RandomCheckManager.getInstance().onAlarmFired(taskId);
    }
}
