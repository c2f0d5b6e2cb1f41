/*
 * Supplies the checklist for vivo devices by extending the iQOO provider. It replaces the app and
 * battery lists and the battery-settings launcher, and keeps the inherited location items. The app
 * entry delegates to the inherited openLocationPermissionSettings. Among the app and battery items
 * only battery optimization carries a checker, so it alone of these appears in getSetStatus.
 */
package com.garbenor.waiqing.tools.itemprovider;

import android.content.Context;
import android.content.Intent;

import com.garbenor.core.permission.PermissionUtils;
import com.garbenor.waiqing.tools.SetAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

public class Vivo11_13Provider extends IQooProvider {

    @Override
    public List<SetAdapter.SetItem> appSetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();
        SetAdapter.SetItem setItem5 = new SetAdapter.SetItem();
        setItem5.name = WUtils.getString(R.string.tools_set_app_d);
        setItem5.code = "vivoSelfStartup";
        setItem5.type = 0;
        setItem5.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                openLocationPermissionSettings(context);
            }
        };
        list.add(setItem5);
        return list;
    }

    /**
     * List order is power save, battery optimization, then sleep standby; the first and last only
     * open general Settings and are type 0 with no checker.
     */
    @Override
    public List<SetAdapter.SetItem> batterySetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();

        SetAdapter.SetItem setItem2 = new SetAdapter.SetItem();
        setItem2.name = WUtils.getString(R.string.tools_set_battery_y);
        setItem2.code = "BatteryPowerSaveMode";
        setItem2.type = 0;
        setItem2.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemSettings(context);
            }
        };
        list.add(setItem2);

        SetAdapter.SetItem setItem3 = new SetAdapter.SetItem();
        setItem3.name = WUtils.getString(R.string.tools_set_battery_aa);
        setItem3.code = "BatteryOptimization";
        setItem3.type = 1;
        setItem3.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                // Dispatches to the overriding openVivoBatterySettings below, so calls on a
                // Vivo11_13Provider instance, including calls made from the parent class, use this
                // version.
                openVivoBatterySettings(context);
            }
        };
        setItem3.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                return PermissionUtils.isIgnoringBatteryOptimizations();
            }
        };
        list.add(setItem3);

        SetAdapter.SetItem setItem4 = new SetAdapter.SetItem();
        setItem4.name = WUtils.getString(R.string.tools_set_battery_ac);
        setItem4.code = "vivoSleepStandby";
        setItem4.type = 0;
        setItem4.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemSettings(context);
            }
        };
        list.add(setItem4);
        return list;
    }

    /**
     * Tries the standard high-power app list in com.android.settings, then a vendor screen,
     * starting each only if resolveActivity finds it, and otherwise opens general Settings. The
     * same Intent is reused, because setClassName replaces the component before the second lookup.
     * Any exception also ends in general Settings, but an exception from that last launch
     * propagates.
     */
    @Override
    public void openVivoBatterySettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.Settings$HighPowerApplicationsActivity");
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return;
            }
            intent.setClassName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return;
            }
            SetItemProvider.launchSystemSettings(context);
        } catch (Exception e) {
            e.printStackTrace();

            SetItemProvider.launchSystemSettings(context);
        }
    }


    @Override
    public String getSystemCode() {
        return "vivo_11_13";
    }
}
