/*
 * Supplies setting items for an older release range, with location and battery groups only. The
 * battery group has two type 0 items that open launchSystemAppSet, a type 1 power-save item with a
 * checker, and a type 0 sleep item. The power-save and sleep items share openOppoBatterySettings.
 * That opener probes two vendor power activities with resolveActivity, then falls back to the
 * platform battery saver screen and finally to the general settings screen.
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

public class Oppo12_14Provider implements SetItemProvider {

    @Override
    public List<SetAdapter.SetItem> appSetItems() {
        // Returns null rather than an empty list, so any caller must handle a missing app group
        // for this provider.
        return null;
    }

    @Override
    public List<SetAdapter.SetItem> locationSetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();

        SetAdapter.SetItem item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_location_c);
        item.code = "Location";
        item.type = 1;
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemAppSet(context);
            }
        };
        item.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                // Both background and fine location must be granted; if either is missing, the
                // check fails.
                return PermissionUtils.hasBackgroundLocationPermission() && PermissionUtils.hasFineLocationPermission();
            }
        };
        list.add(item);

        return list;
    }

    @Override
    public List<SetAdapter.SetItem> batterySetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();

        SetAdapter.SetItem item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_battery_t);
        item.code = "oppoBatteryPower";
        // In this file, type 0 items carry no checker; only the location and power-save items,
        // both type 1, set one.
        item.type = 0;
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemAppSet(context);
            }
        };
        list.add(item);

        item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_battery_u);
        item.code = "oppoBatteryPowerAnomaly";
        item.type = 0;
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemAppSet(context);
            }
        };
        list.add(item);
        
        // 检测省电模式状态
        item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_battery_g);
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
        item.code = "oppoSleepStandby";
        item.name = WUtils.getString(R.string.tools_set_battery_v);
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

    public void openOppoBatterySettings(Context context) {
        try {
            Intent intent = new Intent();
            // Both candidates belong to the same vendor package; the second try reuses this intent
            // and changes only the target class.
            intent.setClassName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");
            if(intent.resolveActivity(context.getPackageManager())!=null){
                context.startActivity(intent);
                return;
            }
            intent.setClassName("com.coloros.oppoguardelf", "com.coloros.powermanager.PowerConsumptionActivity");
            if(intent.resolveActivity(context.getPackageManager())!=null){
                context.startActivity(intent);
                return;
            }
            // Reached only when neither vendor activity resolves.
            openDefaultBatterySettings(context);
        } catch (Exception e) {
            e.printStackTrace();
            // The try block also covers the fallback call, so a failure inside it is printed and
            // the fallback runs once more, this time outside any handler.
            openDefaultBatterySettings(context);
        }
    }

    private void openDefaultBatterySettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
        // Prefers the battery saver screen when some activity handles it.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            // The general settings screen is the last resort and is started without a resolve
            // check, so a failure here goes to the caller.
            intent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent);
        }
    }

    @Override
    public String getSystemCode() {
        return "oppo_os_12_14";
    }
}
