/*
 * Supplies the battery group of setting items and inherits the app group, the location group and
 * the system code from HuaWeiProvider. Each item pairs a checker, which returns true when the
 * setting is already in the wanted state, with a launcher that opens a screen where it can be
 * changed. It differs from the parent only in how power-save mode is detected: it reads a raw
 * system setting rather than calling PermissionUtils.isBatteryPowerSaveMode.
 */
package com.garbenor.waiqing.tools.itemprovider;

import android.content.Context;
import android.provider.Settings;

import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.permission.PermissionUtils;
import com.garbenor.waiqing.tools.SetAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

public class HonorProvider extends HuaWeiProvider{

    @Override
    public List<SetAdapter.SetItem> batterySetItems() {
        // A new list and new items are built on every call, so nothing is cached between calls.
        List<SetAdapter.SetItem> list = new ArrayList<>();

        SetAdapter.SetItem item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_battery_a);
        item.type = 1;
        item.code = "BatteryOptimization";
        item.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                return PermissionUtils.isIgnoringBatteryOptimizations();
            }
        };
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                // The exemption is read again at launch time; when it is already granted, only a
                // confirmation toast is shown and no second request is made.
                if(PermissionUtils.isIgnoringBatteryOptimizations()) {
                    ToastManager.getInstance().show(R.string.tools_set_battery_a_ok);
                }else {
                    PermissionUtils.requestIgnoreBatteryOptimizations(context);
                }
            }
        };
        list.add(item);

        item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_battery_b);
        item.code = "BatteryPowerSaveMode";
        item.type = 1;
        item.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                // Negated, so the item passes only while isPowerSaveMode is false; an enabled
                // power-save mode marks it as not set.
                return !isPowerSaveMode();
            }
        };
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemSettings(context);
            }
        };
        list.add(item);

        item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_battery_c);
        item.code = "WifiSleepPolicy";
        item.type = 1;
        item.checker  = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                return PermissionUtils.isKeepNetworkOnDuringSleep();
            }
        };
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemSettings(context);
            }
        };
        list.add(item);

        return list;
    }

    /**
     * Reports true only when the system setting SmartModeStatus equals 4; for example, 4 gives
     * true and 1 gives false.
     */
    public static boolean isPowerSaveMode() {
        boolean ret= false;
        // getInt throws SettingNotFoundException when the setting is absent or not an integer, and
        // that exception is swallowed. The result then stays false, so the power-save item above
        // counts as passing.
        try {
            ret = Settings.System.getInt(XApplication.getApplication().getContentResolver(), "SmartModeStatus") == 4;
        } catch (Settings.SettingNotFoundException e) {
        }
        return ret;
    }
}
