/*
 * Static helpers for the client-visit screens. They read and write the intent extras "is_new",
 * "users" and "cli_id", which pick a visit list's mode. They also fill the time-filter and
 * title-menu plugins and launch the plan-visit fill and visit-record screens. Other lookups are
 * keyed by function id: the URL provider, the alarm table name, and alarm ids for planned visits.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.db.XDB;
import com.garbenor.waiqing.AlarmItem;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.activity.choose.TimeMenuActivityPlugin;
import com.garbenor.waiqing.ui.TitleMenuHelper;
import com.garbenor.waiqing.ui.a.menu.TitleMenuHttpActivityPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanClient;
import com.garbenor.waiqing.ui.a.plan.PlanDataContext;
import com.garbenor.waiqing.ui.a.plan.PlanUtils;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

public class ClientVisitUtils {
	public static final String ClientDistributionTypeId = "4";
	
	public static boolean isShowNewAdd(Activity activity){
		return activity.getIntent().getBooleanExtra("is_new", false);
	}
	
	/**
	 * One page per user of the "users" extra (a team's records opened from the org tree): each
	 * page is that user's visits, with no title menu.
	 */
	public static boolean isSingleReports(Activity activity){
		return activity.getIntent().hasExtra("users");
	}
	
	public static boolean isVisitRecord(Activity activity){
		// True only when "cli_id" is present and non-empty. An absent extra gives null, which
		// TextUtils.isEmpty also counts as empty.
		return !TextUtils.isEmpty(activity.getIntent().getStringExtra("cli_id"));
	}
	
	/**
	 * The extras of a visit list showing one client's visits (isVisitRecord).
	 */
	public static Bundle buildClientVisitRecordIntent(String cliId){
		Bundle bundle = new Bundle();
		bundle.putString("cli_id", cliId);
		return bundle;
	}
	
	/**
	 * Marks a client screen (its "id" extra is the client) as showing the client's visits.
	 */
	public static void setVisitRecordExtra(Intent intent){
		// Copies the client id from "id" into "cli_id", so isVisitRecord becomes true whenever
		// "id" was non-empty.
		intent.putExtra("cli_id", intent.getStringExtra("id"));
	}
	
	public static Bundle buildShowNewBundle(){
		Bundle bundle = new Bundle();
		bundle.putBoolean("is_new", true);
		return bundle;
	}
	
	public static TimeMenuActivityPlugin addChooseTimes(Activity activity,TimeMenuActivityPlugin plugin){
		// Adds seven choices, with "all" first. Setting the default index to 0 therefore starts
		// with no time limit.
		plugin.addChooseTime(R.string.all);
		plugin.addChooseTime(R.string.today)
		.addChooseTime(R.string.yesterday)
		.addChooseTime(R.string.this_week)
		.addChooseTime(R.string.this_month)
		.addChooseTime(R.string.this_quarter)
		.addChooseTime(R.string.custom_date);
		plugin.setDefaultItemIndex(0);
		return plugin;
	}
	/**
	 * 权限说明页面的UI
	 */
	public static void initSetupTipView(View v){
		((TextView)v.findViewById(R.id.tvTip)).setText(R.string.clientvisit_setup_tip1);
		((TextView)v.findViewById(R.id.tvTip2)).setText(R.string.clientvisit_setup_tip2);
		((ImageView)v.findViewById(R.id.ivIndex)).setImageResource(R.drawable.visit_index_preview);
	}
	
	public static void launchPlanVisitFillActivity(Activity activity,PlanClient client){
		String funid = WUtils.getFunId(activity);
		// Fills a PlanDataContext from the plan client's client id, name, plan-client id (getId),
		// remark and location, then opens the fill screen for this activity's function id.
		FunUtils.launchFillActivity(activity, funid, 
				PlanUtils.buildLaunchPlanWorkFillBundle(funid, 
						new PlanDataContext(client.cli_id,client.name,client.getId())
						.setRemark(client.remark)
						.setLocation(client.lat, client.lng, client.location)));
	}
	
	public static void launchClientVisitRecordActivity(Activity activity,String funid,String cliId,String cliName){
		ClientManageUtils.launchClientWorkRecordActivity(activity, funid,cliId,cliName);
	}
	
	public static void launchClientVisitRecordActivity(Activity activity,String funid,String cliId,String cliName,Bundle extras){
		ClientManageUtils.launchClientWorkRecordActivity(activity, funid,cliId,cliName,extras);
	}
	
	public static String getAlarmItemTableName(String funId){
		String name = XDB.getTableName(PlanClient.class);
		// With per-function storage on, function id "7" gives the PlanClient table name followed
		// by "_7"; otherwise the bare table name is used.
		if(FunctionManager.getFunctionConfiguration(funId).isSaveDbByFunId()){
			name += "_" + funId;
		}
		return name;
	}
	
	public static String getAlarmItemId(String funId,String planClientId){
		// Plain concatenation with no separator: function id "5" and plan client "88" give "588".
		String id = funId;
		id+=planClientId;
		return id;
	}
	
	public static AlarmItem buildAlarmItem(String planClientId,long ms,PlanDataContext dataContext){
		// The alarm is keyed by the plan-client id with ms as its time. The client name, ids and
		// remark ride along in mExtras under fixed keys.
		AlarmItem item = new AlarmItem(planClientId, ms);
		item.mExtras.put("name", dataContext.cli_name);
		item.mExtras.put("cli_id", dataContext.cli_id);
		item.mExtras.put("plan_cli_id", dataContext.plan_cli_id);
		item.mExtras.put("remark", dataContext.remark);
		return item;
	}
	
	public static ClientVisitURL getUrlProvider(String funId){
		// The cast throws ClassCastException if the function's URL provider is not a
		// ClientVisitURL.
		return (ClientVisitURL)FunctionManager.getFunctionConfiguration(funId).getUrlProvider();
	}
	
	public static HttpParamActivityPlugin createTitleMenuHttpActivityPlugin(TitleMenuHelper titleMenuHelper){
		// Each label maps to the HTTP parameter its menu item sends. When nothing is chosen,
		// uid=-1 is sent.
		TitleMenuHttpActivityPlugin attPlugin = new TitleMenuHttpActivityPlugin(titleMenuHelper);
		attPlugin.addHttpValue(WUtils.getString(R.string.clientvisit_look_self), new IdAndName("uid",""))
		.addHttpValue(WUtils.getString(R.string.clientvisit_important), new IdAndName("is_star","1"))
		.addHttpValue(WUtils.getString(R.string.clientvisit_important), new IdAndName("uid", "-1"))
		.setDefaultHttpValue(new IdAndName("uid", "-1"));
		return attPlugin;
	}
}
