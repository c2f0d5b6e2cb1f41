/*
 * Answers permission and power-setting questions for the running app, and opens the matching
 * system settings screens. The checks read state through the application object from XApplication.
 * The two launch methods need a caller Context to start the settings activity. The
 * battery-optimization check also writes what it finds to the "locate" file log.
 */
package com.garbenor.core.permission;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;

/**
 * @Description: 权限相关工具类
 */
public class PermissionUtils {

    /**
     * From API 29, background location is its own runtime permission. Older releases have no such
     * permission, so holding either fine or coarse location counts as background access there.
     */
    public static boolean hasBackgroundLocationPermission(){
        if (Build.VERSION.SDK_INT >= 29){
            int per = ContextCompat.checkSelfPermission(XApplication.getApplication(), "android.permission.ACCESS_BACKGROUND_LOCATION");
            return per == PackageManager.PERMISSION_GRANTED;
        }else {
            return hasFineLocationPermission() || hasCoarseLocationPermission();
        }
    }
    public static boolean hasCoarseLocationPermission(){
        int per = ContextCompat.checkSelfPermission(XApplication.getApplication(), "android.permission.ACCESS_COARSE_LOCATION");
        return per == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocationPermission(){
        int per = ContextCompat.checkSelfPermission(XApplication.getApplication(), "android.permission.ACCESS_FINE_LOCATION");
        return per == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * 判断是否ignore power optimizations
     */
    public static boolean isIgnoringBatteryOptimizations() {
        // Starts as false, so a missing PowerManager reports "not ignoring". Each of the three
        // outcomes is written to the "locate" log as a diagnostic.
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) XApplication.getApplication().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(XApplication.getApplication().getPackageName());
            if (!isIgnoring) {
                FileLogger.getInstance("locate").log("问题检测：未关闭电池优化");
            } else {
                FileLogger.getInstance("locate").log("问题检测：已关闭电池优化");
            }
        } else {
            FileLogger.getInstance("locate").log("问题检测：无法判断电池优化");
        }
        return isIgnoring;
    }

    /**
     * Opens the system prompt that asks the user to exempt this package from battery optimization;
     * the data URI takes the form package:<name> to pick the app.
     */
    public static void requestIgnoreBatteryOptimizations(Context context) {
        String packageName = context.getPackageName();
        StringBuilder sb = new StringBuilder();
        sb.append("package:").append(packageName);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse(sb.toString()));
        context.startActivity(intent);
    }


    /**
     * 跳转到应用信息界面
     */
    public static void lunchAppDetailSet(Context context) {
        // Opens the App Info screen of this package, where the user can change permissions by
        // hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));  // 该参数打开指定应用的 App Info 界面
        context.startActivity(intent);
    }

    /**
     * 是否开启了电池省电模式
     */
    public static boolean isBatteryPowerSaveMode() {
        // Reads the device-wide battery saver state, not anything specific to this app.
        PowerManager powerManager = (PowerManager) XApplication.getApplication().getSystemService(Context.POWER_SERVICE);
        return powerManager.isPowerSaveMode();
    }

    /**
     * 是否开启了休眠时保持Wi-Fi连接
     */
    public static boolean isKeepNetworkOnDuringSleep() {
        ContentResolver resolver = XApplication.getApplication().getContentResolver();
        // True only for the NEVER policy, where Wi-Fi stays connected while the screen is off. An
        // unset value falls back to the platform default, which, like the plugged-in-only policy,
        // gives false.
        int setting = Settings.Global.getInt(resolver, Settings.Global.WIFI_SLEEP_POLICY,
                Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
        if (setting == Settings.Global.WIFI_SLEEP_POLICY_NEVER) {
            return true;
        } else {
            return false;
        }
    }
}
