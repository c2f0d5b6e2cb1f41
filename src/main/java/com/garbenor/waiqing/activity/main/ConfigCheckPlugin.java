/*
 * Runs a chain of device-setup checks when the plugin is attached to an activity, but only when
 * the build's APP_PLATFORM field equals one specific value. The chain asks, in order, for
 * exemption from battery optimization, then foreground location permission, then background
 * location on Android Q and later, and finally shows a numbered guide for keeping the app running
 * in the background. Each step moves forward through a permission listener or through
 * onActivityResult, which re-checks the real state after a settings screen returns and either
 * repeats the current step or moves on. Declining any required step logs the user out on a
 * background thread and then opens the login screen on the UI thread.
 */
package com.garbenor.waiqing.activity.main;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.settings.TutorialTabActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hooks into a BaseActivity. mActivity, which comes from ActivityPlugin, is the host used for
 * dialogs, permission checks and starting settings screens.
 */
public class ConfigCheckPlugin extends ActivityPlugin<BaseActivity> {

    /**
     * These request codes tag each settings screen started for a result, so onActivityResult can
     * tell which step returned. The three values must stay distinct from each other.
     */
    private static final int REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 1101;
    private static final int REQUEST_LOCATION_SET = 1102;
    private static final int REQUEST_LOCATION_ALWAYS_SET = 1103;

