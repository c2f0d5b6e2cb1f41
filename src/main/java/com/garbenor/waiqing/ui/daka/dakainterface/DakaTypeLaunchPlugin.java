package com.garbenor.waiqing.ui.daka.dakainterface;

import android.app.Activity;

import com.garbenor.waiqing.Propertys;

/**
 * Opens the record of a related function (leave, travel, abnormal...) from an attendance
 * statistic of its type.
 */
public interface DakaTypeLaunchPlugin {
	public boolean canLaunchRelation(int type);

	public void launchRelationFunctionActivity(Activity activity, String id, Propertys propertys);
}
