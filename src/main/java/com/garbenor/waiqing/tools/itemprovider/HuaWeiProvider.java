/*
 * Supplies this device family's setting items in app, location and battery groups, plus a fixed
 * system code. Each group method builds a fresh list of SetAdapter.SetItem objects. Every item
 * gets a launcher that opens a screen through SetItemProvider's static helpers, and each type 1
 * item also gets a checker that tests the current state. HonorProvider extends this class and
 * replaces only the battery group.
 */
package com.garbenor.waiqing.tools.itemprovider;

import android.content.Context;

import com.garbenor.core.ToastManager;
import com.garbenor.core.permission.PermissionUtils;
import com.garbenor.waiqing.tools.SetAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

public class HuaWeiProvider implements SetItemProvider{

    @Override
    public List<SetAdapter.SetItem> appSetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();
        // This app item is the only type 0 item in the file and the only one without a checker;
        // every type 1 item here sets one.
        SetAdapter.SetItem item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_app);
        item.code = "huaweiAutoManagement";
        item.type = 0;
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemSettings(context);
            }
        };
        list.add(item);
        return list;
    }

    @Override
    public List<SetAdapter.SetItem> locationSetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();
        SetAdapter.SetItem item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_location);
        item.code = "Location";
        item.type = 1;
        item.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                // Both permissions are required; with fine location granted but background
                // location denied, the check returns false.
                return PermissionUtils.hasBackgroundLocationPermission() && PermissionUtils.hasFineLocationPermission();
            }
        };
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                // The location item goes through launchSystemAppSet, while the app and battery
                // items use launchSystemSettings.
                SetItemProvider.launchSystemAppSet(context);
            }
        };
        list.add(item);
        return list;
    }

    @Override
    public List<SetAdapter.SetItem> batterySetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();

        SetAdapter.SetItem item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_battery_a);
        item.code = "BatteryOptimization";
        item.type = 1;
        item.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                return PermissionUtils.isIgnoringBatteryOptimizations();
            }
        };
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                // The launcher checks the exemption again: if it is already granted, only a toast
                // is shown; otherwise the system request is made.
                if(PermissionUtils.isIgnoringBatteryOptimizations()) {
                    ToastManager.getInstance().show(R.string.tools_set_battery_a_ok);
                }else {
                    PermissionUtils.requestIgnoreBatteryOptimizations(context);
                }
            }
        };
        list.add(item);

        // The item variable is pointed at a new object after each add, so entries already in the
        // list keep their own fields.
        item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_battery_b);
        item.code = "BatteryPowerSaveMode";
        item.type = 1;
        item.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                // Negated so that the item passes only while power-save mode is off.
                return !PermissionUtils.isBatteryPowerSaveMode();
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
                // Passes when PermissionUtils reports the network kept on during sleep.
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
     * HonorProvider inherits this method, so both providers return the same code.
     */
    @Override
    public String getSystemCode() {
        return "huawei";
    }
}