    @Override
    protected void onAttachActivity(BaseActivity activity) {
        super.onAttachActivity(activity);

        // Stays null if the reflection below fails, which makes the platform check false and skips
        // the whole chain.
        String str_BuildConfig_APP_PLATFORM = null;
        try {
            // The class and field are resolved by reflection at run time, so a missing class or
            // field only prints a stack trace instead of stopping the attach.
            Class<?> cls = Class.forName("com.garbenor.waiqing.BuildConfig");
            Field field = cls.getDeclaredField("APP_PLATFORM");
            field.setAccessible(true);
            str_BuildConfig_APP_PLATFORM = (String)field.get(null);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        // Calling equals on the constant keeps a null value from throwing.
        if ("阳光守护".equals(str_BuildConfig_APP_PLATFORM)){
            // Below Android M nothing is checked at all, including location and the guide.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // Battery exemption comes first. Location checks only start once it is granted,
                // either here or later through onActivityResult.
                if (!isIgnoringBatteryOptimizations()){
                    batteryOptimizationsDialog();
                }else{
                    checkLocationWithDialog(true);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is never read; each branch re-reads the actual setting, because the user can
        // leave a settings screen in any way. A setting that is still missing shows a toast and
        // repeats the same step, and a granted one moves on to the next step.
        if (REQUEST_IGNORE_BATTERY_OPTIMIZATIONS == requestCode){
            if (!isIgnoringBatteryOptimizations()){
                ToastManager.getInstance().show(R.string.config_check_ignore_battery_unset);
                batteryOptimizationsDialog();
            }else{
                checkLocationWithDialog(true);
            }
        }else if (REQUEST_LOCATION_SET == requestCode){
            if (!PermissionManager.getInstance().checkLocation(mActivity)){
                ToastManager.getInstance().show(R.string.config_check_location_unset);
                checkLocationWithDialog(true);
            }else{
                checkAlwaysLocationWithDialog();
            }
        }else if(REQUEST_LOCATION_ALWAYS_SET == requestCode){
            // A missing background permission restarts from the foreground check with first_enter
            // true. If foreground access is already held, that call goes straight on to the
            // background dialog again.
            if (!PermissionManager.getInstance().checkPermissions(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
                ToastManager.getInstance().show(R.string.config_check_location_always_unset);
                checkLocationWithDialog(true);
            }else{
                guideShow();
            }
        }
    }

    /**
     * The positive button opens the system exemption request. Any other button ends the session.
     */
    private void batteryOptimizationsDialog(){
        mActivity.showYesNoDialog(mActivity.getString(R.string.setup),mActivity.getString(R.string.config_checkclose)
                ,mActivity.getString(R.string.config_check_ignore_battery,mActivity.getString(R.string.app_name))
                ,0,null,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE){
                    setBatteryOptimizations();
                }else{
                    // logout runs off the UI thread, and the login activity is launched only after
                    // logout returns, back on the UI thread.
                    WQApplication.runOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            WQApplication.logout();
                            WQApplication.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    SystemUtils.launchActivity(mActivity,WQApplication.getLoginClass());
                                }
                            });
                        }
                    });
                }
            }
        },false);
    }

    /**
     * first_enter chooses how a missing foreground location permission is asked for. True shows a
     * dialog that requests it at runtime. False, used after a runtime denial, shows a dialog that
     * sends the user to the app details settings. When the permission is already held, both cases
     * go on to the background check.
     */
    private void checkLocationWithDialog(boolean first_enter){

        if (!PermissionManager.getInstance().checkLocation(mActivity)){
            if (!first_enter){
                mActivity.showYesNoDialog(mActivity.getString(R.string.setup),mActivity.getString(R.string.config_checkclose)
                        ,mActivity.getString(R.string.config_check_location_system_set,mActivity.getString(R.string.app_name))
                        ,0,null,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE){
                            // The result returns under REQUEST_LOCATION_SET, where
                            // onActivityResult checks location again.
                            Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            localIntent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                            mActivity.startActivityForResult(localIntent,REQUEST_LOCATION_SET);
                        }else{
                            WQApplication.runOnBackground(new Runnable() {
                                @Override
                                public void run() {
                                    WQApplication.logout();
                                    WQApplication.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SystemUtils.launchActivity(mActivity,WQApplication.getLoginClass());
                                        }
                                    });
                                }
                            });
                        }
                    }
                },false);
                return;
            }
            mActivity.showYesNoDialog(mActivity.getString(R.string.setup),mActivity.getString(R.string.config_checkclose)
                    ,mActivity.getString(R.string.config_check_location,mActivity.getString(R.string.app_name))
                    ,0,null,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE){
                        // Recorded at the click so the denial callback can measure how quickly the
                        // denial arrived.
                        final long clickTime = System.currentTimeMillis();
                        PermissionManager.getInstance().checkAndRequestPermissions(mActivity
                                ,new PermissionManager.SimpleRequestPermissionsListener(){
                                    @Override
                                    protected void onRequestPermissionsResultNo(BaseActivity activity, String permission) {
                                        // An almost instant denial means no system prompt was shown; open app settings instead
                                        if (System.currentTimeMillis() - clickTime < 500) {
                                            // Example: a denial 120 ms after the click is under
                                            // 500, so this settings route is taken. A denial after
                                            // 3 s falls through to the toast and the
                                            // settings-style dialog.
                                            Intent localIntent = new Intent(
                                                    "android.settings.APPLICATION_DETAILS_SETTINGS");
                                            localIntent.setData(Uri.parse("package:"
                                                    + mActivity.getPackageName()));
                                            mActivity.startActivityForResult(localIntent, REQUEST_LOCATION_SET);
                                            return;
                                        }
                                        ToastManager.getInstance().show(R.string.config_check_location_unset);
                                        // false switches to the dialog that points to app settings
                                        // instead of asking again at runtime.
                                        checkLocationWithDialog(false);
                                    }
                                    @Override
                                    protected void onRequestPermissionsResultOk(BaseActivity activity, String permission) {
                                        checkAlwaysLocationWithDialog();
                                    }
                        },Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION);
                    }else{
                        WQApplication.runOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                WQApplication.logout();
                                WQApplication.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SystemUtils.launchActivity(mActivity,WQApplication.getLoginClass());
                                    }
                                });
                            }
                        });
                    }
                }
            },false);
            return;
        }

        checkAlwaysLocationWithDialog();
    }

    /**
     * Background location exists only from Android Q. Earlier versions, and devices that already
     * hold the permission, go straight to the guide.
     */
    private void checkAlwaysLocationWithDialog(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            guideShow();
            return;
        }
        if (PermissionManager.getInstance().checkPermissions(mActivity,Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
            guideShow();
            return;
        }

        mActivity.showYesNoDialog(mActivity.getString(R.string.setup)
                ,mActivity.getString(R.string.config_checkclose)
                ,mActivity.getString(R.string.config_check_location_background
                        , mActivity.getString(R.string.app_name))
                ,0,null,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE){
                    final long clickTime = System.currentTimeMillis();
                    // Only the background permission is requested here; the foreground one was
                    // obtained in the previous step.
                    PermissionManager.getInstance().requestPermissions(mActivity,new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                            ,new PermissionManager.SimpleRequestPermissionsListener(){
                                @Override
                                protected void onRequestPermissionsResultNo(BaseActivity activity, String permission) {
                                    // An almost instant denial means no system prompt was shown; open app settings instead
                                    if (System.currentTimeMillis() - clickTime < 500) {
                                        Intent localIntent = new Intent(
                                                "android.settings.APPLICATION_DETAILS_SETTINGS");
                                        localIntent.setData(Uri.parse("package:"
                                                + mActivity.getPackageName()));
                                        // Uses REQUEST_LOCATION_ALWAYS_SET so that
                                        // onActivityResult rechecks the background permission
                                        // rather than the foreground one.
                                        mActivity.startActivityForResult(localIntent, REQUEST_LOCATION_ALWAYS_SET);
                                        return;
                                    }
                                    // A slower denial shows the same background dialog again. The
                                    // user keeps being asked until they grant it, are sent to
                                    // settings by a quick denial, or decline and are logged out.
                                    checkAlwaysLocationWithDialog();
                                }
                                @Override
                                protected void onRequestPermissionsResultOk(BaseActivity activity, String permission) {
                                    guideShow();
                                }
                            });
                }else{
                    WQApplication.runOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            WQApplication.logout();
                            WQApplication.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    SystemUtils.launchActivity(mActivity,WQApplication.getLoginClass());
                                }
                            });
                        }
                    });
                }
            }
        },false);
    }

    /**
     * Starts as true, so below Android M, or when no PowerManager is returned, the battery step
     * counts as satisfied.
     */
    private boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                isIgnoring = powerManager.isIgnoringBatteryOptimizations(mActivity.getPackageName());
            }
        }
        return isIgnoring;
    }

    /**
     * Builds a package: URI for this app so the system request applies to it. The result comes
     * back under REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
     */
    private void setBatteryOptimizations(){
        StringBuilder sb = new StringBuilder();
        sb.append("package:").append(mActivity.getPackageName());
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse(sb.toString()));
        mActivity.startActivityForResult(intent, REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    /**
     * Last step of the chain: picks one instruction list for the detected ROM and shows it as
     * numbered lines in a dialog.
     */
    private void guideShow(){
        // Suppressed until the end of the day the user chose "don't remind today"
        if (SharedPreferenceDefine.getLongValue("ConfigCheckPlugin_guideShow",0) >= XApplication.getFixSystemTime()){
            // A stored value of 0, meaning the value was never set, is lower than any current
            // time, so the guide is shown.
            return;
        }
        // Rebuilt on every call. Each key maps to an ordered list of instruction lines.
        final Map<String,List<String>> guide = new HashMap<>();

        String oppo = "OPPO";
        List<String> list_oppo = new ArrayList<>();
        list_oppo.add("设置-应用管理-app-允许自动启动（开）-允许其他应用管理启动（开）");
        list_oppo.add("手机管家-权限隐私-自启动管理-app（开）-关联启动管理-app（开）");
        list_oppo.add("(全面屏加锁)手机屏幕底部慢慢往上滑，划出手机后台，点app图片右上角的3个点，点锁住");
        guide.put(oppo,list_oppo);

        String vivo = "VIVO";
        List<String> list_vivo = new ArrayList<>();
        list_vivo.add("设置-更多设置/应用与权限-权限-自启动-app（开）-关联启动-app（开）");
        list_vivo.add("(全面屏加锁)点击手机屏幕底部左下角按键，app图片下拉上锁/点app图片右上角的2个横线，点锁定");
        guide.put(vivo,list_vivo);

        String huawei = "HUAWEI";
        List<String> list_hauwei = new ArrayList<>();
        list_hauwei.add("设置-应用/应用和服务-应用启动管理-app-自动管理（关）-手动管理-允许自动启动（开）-允许其他应用关联启动（开）-运行后台活动（开）");
        list_hauwei.add("(全面屏加锁)手机屏幕底部慢慢往上滑，划出手机后台，app图片下拉上锁");
        guide.put(huawei,list_hauwei);

        String xiaomi = "XIAOMI";
        List<String> list_xiaomi = new ArrayList<>();
        list_xiaomi.add("设置-应用权限-授权管理-自动启动管理-小步外勤（开）");
        list_xiaomi.add("(全面屏加锁)手机屏幕底部慢慢往上滑，划出手机后台，小步外勤图片长按，点锁定");
        guide.put(xiaomi,list_xiaomi);

        // The default key is set before the ROM checks, so when none of them matches, guide.get
        // below still finds a list.
        String key = vivo;
        if (TutorialTabActivity.RomUtils.isHuawei()){
            key = huawei;
        }else if(TutorialTabActivity.RomUtils.isOppo()){
            key = oppo;
        }else if(TutorialTabActivity.RomUtils.isVivo()){
            key = vivo;
        }else if(TutorialTabActivity.RomUtils.isMIUI()){
            key = xiaomi;
        }

        StringBuilder sb = new StringBuilder();
        int index = 1;
        // Numbers the lines from 1 and joins them with newlines. For a two-entry list the text is
        // "1、first" on one line and "2、second" on the next.
        for (String text :guide.get(key)){
            if (sb.length() > 0){
                sb.append("\n");
            }
            sb.append(index + "、" + text);
            ++index;
        }

        // Every occurrence of app in the joined text is replaced with the localized app name
        // before the dialog is shown.
        mActivity.showYesNoDialog("去设置","今日不再提示",sb.toString().replaceAll("app", mActivity.getString(R.string.app_name)),0
                ,"后台运行检查配置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE){
                    // Opens the top-level system settings screen, where the user follows the
                    // listed steps.
                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    mActivity.startActivity(intent);
                }else{
                    // Any button other than the positive one stores the last second of today,
                    // multiplied by 1000. The check at the top of this method compares that stored
                    // value against getFixSystemTime to hide the guide until then.
                    SharedPreferenceDefine.setLongValue("ConfigCheckPlugin_guideShow", WUtils.getDayLastSecond(XApplication.getFixSystemTime()) * 1000l);
                }
            }
        });
    }
}
