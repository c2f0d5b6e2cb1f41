/*
 * Supplies setting items for a newer release in app, location and battery groups. The app,
 * location and battery-optimization items open launchSystemSettings or launchSystemAppSet. The
 * power-save and sleep items share openOppoBatterySettings, which probes two vendor power
 * activities with resolveActivity and then falls back to the platform battery saver screen and
 * then general settings. Of the five items, location, battery optimization and power save are type
 * 1 with a checker; the app and sleep items are type 0 without one.
 */
package com.garbenor.waiqing.tools.itemprovider;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.garbenor.core.permission.PermissionUtils;
import com.garbenor.waiqing.tools.SetAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

public class Oppo15Provider implements SetItemProvider {

    @Override
    public List<SetAdapter.SetItem> appSetItems() {
        // Builds a fresh one-item list on each call; unlike Oppo12_14Provider, this app group is
        // never null.
        List<SetAdapter.SetItem> list = new ArrayList<>();
        SetAdapter.SetItem item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_app_d);
        item.code = "oppoSelfStartup";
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
        item.name = WUtils.getString(R.string.tools_set_location_e);
        item.code = "Location";
        item.type = 1;
        item.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                // Fails unless background and fine location are both granted; for example, fine
                // granted with background denied returns false.
                return PermissionUtils.hasBackgroundLocationPermission() && PermissionUtils.hasFineLocationPermission();
            }
        };
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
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
        item.name = WUtils.getString(R.string.tools_set_battery_w);
        item.code = "BatteryOptimization";
        item.type = 1;
        // Opens the app settings screen directly, where HuaWeiProvider instead requests the
        // exemption.
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemAppSet(context);
            }
        };
        item.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                // Passes only once this app is exempt from battery optimizations.
                return PermissionUtils.isIgnoringBatteryOptimizations();
            }
        };
        list.add(item);
        
        item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_battery_x);
        item.code = "BatteryPowerSaveMode";
        item.type = 1;
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                // The power-save and sleep items both open the screen that openOppoBatterySettings
                // finds.
                openOppoBatterySettings(context);
            }
        };
        item.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                // 启省电=异常，所以检测时逻辑取反
                return !PermissionUtils.isBatteryPowerSaveMode();
            }
        };
        list.add(item);

        item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_battery_v);
        item.code = "oppoSleepStandby";
        item.type = 0;
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                openOppoBatterySettings(context);
            }
        };
        list.add(item);

        return list;
    }

    /**
     * Starts the first candidate that resolves. An exception anywhere in the try, including inside
     * the fallback, is printed, and then the fallback is tried again without a handler.
     */
    public void openOppoBatterySettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");
            if(intent.resolveActivity(context.getPackageManager())!=null){
                context.startActivity(intent);
                return;
            }
            // Reuses the intent; setClassName sets a new package and class pair, so only the
            // activity changes for the second try.
            intent.setClassName("com.coloros.oppoguardelf", "com.coloros.powermanager.PowerConsumptionActivity");
            if(intent.resolveActivity(context.getPackageManager())!=null){
                context.startActivity(intent);
                return;
            }
            // Reached only when neither vendor activity resolves on the device.
            openDefaultBatterySettings(context);
        } catch (Exception e) {
            e.printStackTrace();
            openDefaultBatterySettings(context);
        }
    }

    /**
     * Prefers the battery saver screen when some activity handles it; otherwise it opens the
     * top-level settings screen.
     */
    private void openDefaultBatterySettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            intent = new Intent(Settings.ACTION_SETTINGS);
            // This last start is not probed, so if it fails the exception goes to the caller.
            context.startActivity(intent);
        }
    }

    @Override
    public String getSystemCode() {
        return "oppo_os_15";
    }
}
