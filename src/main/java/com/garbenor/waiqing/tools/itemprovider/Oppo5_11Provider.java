/*
 * Supplies the settings checklist for OPPO devices, and for OnePlus devices that the newer version
 * checks in obtainProvider did not catch, as three lists of SetAdapter.SetItem: app startup,
 * location and battery. Each item pairs a display name and code with a launcher that opens a
 * settings screen. Type 1 items here also carry a checker, whose live result the inherited
 * getSetStatus reads. The lists are rebuilt on every call, so names are resolved and anonymous
 * launchers created afresh each time.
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

public class Oppo5_11Provider implements SetItemProvider {
    @Override
    public List<SetAdapter.SetItem> appSetItems() {
        // Neither startup entry has a checker, so neither ever appears in getSetStatus; only their
        // codes tell them apart.
        List<SetAdapter.SetItem> list = new ArrayList<>();
        SetAdapter.SetItem setItem = new SetAdapter.SetItem();
        setItem.name = WUtils.getString(R.string.tools_set_app_b);
        setItem.code = "oppoSelfStartup";
        setItem.type = 0;
        // Both startup entries open this app's own details page through the shared helper; no
        // vendor-specific startup screen is targeted.
        setItem.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemAppSet(context);
            }
        };
        list.add(setItem);
        SetAdapter.SetItem setItem1 = new SetAdapter.SetItem();
        setItem1.name = WUtils.getString(R.string.tools_set_app_e);
        setItem1.code = "oppoAssociatedStartup";
        setItem1.type = 0;
        setItem1.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemAppSet(context);
            }
        };
        list.add(setItem1);
        return list;
    }

    @Override
    public List<SetAdapter.SetItem> locationSetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();
        SetAdapter.SetItem setItem = new SetAdapter.SetItem();
        setItem.name = WUtils.getString(R.string.tools_set_location_d);
        setItem.code = "Location";
        setItem.type = 1;
        setItem.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemAppSet(context);
            }
        };
        // Reports done only while background location is granted; the launcher above sends the
        // user to the app details page.
        setItem.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                return PermissionUtils.hasBackgroundLocationPermission();
            }
        };
        list.add(setItem);
        return list;
    }

    @Override
    public List<SetAdapter.SetItem> batterySetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();
        SetAdapter.SetItem setItem = new SetAdapter.SetItem();
        setItem.name = WUtils.getString(R.string.tools_set_battery_m);
        setItem.code = "BatteryPowerSaveMode";
        setItem.type = 1;
        // Tries vendor power screens before the generic battery saver page; see
        // openOppoBatterySettings for the fallback order.
        setItem.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                openOppoBatterySettings(context);
            }
        };
        setItem.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                // Inverted test: the item counts as done only while battery power save mode is
                // off.
                return !PermissionUtils.isBatteryPowerSaveMode();
            }
        };
        list.add(setItem);
        // This entry and the sleep-standby and quick-freeze entries below only open the top-level
        // Settings screen and have no checker, so the user must find the option there.
        SetAdapter.SetItem setItem1 = new SetAdapter.SetItem();
        setItem1.name = WUtils.getString(R.string.tools_set_battery_n);
        setItem1.code = "oppoBatteryPower";
        setItem1.type = 0;
        setItem1.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemSettings(context);
            }
        };
        list.add(setItem1);
        // List order follows the add calls, not the variable numbers: this item is the third
        // entry, after the two above.
        SetAdapter.SetItem setItem4 = new SetAdapter.SetItem();
        setItem4.name = WUtils.getString(R.string.tools_set_battery_o);
        setItem4.code = "BatteryOptimization";
        setItem4.type = 1;
        setItem4.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemAppSet(context);
            }
        };
        setItem4.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                return PermissionUtils.isIgnoringBatteryOptimizations();
            }
        };
        list.add(setItem4);
        SetAdapter.SetItem setItem2 = new SetAdapter.SetItem();
        setItem2.name = WUtils.getString(R.string.tools_set_battery_p);
        setItem2.code = "oppoSleepStandby";
        setItem2.type = 0;
        setItem2.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemSettings(context);
            }
        };
        list.add(setItem2);

        SetAdapter.SetItem setItem3 = new SetAdapter.SetItem();
        setItem3.name = WUtils.getString(R.string.tools_set_battery_q);
        setItem3.code = "oppoAppQuickFreeze";
        setItem3.type = 0;
        setItem3.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemSettings(context);
            }
        };
        list.add(setItem3);
        return list;
    }

    @Override
    public String getSystemCode() {
        return "oppo_os_5_8";
    }

    /**
     * Opens the first reachable battery screen. It tries two fixed components in the vendor power
     * package in turn, checking each with resolveActivity so that startActivity runs only when an
     * activity matches. If neither matches, it moves to openDefaultBatterySettings. Any exception
     * during lookup or launch, such as a refused start, also ends in the default path.
     */
    public void openOppoBatterySettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.coloros.oppoguardelf",
                    "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");

            // resolveActivity returns null when no installed activity matches the explicit
            // component, so this check avoids an ActivityNotFoundException from startActivity.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return;
            }

            // 如果上述页面不存在，尝试另一个路径
            intent.setClassName("com.coloros.oppoguardelf",
                    "com.coloros.powermanager.PowerConsumptionActivity");

            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return;
            }

            // 如果以上都不存在，回退到默认省电模式设置页
            openDefaultBatterySettings(context);
        } catch (Exception e) {
            e.printStackTrace();
            // This fallback call sits inside the catch block, so an exception it throws is not
            // caught here and reaches the caller.
            openDefaultBatterySettings(context);
        }
    }

    /**
     * Opens the battery saver page when it resolves; otherwise it opens the main Settings screen,
     * which is started without any resolve check.
     */
    private void openDefaultBatterySettings(Context context) {
        // 作为兜底，打开通用省电模式设置页面
        Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            // 实在不行就打开系统设置
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
