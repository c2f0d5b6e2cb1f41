/*
 * Reuses the parent's app and location items unchanged and replaces only the battery items and the
 * system code. Both battery items keep the parent's launchers and checkers; the first item shows a
 * different label string.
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

public class XiaoMiForOS2 extends XiaoMiForOS1 {
	
	@Override
	public List<SetAdapter.SetItem> batterySetItems() {
		List<SetAdapter.SetItem> l = new ArrayList<>();
		{
			SetAdapter.SetItem item = new SetAdapter.SetItem();
			// The label is the only difference from the parent's first battery item; its code,
			// launcher and checker are the same.
			item.name = WUtils.getString(R.string.tools_set_battery_l);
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
			item.name = WUtils.getString(R.string.tools_set_battery_f);
			item.code = "BatteryPowerSaveMode";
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
						// As in the parent, a missing setting falls back to 1, so power saving
						// counts as on and the item is reported as not done.
						v = Settings.System.getInt(XApplication.getApplication().getContentResolver(), "POWER_SAVE_MODE_OPEN");
					} catch (Settings.SettingNotFoundException e) {
						e.printStackTrace();
						v = 1;
					}
					return v != 1;
				}
			};
			l.add(item);
		}
		return l;
	}

	@Override
	public String getSystemCode() {
		// Returns a code distinct from the parent's, so the two variants can be told apart even
		// though they share most items.
		return "xiaomi_os_2";
	}
}
