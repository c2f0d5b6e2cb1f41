/*
 * Starts a service in the foreground in a way that depends on the platform version. On Android 12
 * and later, unless the call comes from the worker, the start is deferred to a one-time work
 * request; otherwise it uses startForegroundService from API 26 and startService below that.
 */
package com.garbenor.compat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

public class ServiceCompat {

    public static void startForegroundService(Context context, Intent intent){
        startForegroundService(context,intent,false);
    }

    public static void startForegroundService(Context context, Intent intent, boolean fromWorker){
        try{
            String key = String.format("%d_%s", intent.hashCode(), intent.toString());
            // On Android 12+ the start is handed to a worker, which calls back here with fromWorker = true
            if (Build.VERSION.SDK_INT >= 31&&!fromWorker) {
                // Only a string key travels in the work data, since Data holds simple values and
                // not an Intent; the intent itself waits in the worker's static cache.
                Data.Builder builder = new Data.Builder()
                        .put("key", StartForegroundServiceWorker.put(intent));
                Data inputData = builder.build();
                OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(StartForegroundServiceWorker.class)
                        .setInputData(inputData).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .build();
                WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
            } else {
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
            try{
                context.startService(intent);
            }catch (Throwable e2){
                e2.printStackTrace();
            }
        }
    }
}
