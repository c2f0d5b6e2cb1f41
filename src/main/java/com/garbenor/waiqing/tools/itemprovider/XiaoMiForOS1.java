/*
 * Builds the settings checklist items for this device system variant: one app item, one location
 * item and two battery items. Each item pairs a label and code with a launcher that opens the
 * matching system screen. The location and battery items also carry a checker that reports whether
 * the setting is already in the wanted state. Each call returns a fresh list, and getSystemCode
 * gives the key for this variant.
 */
package com.garbenor.waiqing.tools.itemprovider;

import android.content.Context;
import android.provider.Settings;

import com.garbenor.core.XApplication;
import com.garbenor.core.permission.PermissionUtils;
import com.garbenor.waiqing.tools.SetAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

public class XiaoMiForOS1 implements SetItemProvider {
	
	@Override
	public List<SetAdapter.SetItem> appSetItems() {
		List<SetAdapter.SetItem> l = new ArrayList<>();
		{
			SetAdapter.SetItem item = new SetAdapter.SetItem();
			item.name = WUtils.getString(R.string.tools_set_app_g);
			item.code = "xiaomiSelfStartup";
			item.type = 0;
			// The app item gets only a launcher and no checker, so nothing here tests its state;
			// tapping it opens the app's detail settings page.
			item.launcher = new SetAdapter.SetCheckerLauncher() {
				@Override
				protected void doLaunch(Context context) {
					PermissionUtils.lunchAppDetailSet(context);
				}
			};
			l.add(item);
		}
		return l;
	}

	@Override
	public List<SetAdapter.SetItem> locationSetItems() {
		List<SetAdapter.SetItem> l = new ArrayList<>();
		{
			SetAdapter.SetItem item = new SetAdapter.SetItem();
			item.name = WUtils.getString(R.string.tools_set_location_c);
			item.code = "Location";
			item.type = 1;
			item.checker = new SetAdapter.SetChecker() {
				@Override
				public boolean checkSetOk() {
					// Both permissions must be held; fine location without background location
					// still counts as not done.
					return PermissionUtils.hasBackgroundLocationPermission() && PermissionUtils.hasFineLocationPermission();
				}
			};
			item.launcher = new SetAdapter.SetCheckerLauncher() {
				@Override
				protected void doLaunch(Context context) {
					SetItemProvider.launchSystemAppSet(context);
				}
			};
			l.add(item);
		}
		
		return l;
	}

	@Override
	public List<SetAdapter.SetItem> batterySetItems() {
		List<SetAdapter.SetItem> l = new ArrayList<>();
		{
			SetAdapter.SetItem item = new SetAdapter.SetItem();
			item.name = WUtils.getString(R.string.tools_set_battery_e);
			item.code = "BatteryOptimization";
			item.type = 1;
			item.launcher = new SetAdapter.SetCheckerLauncher() {
				@Override
				protected void doLaunch(Context context) {
					PermissionUtils.requestIgnoreBatteryOptimizations(context);
				}
			};
			item.checker = new SetAdapter.SetChecker() {
				@Override
				public boolean checkSetOk() {
					return PermissionUtils.isIgnoringBatteryOptimizations();
				}
			};
			l.add(item);
		}
		{
			SetAdapter.SetItem item = new SetAdapter.SetItem();
			item.code = "BatteryPowerSaveMode";
			item.name = WUtils.getString(R.string.tools_set_battery_f);
			item.type = 1;
			item.launcher = new SetAdapter.SetCheckerLauncher() {
				@Override
				protected void doLaunch(Context context) {
					SetItemProvider.launchSystemSettings(context);
				}
			};
			item.checker = new SetAdapter.SetChecker() {
				@Override
				public boolean checkSetOk() {
					int v;
					try {
						// A stored value of 1 is treated as power saving switched on. If the
						// setting does not exist, the catch sets v to 1, so a missing setting
						// reports the item as not done.
						v = Settings.System.getInt(XApplication.getApplication().getContentResolver(), "POWER_SAVE_MODE_OPEN");
					} catch (Settings.SettingNotFoundException e) {
						e.printStackTrace();
						v = 1;
					}
					// For example, a stored 0 returns true (done) and a stored 1 returns false.
					return v != 1;
				}
			};
			l.add(item);
		}
		return l;
	}

	@Override
	public String getSystemCode() {
		return "xiaomi_os_1";
	}

}
