/*
 * Passes an Intent to a WorkManager worker by parking it in a static map under a string key, since
 * the worker's input Data carries only simple values such as that key. put stores the intent and
 * returns the key. The constructor removes the entry under the same lock, and doWork starts the
 * foreground service with it.
 */
package com.garbenor.compat;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garbenor.core.FileLogger;

import java.util.HashMap;
import java.util.Map;

public class StartForegroundServiceWorker extends Worker {
    static private HashMap<String, Intent> cache = new HashMap<>();
    Context context;
    private Intent intent;

    public StartForegroundServiceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        Data data = workerParams.getInputData();
        Map<String, Object> map = data.getKeyValueMap();
        // A key with no entry leaves intent null; doWork then does nothing but still reports
        // success.
        String key = (String) map.get("key");
        synchronized (cache) {
            intent = cache.remove(key);
        }
        this.context = context;
        FileLogger.getInstance("info").log("create StartForeground key:" + key+" cache："+cache.size());
    }

    @NonNull
    @Override
    public Result doWork() {
        if (intent != null) {
            ServiceCompat.startForegroundService(context, intent,true);
            FileLogger.getInstance("info").log("dowork StartForeground intent:" + intent);
        }
        return Result.success();
    }

    public static String put(Intent intent) {
        // The key is the intent's hashCode plus its toString, so two intents that give the same
        // pair overwrite one another.
        String key = String.format("%d_%s", intent.hashCode(), intent.toString());
        synchronized (cache) {
            cache.put(key, intent);
        }
        FileLogger.getInstance("info").log("put StartForeground key:" + key);
        return key;
    }
}
