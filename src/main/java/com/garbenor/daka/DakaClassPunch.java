/*
 * Models one punch slot of an attendance class as filled from server JSON through the field
 * annotations. Its error flags are ints, and getPunchException turns the ones equal to 1 into
 * localized labels. When a new punch comes back, updateWith copies the punch result onto the
 * stored slot and keeps the slot's schedule and ids. The punchGroup back-link is not mapped from
 * JSON; DakaInfo.getAllPunch fills it through setPunchGroup.
 */
package com.garbenor.daka;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.ui.daka.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 表示打卡班次的一次上班/下班
 *
 */
public class DakaClassPunch {

	private int type; // 1上班, 其他下班
    @JsonAnnotation(jsonKey = "need_time")
    private long shouldClickTimestamp;
    @JsonAnnotation(jsonKey = "click_time")
    private long clickedTimestamp;
	@JsonAnnotation(jsonKey = "click_location", listItem = DakaClassPunchLocation.class)
	private DakaClassPunchLocation clickedLocation;
	@JsonAnnotation(jsonKey = "time_limit", listItem = DakaClassPunchTimeLimit.class)
	public DakaClassPunchTimeLimit timeLimit;
	@JsonAnnotation(jsonKey = "is_miss")
	private int missedError;
	@JsonAnnotation(jsonKey = "is_time_error")
	private int timeError;
	@JsonAnnotation(jsonKey = "is_location_error")
	private int locationError;
	@JsonAnnotation(jsonKey = "is_late")
	private int lateError;
	@JsonAnnotation(jsonKey = "is_leave_early")
	private int leaveEarlyError;
	@JsonAnnotation(jsonKey = "need_fixed_place")
	private int placeRestricted;
	@JsonAnnotation(jsonKey = "need_update_classes_info")
	private int shouldUpdateSummary;
	@JsonAnnotation(jsonKey = "presence_id")
	private String presenceId;
	@JsonAnnotation(jsonKey = "click_data_id")
	private String punchGroupId;
	@JsonAnnotation(jsonKey = "title_name")
	private String titleName;
	@JsonAnnotation(jsonKey = "time_judge_list", listItem = DakaClassPunchTimeRange.class)
	private List<DakaClassPunchTimeRange> timeRangeList;
	private DakaClassPunchGroup punchGroup;
	
	public DakaClassPunch(){}
	
	/**
	 * Leaves the click time and every error flag at 0, so hasPunched is false and
	 * getPunchException is empty until updateWith fills them.
	 */
	public DakaClassPunch(int type, long shouldClickTimestamp){
		this.type = type;
		this.shouldClickTimestamp = shouldClickTimestamp;
	}

    public int getType() {
        return type;
    }
		
	public String getTypeStr() {
		// Any type other than 1 gets the off-duty label.
		return WUtils.getString(type == 1 ? R.string.daka_shangban : R.string.daka_xiaban);
	}
	
	public boolean isOnDuty() {
		return type == 1;
	}

	public long getShouldClickTimestamp() {
        return shouldClickTimestamp;
    }

    public long getClickedTimestamp() {
        return clickedTimestamp;
    }
    
    public DakaClassPunchLocation getClickedLocation() {
		return clickedLocation;
	}

	public boolean hasPunched(){
		// A click time of 0 is read as not yet punched.
		return clickedTimestamp != 0;
	}

	/**
	 * The punch's name set by the class ("早班上班"...), empty when the class names none.
	 */
	public String getTitleName() {
		return titleName;
	}

	public DakaClassPunchGroup getPunchGroup() {
		return punchGroup;
	}

	public void setPunchGroup(DakaClassPunchGroup punchGroup) {
		this.punchGroup = punchGroup;
	}
	
	public List<String> getPunchException(){
		// Labels come in a fixed order: missing, late, early leave, time, location, and a flag
		// adds a label only when it equals exactly 1; for example lateError 1 and locationError 1
		// give [late, location error].
		List<String> exceptionList = new ArrayList<String>();
		if (missedError == 1)
			exceptionList.add(WUtils.getString(R.string.daka_punch_status_queka));
		if (lateError == 1)
			exceptionList.add(WUtils.getString(R.string.daka_punch_status_chidao));
		if (leaveEarlyError == 1)
			exceptionList.add(WUtils.getString(R.string.daka_punch_status_zaotui));
		if (timeError == 1)
			exceptionList.add(WUtils.getString(R.string.daka_punch_status_time_error));
		if (locationError == 1)
			exceptionList.add(WUtils.getString(R.string.daka_punch_status_location_error));
		return exceptionList;
	}
	
	public boolean hasMissedError(){
		// Counts any positive flag, whereas getPunchException lists the flag only when it is
		// exactly 1.
		return missedError > 0;
	}
	
	public int getMissedError() {
		return missedError;
	}
	
	public int getTimeError() {
		return timeError;
	}
	
	public int getLocationError() {
		return locationError;
	}
	
	public int getLateError() {
		return lateError;
	}
	
	public int getLeaveEarlyError() {
		return leaveEarlyError;
	}
	
	public boolean isPlaceRestricted(){
		return placeRestricted==1;
	}

	public boolean shouldUpdateSummary() {
		return shouldUpdateSummary==1;
	}

	public boolean isValidPunchTime(long currentTimestamp) {
		// && binds tighter than ||, so a null limit accepts any time; otherwise both bounds are
		// inclusive, e.g. a limit of 1000 to 2000 accepts 2000 and rejects 2001.
		return timeLimit == null || timeLimit.startTime <= currentTimestamp && currentTimestamp <= timeLimit.endTime;
	}

	public void updateWith(DakaClassPunch punch) {
		// Copies only the click time, the five error flags and the location; type, expected time,
		// time limit, ids, title, time ranges, group link and the place and summary flags keep
		// their current values.
		this.clickedTimestamp = punch.clickedTimestamp;
		this.missedError = punch.missedError;
		this.lateError = punch.lateError;
		this.leaveEarlyError = punch.leaveEarlyError;
		this.timeError = punch.timeError;
		this.locationError = punch.locationError;
		this.clickedLocation = punch.clickedLocation;
	}

	public String getPresenceId() {
		return presenceId;
	}

	public String getPunchGroupId() {
		return punchGroupId;
	}

	public List<DakaClassPunchTimeRange> getTimeRangeList() {
		return timeRangeList;
	}

	public static class DakaClassPunchLocation{
		
		private double lat;
		private double lng;
		private String location;
		
		public double getLng() {
			return lng;
		}
		
		public double getLat() {
			return lat;
		}
		
		public String getLocation(){
			return location;
		}
	}
	
	public static class DakaClassPunchTimeLimit{
		@JsonAnnotation(jsonKey = "start_time")
		public long startTime;
		@JsonAnnotation(jsonKey = "end_time")
		public long endTime;
	}

	/**
	 * One window from time_judge_list; rangeType keeps the raw error_code string for that window.
	 */
	public static class DakaClassPunchTimeRange {
		@JsonAnnotation(jsonKey = "start_time")
		private long startTime;
		@JsonAnnotation(jsonKey = "end_time")
		private long endTime;
		@JsonAnnotation(jsonKey = "error_code")
		private String rangeType;

		public long getStartTime() {
			return startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		public String getRangeType() {
			return rangeType;
		}
	}
}
