package com.garbenor.waiqing.ui.a.plan;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.utils.WUtils;

/**
 * A record list showing the drafts of plan visits (PlanDraftHandler): a draft of a planned client
 * opens its fill screen as a plan's work (its client and planned client, PlanUtils), so that it is
 * submitted for the plan and kept as the plan's draft.
 */
@SuppressWarnings("rawtypes")
public class PlanListItemActivityPlugin extends ActivityPlugin<ListItemActivity> implements
		ListItemActivity.LaunchDraftFillActivityBundlePlugin{

	@Override
	public void onHandleLaunchDraftFillActivityBundle(Bundle bundle) {
		BaseItem draft = (BaseItem) bundle.getSerializable("draft");
		if(draft == null){
			return;
		}
		String planCliId = draft.mPropertys.getStringValue("plan_cli_id");
		if(!TextUtils.isEmpty(planCliId)){
			PlanUtils.buildLaunchPlanWorkFillBundle(bundle, WUtils.getFunId(mActivity),
					new PlanDataContext(draft.mPropertys.getStringValue("cli_id"),
							draft.mPropertys.getStringValue("name"), planCliId)
						.setRemark(draft.mPropertys.getStringValue("remark")));
		}
	}
}
