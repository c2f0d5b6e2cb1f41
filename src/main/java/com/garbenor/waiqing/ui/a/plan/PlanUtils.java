/*
 * Holds stateless static helpers for plan and route screens. Each works only on the intent, auth,
 * data context or plan lists it is given. Building a fill bundle lets every PlanFillLaunchPlugin
 * registered for a function id add to it. Launching a plan fill first checks that planning is
 * enabled and a plan type is set, and otherwise shows a toast.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.Auth;
import com.garbenor.waiqing.ui.common_module.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PlanUtils {
	
	public final static String HAS_PLAN_REMARK = "has_plan_remark";

	public static void setRouteName(TextView tvRouteName,Route route){
		tvRouteName.setText(route.route_name);
		// Leader routes get the assign tag as their left drawable, and 0 clears it for others.
		tvRouteName.setCompoundDrawablesWithIntrinsicBounds(route.is_leader ? R.drawable.visit_tag_assign : 0,0,0,0);
	}
	
	public static boolean isPlanFill(FillActivity activity){
		Intent intent = activity.getIntent();
		// A fill counts as plan-launched only when the "plan_cli_id" extra is present and
		// non-empty.
		String cliId = intent.getStringExtra("plan_cli_id");
		return TextUtils.isEmpty(cliId) == false;
	}
	
	public static Bundle buildLaunchPlanWorkFillBundle(String funId,PlanDataContext dataContext){
		return buildLaunchPlanWorkFillBundle(null, funId, dataContext);
	}
	
	/**
	 * A null bundle is replaced by a new one. The "remark" properties built from
	 * dataContext.remark go to each plugin, so dataContext must not be null.
	 */
	public static Bundle buildLaunchPlanWorkFillBundle(Bundle b,String funId,PlanDataContext dataContext){
		if(b == null){
			b = new Bundle();
		}
		
		HashMap<String, Propertys> hashMap = new HashMap<String ,Propertys>();
		Propertys p = new Propertys();
		p.put("remark", dataContext.remark);
		hashMap.put("remark", p);
		
		// Plugins run in the collection's iteration order, and each may change the same bundle.
		Collection<PlanFillLaunchPlugin> list = FunctionManager.getFunIdPlugins(funId, PlanFillLaunchPlugin.class);
		for(PlanFillLaunchPlugin plugin : list){
			plugin.onInitPlanFillBundle(b, dataContext, hashMap);
		}
		return b;
	}
	
	public static void showDeleteRouteDialog(BaseActivity activity,final DialogInterface.OnClickListener listener){
		// OK is the positive button and cancel the negative; the listener receives the click.
		activity.showYesNoDialog(R.string.ok, R.string.cancel, R.string.plan_deleteroute_dialog_msg, listener);
	}
	
	public static boolean isNearby(PlanClientProtocol detail){
		return detail.isNearby();
	}
	
	// True if the given item is the first unfinished one across all groups
	public static boolean isSortRight(PlanClientProtocol detail,List<? extends PlanClientGroupProtocol<? extends PlanClientProtocol>> listPlans){
		if(listPlans == null){
			return false;
		}
		for(PlanClientGroupProtocol<? extends PlanClientProtocol> planGroup : listPlans){
			List<? extends PlanClientProtocol> listDatas = planGroup.getDataItems();
			for(PlanClientProtocol u : listDatas){
				// Only the first unfinished item across the groups is compared, via equals. For
				// groups [[finished, A, B]], only A returns true; a null list or one with no
				// unfinished item gives false.
				if(u.getStatus() == PlanClientProtocol.Status_NoFinish){
					return u.equals(detail);
				}
			}
		}
		return false;
	}
	
	public static String getDraftGroupId(String planId,long dayTime){
		// The id and time are joined without a separator, so "p1" with 1700 gives "p11700".
		return planId + String.valueOf(dayTime);
	}
	
	public static boolean checkPlanAuthAndLaunchPlanFill(Activity activity,Class<?> fillClass,Auth auth,String funId){
		// Planning must be enabled and the plan type non-zero. Each failure shows its own toast
		// and returns false; on success plan_type is passed on to the launched screen.
		if(auth.mUsePlan){
			if(auth.mPlanType != 0){
				Bundle b = new Bundle();
				ActivityValueTransfer.addContinueTransValue(b,"plan_type",auth.mPlanType);
				FunUtils.launchActivity(activity, funId, fillClass, b);
				return true;
			}else{
				ToastManager.getInstance(XApplication.getApplication()).show(R.string.plan_no_auth_tip);
			}
		}else{
			ToastManager.getInstance(XApplication.getApplication()).show(R.string.plan_no_use_tip);
		}
		return false;
	}
}
