/*
 * Supplies the checklist for Xiaomi builds detected through the MIUI version property: app startup
 * and battery optimization, background location, and battery power save mode. The optimization,
 * location and power-save items carry checkers, so getSetStatus reports those three. The startup
 * item only opens the app details page through PermissionUtils.
 */
package com.garbenor.waiqing.tools.itemprovider;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.garbenor.core.XApplication;
import com.garbenor.core.permission.PermissionUtils;
import com.garbenor.waiqing.tools.SetAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

public class XiaoMiForMiui implements SetItemProvider {

    @Override
    public List<SetAdapter.SetItem> appSetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();
        // Self-startup has no checker, so only the optimization item from this list appears in
        // getSetStatus.
        SetAdapter.SetItem setItem3 = new SetAdapter.SetItem();
        setItem3.name = WUtils.getString(R.string.tools_set_app_b);
        setItem3.code = "xiaomiSelfStartup";
        setItem3.type = 0;
        setItem3.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                PermissionUtils.lunchAppDetailSet(context);
            }
        };
        list.add(setItem3);

        SetAdapter.SetItem setItem3_2 = new SetAdapter.SetItem();
        setItem3_2.name = WUtils.getString(R.string.tools_set_app_c);
        setItem3_2.code = "BatteryOptimization";
        setItem3_2.type = 1;
        setItem3_2.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                requestIgnoreBatteryOptimizations(context);
            }
        };
        setItem3_2.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                return PermissionUtils.isIgnoringBatteryOptimizations();
            }
        };
        list.add(setItem3_2);

        return list;
    }

    @Override
    public List<SetAdapter.SetItem> locationSetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();
        SetAdapter.SetItem setItem2 = new SetAdapter.SetItem();
        setItem2.name = WUtils.getString(R.string.tools_set_location_b);
        setItem2.code = "Location";
        setItem2.type = 1;
        // The checker is assigned before the launcher here; the order does not matter because both
        // are plain fields on the item.
        setItem2.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                return PermissionUtils.hasBackgroundLocationPermission();
            }
        };
        setItem2.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemAppSet(context);
            }
        };
        list.add(setItem2);
        return list;
    }

    @Override
    public List<SetAdapter.SetItem> batterySetItems() {

        List<SetAdapter.SetItem> list = new ArrayList<>();
        SetAdapter.SetItem setItem4 = new SetAdapter.SetItem();
        setItem4.name = WUtils.getString(R.string.tools_set_battery_d);
        setItem4.code = "BatteryPowerSaveMode";
        setItem4.type = 1;
        setItem4.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemSettings(context);
            }
        };
        setItem4.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                // Starts at 1, so a missing setting counts as power save on. The value is read
                // from Settings.System: 1 gives false, and any other value, for example 0, gives
                // true.
                int value = 1;
                try {
                    value = Settings.System.getInt(XApplication.getApplication().getContentResolver(), "POWER_SAVE_MODE_OPEN");
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                return value == 1 ? false : true;
            }
        };
        list.add(setItem4);
        return list;
    }

    /**
     * Starts the MIUI power app-list action without a resolve check. If that throws, for instance
     * because no activity handles the action, it falls back to the standard battery optimization
     * list. The fallback is outside the try, so its own failure reaches the caller.
     */
    public static void requestIgnoreBatteryOptimizations(Context context) {
        try {
            Intent intent = new Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST");
            context.startActivity(intent);
        } catch (Exception e) {
            context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    @Override
    public String getSystemCode() {
        return "xiaomi_miui";
    }
}
