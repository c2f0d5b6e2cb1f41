/*
 * Activity plugin that is told the patCliId string once it has been generated.
 */
package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.core.ActivityBasePlugin;

public interface PlanPatCliIdGeneratePlugin extends ActivityBasePlugin{

	public void onPlanPatCliIdGenerated(String patCliId);
}
