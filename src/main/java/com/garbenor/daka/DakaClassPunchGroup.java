/*
 * Models one shift's on-duty and off-duty punch pair with an optional time window, where a zero
 * startTime or endTime leaves that side open. isTimeInRange, isConcrete and isUnlimited all read
 * the window by that rule, and isYesterdayPunchGroup parses the day string to compare it with
 * yesterday.
 */
package com.garbenor.daka;

import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * 考勤 一次完整的上班+下班
 *
 */
public class DakaClassPunchGroup{
	
	@JsonAnnotation(jsonKey = "click_data_id")
	private String punchGroupId;
	@JsonAnnotation(jsonKey = "end", listItem = DakaClassPunch.class)
	private DakaClassPunch offDuty;
	@JsonAnnotation(jsonKey = "start", listItem = DakaClassPunch.class)
	private DakaClassPunch onDuty;
	@JsonAnnotation(jsonKey = "num")
	private String index;
	private String day;
	@JsonAnnotation(jsonKey = "start_time")
	private long startTime;
	@JsonAnnotation(jsonKey = "end_time")
	private long endTime;

	/**
	 * Returns false when parsing the day throws ParseException, because the exception is swallowed
	 * and the default stays.
	 */
	public boolean isYesterdayPunchGroup() {
		boolean isYesterday = false;
		DateFormat df = DateFormatUtils.getDirectYMd();
		try {
			Date date = df.parse(day);
			long d = date.getTime();
			isYesterday = DateUtils.isYestoday(d);

		} catch (ParseException e) {
		}
		return isYesterday;
	}

	/**
	 * Bounds are inclusive. With startTime 0 and endTime 1000, a punch at 1000 or at any earlier
	 * time is in range, while both bounds zero matches nothing.
	 */
	public boolean isTimeInRange(long punchTime){
		if (startTime!=0&&endTime!=0){
			return punchTime >= startTime && punchTime <= endTime;
		}else if (startTime==0&&endTime==0){
			return false;
		}else if (startTime==0){
			return punchTime <= endTime;
		}else {
			return punchTime >= startTime;
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public boolean isConcrete(){
		return startTime!=0&&endTime!=0;
	}

	public boolean isUnlimited(){
		return startTime==0&&endTime==0;
	}

	public String getIndex() {
        return index;
    }

	public DakaClassPunch getOnDutyPunch(){
		return onDuty;
	}
	
	public DakaClassPunch getOffDutyPunch(){
		return offDuty;
	}

	public String getPunchGroupId() {
		return punchGroupId;
	}
}
