package com.garbenor.waiqing.ui.a.plan;

import android.os.Bundle;

import com.garbenor.waiqing.Propertys;

import java.util.HashMap;

/**
 * A function's plugin (FunctionManager.registerFunIdPlugin) that fills the extras of its fill
 * screen when a record is filled for a planned client: the client, its place and the plan's
 * values (by field id, e.g. "remark").
 */
public interface PlanFillLaunchPlugin {

	public void onInitPlanFillBundle(Bundle bundle, PlanDataContext planDataContext, HashMap<String, Propertys> propertys);
}
