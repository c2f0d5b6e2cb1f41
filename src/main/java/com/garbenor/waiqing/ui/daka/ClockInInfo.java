/*
 * Holds one clock-in response: a type string, a DakaInfo of up to four punch items keyed "1" to
 * "4", and several type names. getTravelTypename returns the travel type name only when no present
 * punch has its server is_abnormal flag set; a missing punch counts as normal.
 */
package com.garbenor.waiqing.ui.daka;

import com.garbenor.utils.JsonAnnotation;

public class ClockInInfo {
	
	String clockin_type;
	@JsonAnnotation(listItem=DakaInfo.class)
	DakaInfo list;
	String abnormal_typename;
	String vacation_typename;
	String leave_typename;
	String otleave_typename;
	String overtime_name;
	private String travel_typename;
	
	public String getTravelTypename() {
		// An exception here is swallowed, and the travel name is then returned.
		try {
			if(list == null
					|| isAbnormal(list.work)
					|| isAbnormal(list.offwork)
					|| isAbnormal(list.afternoon_work)
					|| isAbnormal(list.afternoon_offwork)){
				return null;
			}
		} catch (Exception e) {
		}
		return travel_typename;
	}
	
	/**
	 * Reads the server flag, not DakaItem.isAbnormal().
	 */
	private boolean isAbnormal(DakaItem item){
		if(item == null){
			return false;
		}
		return item.is_abnormal;
	}
	
	static class DakaItem{
		long time;
		String status;
		boolean is_travel;
		boolean is_leave;
		boolean is_overtime;
		boolean is_vacation;
		/**
		 * 是否异常
		 */
		boolean is_abnormal;
		/**
		 * 是否能打卡
		 */
		boolean is_click_rang;
		
		/**
		 * Works out abnormality from local rules: outside the click range, late, leaving early, a
		 * time error, any travel, leave, overtime or vacation flag, or status "2".
		 */
		public boolean isAbnormal(){
			return !is_click_rang || DakaUtils.isLate(status) || DakaUtils.isLeaveEarly(status)
					|| DakaUtils.isTimeError(status) || is_travel || is_leave || is_overtime || is_vacation
					|| "2".equals(status);
		}
	}
	
	/**
	 * The JSON keys do not follow field order: "2" is afternoon_offwork and "3" is offwork.
	 */
	static class DakaInfo{
		@JsonAnnotation(jsonKey = "1",listItem=DakaItem.class)
		DakaItem work;
		@JsonAnnotation(jsonKey = "2",listItem=DakaItem.class)
		DakaItem afternoon_offwork;
		@JsonAnnotation(jsonKey = "3",listItem=DakaItem.class)
		DakaItem offwork;
		@JsonAnnotation(jsonKey = "4",listItem=DakaItem.class)
		DakaItem afternoon_work;
	}
}
