package com.garbenor.waiqing.ui.daka;

import android.text.TextUtils;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One punch of a day's record (/attendance/daydet "list"): its type (1 on work, 2 off work; 3 and
 * 4 the noon punches of the four-punch class), the punch time (seconds, 0 when not punched), the
 * place, the status (DakaUtils.Status_*), the photos, the explanation and the abnormal state
 * (abnormal_type: 1 not filled, 2 to 4 the request's state).
 */
public class CheckInRecord extends BaseItem {

	private static final long serialVersionUID = 1L;

	public String name;
	public int type;
	public long checkin;
	public double lat;
	public double lng;
	public String location;
	public int location_type;
	public String status;
	public boolean is_click_rang;
	public boolean is_wifi_clockin;
	public boolean is_facerecognition_pass = true;
	public String explain;
	public String abnormal_type;
	@JsonAnnotation(listItem = String.class)
	public List<String> pics = new ArrayList<String>();

	public CheckInRecord(String id) {
		super(id);
	}

	/**
	 * The punch's name with its time, "上班打卡 09:01"; the name alone when not punched.
	 */
	public String getCanonicalName() {
		String n = name == null ? "" : name;
		if (checkin > 0) {
			String time = DateFormatUtils.format(checkin, DateFormatUtils.getHm());
			return TextUtils.isEmpty(n) ? time : n + " " + time;
		}
		return n;
	}
}
