/*
 * Supplies setting items that open the vendor's own permission and power screens where they exist.
 * The app and location items both launch openLocationPermissionSettings, which tries two
 * permission-detail activities in order. The optimization item launches openVivoBatterySettings,
 * which tries two explicit activities and then the platform battery saver screen. Each explicit
 * intent is probed with resolveActivity before startActivity, so a missing activity moves on to
 * the next candidate. Only the location and optimization items are type 1 with a checker; the
 * other three are type 0 without one.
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

public class IQooProvider implements SetItemProvider {

    @Override
    public List<SetAdapter.SetItem> appSetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();

        SetAdapter.SetItem item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_app_d);
        item.code = "iqooSelfStartup";
        item.type = 0;
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                // Reuses the permission-detail opener, so the self-startup item and the location
                // item take the same path.
                openLocationPermissionSettings(context);
            }
        };
        list.add(item);

        return list;
    }

    @Override
    public List<SetAdapter.SetItem> locationSetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();
        
        // 后台定位设置
        SetAdapter.SetItem item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_location_f);
        item.code = "Location";
        item.type = 1;
        item.checker = new SetAdapter.SetChecker() {
            @Override
            public boolean checkSetOk() {
                // Fails unless both background and fine location are granted.
                return PermissionUtils.hasBackgroundLocationPermission() && PermissionUtils.hasFineLocationPermission();
            }
        };
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                openLocationPermissionSettings(context);
            }
        };
        list.add(item);

        return list;
    }

    @Override
    public List<SetAdapter.SetItem> batterySetItems() {
        List<SetAdapter.SetItem> list = new ArrayList<>();

        // 省电管理设置
        SetAdapter.SetItem item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_battery_y);
        item.code = "BatteryPowerSaveMode";
        // The power-save item is type 0 here and has no checker attached; its launcher only opens
        // settings.
        item.type = 0;
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                SetItemProvider.launchSystemSettings(context);
            }
        };
        list.add(item);

        // 电池优化设置（Vivo风格）
        item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_battery_aa);
        item.code = "BatteryOptimization";
        item.type = 1;
        item.launcher = new SetAdapter.SetCheckerLauncher() {
            @Override
            protected void doLaunch(Context context) {
                openVivoBatterySettings(context);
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

        // 后台耗电管理
        item = new SetAdapter.SetItem();
        item.name = WUtils.getString(R.string.tools_set_battery_ab);
        item.code = "iqooBatteryPower";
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


    // 去定位权限设置页面
    public void openLocationPermissionSettings(Context context) {
        try {
            Intent intent = new Intent();
            // Targets an explicit activity and passes this app's package name in the packagename
            // extra.
            intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
            intent.putExtra("packagename", context.getPackageName());
            if(intent.resolveActivity(context.getPackageManager())!=null){
                context.startActivity(intent);
                return;
            }
            // setClassName swaps only the component, so the packagename extra set above carries
            // over to the second candidate.
            intent.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.SoftPermissionDetailActivity");
            // If neither candidate resolves, the method returns without opening anything and has
            // no further fallback.
            if(intent.resolveActivity(context.getPackageManager())!=null){
                context.startActivity(intent);
                return;
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so this launcher never throws.
            e.printStackTrace();
        }
    }

    /**
     * 打开Vivo电池设置页面
     */
    public void openVivoBatterySettings(Context context) {
        try {
            Intent intent = new Intent();
            // Tried first: an activity in the system settings package. The vendor activity below
            // is reached only when this one does not resolve.
            intent.setClassName("com.android.settings", "com.android.settings.Settings$HighPowerApplicationsActivity");
            if(intent.resolveActivity(context.getPackageManager())!=null){
                context.startActivity(intent);
                return;
            }

            intent.setClassName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
            if(intent.resolveActivity(context.getPackageManager())!=null){
                context.startActivity(intent);
                return;
            }

            // Reached only when neither explicit activity resolves.
            openBatterySettings(context);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception from either attempt also leads to the fallback; openBatterySettings
            // catches its own errors, so nothing propagates from here.
            openBatterySettings(context);
        }
    }

    /**
     * 打开系统电池设置页面
     */
    public void openBatterySettings(Context context) {
        try {
            // Started without a resolveActivity check; if no activity handles the action, the
            // resulting exception is printed and nothing opens.
            Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSystemCode() {
        return "iqoo_14_15";
    }
}
