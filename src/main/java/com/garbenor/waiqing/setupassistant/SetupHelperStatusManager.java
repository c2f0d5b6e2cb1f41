/*
 * Builds a single report of the setup items' state and pushes it as an event. buildPayload fills
 * in the device fields, then walks the location, app and battery groups from SetItemProvider in
 * that order. For each group, addGroup adds one ReportItem per item, decides whether the item is
 * done and records the group's status; the AND of the three groups gives the overall status.
 * Manual confirmation is a per-user preference that holds a time, keyed by group and item name.
 */
package com.garbenor.waiqing.setupassistant;

import android.os.Build;

import com.garbenor.common.UserSharedPreferenceDefine;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.tools.SetAdapter;
import com.garbenor.waiqing.tools.itemprovider.SetItemProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the manual-done state of the setup items (per user) and reports the status of every item
 * to the server (/api/phoneHelper/itemStatus/batchReport, SetupHelperBatchReportRunner).
 */
public class SetupHelperStatusManager {

	/** Event code of the batch report; WQApplication registers SetupHelperBatchReportRunner under it. */
	public static final String HTTP_BatchReport = "/api/phoneHelper/itemStatus/batchReport";

	private static final SetupHelperStatusManager INSTANCE = new SetupHelperStatusManager();

	public static SetupHelperStatusManager getInstance() {
		return INSTANCE;
	}

	private SetupHelperStatusManager() {
	}

	/**
	 * Example: name "gps" in group "location" gives "setup_helper_manu_done_location_gps". The
	 * same name in another group gets a separate key.
	 */
	private static String manuKey(String name, String group) {
		return "setup_helper_manu_done_" + group + "_" + name;
	}

	/** Whether the user confirmed the item of that group as done by hand. */
	public boolean isManuDone(String name, String group) {
		// The stored value is a time; any positive value counts as done, and a key that was never
		// set reads as 0.
		return UserSharedPreferenceDefine.getLongValue(manuKey(name, group), 0) > 0;
	}

	/** Builds the status of all items of this phone and posts it in the background. */
	public void reportAsync(String source) {
		// Any exception while building or pushing is only logged, so callers need no handling, but
		// no report goes out in that case.
		try {
			BatchReportPayload payload = buildPayload();
			SetupHelperLogger.getInstance().log("reportAsync source=" + source
					+ " overall=" + payload.overallStatus);
			AndroidEventManager.getInstance().pushEventEx(HTTP_BatchReport, null, payload);
		} catch (Exception e) {
			SetupHelperLogger.getInstance().warn("reportAsync failed: " + e.getMessage());
		}
	}

	BatchReportPayload buildPayload() {
		BatchReportPayload payload = new BatchReportPayload();
		payload.phoneModel = Build.MANUFACTURER + " " + Build.MODEL;
		payload.appVersion = SystemUtils.getVersionName(XApplication.getApplication());
		payload.osType = "android";
		payload.osVersion = Build.VERSION.RELEASE;
		payload.reportTime = System.currentTimeMillis();
		// A LinkedHashMap keeps the groups in the order location, app, battery.
		payload.groups = new LinkedHashMap<>();
		payload.items = new ArrayList<>();
		SetItemProvider provider = SetItemProvider.obtainProvider();
		boolean requireManual = SetupHelperConfigManager.getInstance().isRequireManualConfirm();
		// &= does not short-circuit, so the app and battery groups are still added after an
		// earlier group fails, and the payload always lists all three.
		boolean allDone = addGroup(payload, "location", provider.locationSetItems(), requireManual);
		allDone &= addGroup(payload, "app", provider.appSetItems(), requireManual);
		allDone &= addGroup(payload, "battery", provider.batterySetItems(), requireManual);
		payload.overallStatus = allDone ? "done" : "undone";
		return payload;
	}

	private boolean addGroup(BatchReportPayload payload, String group, List<SetAdapter.SetItem> items,
			boolean requireManual) {
		// A null or empty item list leaves the group done.
		boolean groupDone = true;
		if (items != null) {
			for (SetAdapter.SetItem item : items) {
				// A null item is neither reported nor counted against the group.
				if (item == null) continue;
				BatchReportPayload.ReportItem ri = new BatchReportPayload.ReportItem();
				ri.itemName = item.name;
				ri.itemGroup = group;
				long manuTime = UserSharedPreferenceDefine.getLongValue(manuKey(item.name, group), 0);
				// Both fields stay null until the user confirms the item.
				ri.manualConfirm = manuTime > 0 ? "done" : null;
				ri.lastUpdateTime = manuTime > 0 ? Long.valueOf(manuTime) : null;
				boolean done;
				// A type-0 item has no system check: it is done when manual confirmation is not
				// required, or once it has a mark. Any other type is done when it has no checker
				// or its checker passes; a throwing checker counts as undone. Example: manual
				// required and a type-0 item with no mark makes the group undone, and so the whole
				// report undone.
				if (item.type == 0) {
					done = !requireManual || manuTime > 0;
				} else {
					try {
						done = item.checker == null || item.checker.checkSetOk();
					} catch (Exception e) {
						done = false;
					}
					// Only items that are checked by the system get a systemCheck value.
					ri.systemCheck = done ? "done" : "undone";
				}
				groupDone &= done;
				payload.items.add(ri);
			}
		}
		payload.groups.put(group, groupDone ? "done" : "undone");
		return groupDone;
	}
}
