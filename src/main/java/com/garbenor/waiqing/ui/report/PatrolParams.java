/*
 * Carries the parameters of one patrol or sign-in report between screens, and is Serializable so
 * it can travel in intents. createStorePlanParams builds the store sign-in case, and getDraftId
 * derives a draft-group id from the patrol id and day.
 */
package com.garbenor.waiqing.ui.report;

import android.text.TextUtils;

import com.garbenor.waiqing.ui.a.plan.PlanUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;

public class PatrolParams implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public static final String Extra_Intent 		= "patrol";

	public static final String DraftGroup_Table 	= "store_draft";

	public int plan_type;			//	计划类型  2外勤计划 1门店（人员）计划 
	public int data_type;			//	1线路巡店上报 2门店（计划）签到上报 3人员签到上报 
	public long day_time;			//	天的零点时间 s
	public double sign_in_range;	//	签到上报签到范围
	public double sign_out_range;	//	签到上报签退范围
	public String patrol_cli_id;	//	巡店ID
	public String no_plan_add;		//	"1"时允许没有签到时新增签到
	public int add_patrol;			//	1没有计划新增巡店
	public String cli_id;
	public String cli_name;
	public boolean is_again;
	public boolean is_sign_out_range;
	public boolean is_sign_in_range;
	public String patrol_setting_id;
	
	/**
	 * The id depends only on patrol_cli_id and day_time.
	 */
	public String getDraftId(){
		return PlanUtils.getDraftGroupId(patrol_cli_id, day_time);
	}
	
	/**
	 * A null or empty patrol_cli_id means there is no plan, so the result is flagged as a new
	 * patrol (add_patrol 1, no_plan_add "1") with plan type 2; otherwise the plan type is 1.
	 * day_time arrives in seconds and is scaled to milliseconds for getDayZeroClockSecond.
	 */
	public static PatrolParams createStorePlanParams(String patrol_cli_id,long day_time,String cli_id,String cli_name){
		PatrolParams patrolParams = new PatrolParams();
		if(TextUtils.isEmpty(patrol_cli_id)){
			patrolParams.add_patrol = 1;
			patrolParams.no_plan_add = "1";
			patrolParams.plan_type = 2;
		}else{
			patrolParams.plan_type = 1;
		}
		patrolParams.data_type = 2;
		patrolParams.patrol_cli_id = patrol_cli_id;
		patrolParams.day_time = WUtils.getDayZeroClockSecond(day_time * 1000);
		patrolParams.cli_id = cli_id;
		patrolParams.cli_name = cli_name;
		return patrolParams;
	}
}
