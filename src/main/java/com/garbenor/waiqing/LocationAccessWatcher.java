/*
 * Diagnostic aid that, on Android 11 (API 30) and later, registers an app-ops noted callback. The
 * callback logs each operation noted for this app, and for synchronous notes also logs a stack
 * trace of the thread it runs on. On earlier versions install returns without doing anything.
 */
package com.garbenor.waiqing;

import android.app.AppOpsManager;
import android.app.AsyncNotedAppOp;
import android.app.SyncNotedAppOp;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.Executors;

public class LocationAccessWatcher {
    private static final String TAG = "LocationAccess";

    public static void install(Context context) {
        // setOnOpNotedCallback exists only from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps != null) {
            // A new single-thread executor is created on each install call.
            appOps.setOnOpNotedCallback(Executors.newSingleThreadExecutor(), 
                new AppOpsManager.OnOpNotedCallback() {
                    @Override
                    public void onNoted(SyncNotedAppOp syncNotedAppOp) {
                        Log.d(TAG, "Op noted: " + syncNotedAppOp.getOp() + 
                              ", Attribution: " + syncNotedAppOp.getAttributionTag());
                        
                        // 获取调用栈
                        RuntimeException e = new RuntimeException("Stack trace for location access");
                        // The exception is never thrown. It exists only so Log.e prints the
                        // current thread's call stack.
                        e.fillInStackTrace();
                        Log.e(TAG, "Call stack:", e);
                    }

                    @Override
                    public void onSelfNoted(SyncNotedAppOp syncNotedAppOp) {
                        Log.d(TAG, "onSelfNoted: " + syncNotedAppOp.getOp());
                    }

                    @Override
                    public void onAsyncNoted(AsyncNotedAppOp asyncNotedAppOp) {
                        Log.d(TAG, "Async op noted: " + asyncNotedAppOp.getOp() + 
                              ", Attribution: " + asyncNotedAppOp.getAttributionTag() +
                              ", message: " + asyncNotedAppOp.getMessage());
                    }
                });
        }
    }
}
