/*
 * Plan summary and visit counts parsed from JSON; PlanMapActivityPlugin reads in_turn_patrol from
 * it to decide whether clients must be visited in order.
 */
package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.Propertys;

import java.util.Collections;
import java.util.List;

public class PlanStatistic {

	@JsonAnnotation(listItem = String.class)
	public List<String> has_plan = Collections.emptyList();
	public int plan_num;
	public int complete_num;
	public int del_num;
	/**
	 * Remains -1 until the parsed data sets a type.
	 */
	public int type = -1;
	public int unplanned_num;
	public String timeStr;
	public String dateStr;
	public String is_leader;
	public String user_id;
	public String plan_id;
	public boolean isTodayBefore;
	@JsonAnnotation(listItem = TimeRange.class)
	public TimeRange time_range;
	@JsonAnnotation(buildItem = true, listItem = Propertys.class)
	private Propertys propertys;
	public boolean in_turn_patrol;
	
	@JsonAnnotation(jsonKey = "plannedVisitTimes")//查询时间段内原计划拜访次数
	public int plannedVisitTimes;
	@JsonAnnotation(jsonKey = "plannedActualVisitTimes")//	查询时间段内原计划实际拜访次数
	public int plannedActualVisitTimes;
	@JsonAnnotation(jsonKey = "actualVisitTimes")//实际拜访次数
	public int actualVisitTimes;
	@JsonAnnotation(jsonKey = "missedVisitTimes")//	漏访次数
	public int missedVisitTimes;
	@JsonAnnotation(jsonKey = "abnormalVisitTimes")//	异常拜访次数
	public int abnormalVisitTimes;
	@JsonAnnotation(jsonKey = "temporaryVisitTimes")//临时拜访次数
	public int temporaryVisitTimes;
	@JsonAnnotation(jsonKey = "missedVisitClienteleNumbers")//漏访客户数量
	public int missedVisitClienteleNumbers;
	@JsonAnnotation(jsonKey = "plannedVisitClienteleNumbers")//	查询时间段内原计划拜访客户数量
	public int plannedVisitClienteleNumbers;
	@JsonAnnotation(jsonKey = "actualVisitClienteleNumbers")//实际拜访客户数量
	public int actualVisitClienteleNumbers;
	
	
	/**
	 * Created on first access, so this getter never returns null.
	 */
	public Propertys getPropertys()
	{
		if (propertys == null)
		{
			propertys = new Propertys();
		}

		return propertys;
	}
	
	/**
	 * A plan is a day plan when its start and end fall on the same day; the 1000L factor makes the
	 * product a long so large values cannot overflow int, and with no range the answer is false.
	 */
	public boolean isDayPlan(){
		if(time_range != null){
			return DateUtils.isDateDayEqual(time_range.start_time*1000L, time_range.end_time*1000L);
		}
		return false;
	}
}
