/*
 * Holds one approval request whose public fields are filled from JSON, guided by the
 * JsonAnnotation hints. Once parsing ends, onJsonParseEnd derives an inclusive day count, a
 * display string for the date range and a display string for the last change time. The getters
 * return these derived values and fall back to the server's applyinfo text when no range string
 * was built. setStatus copies a new status into process_detail so both objects agree.
 */
package com.garbenor.waiqing.ui.approval;

import android.text.TextUtils;

import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ApplyItem extends BaseItem implements ApprovalItemBase{

	private static final long serialVersionUID = 1L;

	public ApplyItem(String id) {
		super(id);
	}

	public String uid;
	public String uname;
	public String code;
	public String explain;

	public String typename;
	public String applyinfo;
	public String approve_remark;
	public long start_time;
	public long end_time;
	public boolean is_use_time;
	@JsonAnnotation(listItem = String.class)
	public List<String> pics = new ArrayList<String>();
	@JsonAnnotation(listItem = SubItem.class)
	public List<SubItem> data = new ArrayList<ApplyItem.SubItem>();
	
	public long time_create;
	public long time_modified;
	public long time_approval;
	public long is_read;//0未读  1已读
	public String status;
	public boolean self_is_approved;//是否自己审批
	@JsonAnnotation(buildItem=true,listItem=ApprovalProcessDetail.class)
	public ApprovalProcessDetail process_detail;
	
	protected String mApplyInfo;
	
	private String mModifyTime;
	
	/**
	 * Returns true when the server flag is set; otherwise it asks process_detail, and it returns
	 * false when there is no detail.
	 */
	public boolean isMeApproved(){
		if(self_is_approved){
			return true;
		}
		if(process_detail != null){
			return process_detail.isSelfApproved();
		}
		return false;
	}
	
	/**
	 * Inclusive number of days in the request, computed from timestamps in seconds; it stays 0
	 * when either time is 0.
	 */
	private int mLastDays;
	
	@Override
	public void onJsonParseEnd(JSONObject json) {
		super.onJsonParseEnd(json);
		
		// Integer division drops partial days before the +1. For example, a span of 172800 seconds
		// gives 2 + 1 = 3 days, and a span of 3600 seconds gives 0 + 1 = 1.
		if(start_time != 0 && end_time != 0) {
			// times are in seconds; 86400 seconds per day
			mLastDays = (int)((end_time - start_time) / 86400L + 1);
		}
		// A zero count takes the plain month-day branch and skips the year checks below.
		if(mLastDays == 0){
			mApplyInfo =  DateFormatUtils.formatMd(start_time) + "-" + DateFormatUtils.format(end_time, DateFormatUtils.getMd());
		}else{
			// DateUtils is given milliseconds, hence the *1000. The year is shown when the range
			// crosses years or lies outside the current year.
			if(DateUtils.isInSameYear(start_time * 1000, end_time * 1000)){
				if(!DateUtils.isInCurrentYear(start_time * 1000)){
					mApplyInfo = formatBarsYMdX(start_time) + "~" + formatBarsYMdX(end_time);
				}else{
					mApplyInfo = formatBarsMdX(start_time) + "~" + formatBarsMdX(end_time);
				}
			}else{
				mApplyInfo = formatBarsYMdX(start_time) + "~" + formatBarsYMdX(end_time);
			}
		}
		
		// A time_modified of 0 is treated as never modified, so the creation time is shown
		// instead.
		if(time_modified == 0){
			mModifyTime = DateFormatUtils.formatBarsYMdHm(time_create);
		}else{
			mModifyTime = DateFormatUtils.formatBarsYMdHm(time_modified);
		}
	}
	
	/**
	 * Converts seconds to milliseconds and formats with the year-month-day pattern; any Throwable
	 * gives an empty string.
	 */
	protected static String formatBarsYMdX(long time){
		long millis = time * 1000;
		try{
			return DateFormatUtils.getYMd().format(new Date(millis));
		}catch(Throwable e){
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Month-day variant, used only for ranges inside the current year.
	 */
	private static String formatBarsMdX(long time){
		long millis = time * 1000;
		try{
			return DateFormatUtils.getMd().format(new Date(millis));
		}catch(Throwable e){
			e.printStackTrace();
		}
		return "";
	}

	public String getShowDescribeStr(){
		return getTypeContent() + "  " + getApplyInfo();
	}
	
	public String getTypeContent(){
		return typename;
	}
	
	/**
	 * If both strings are empty this returns mApplyInfo, which may be empty or null.
	 */
	public String getApplyInfo() {
		if(!TextUtils.isEmpty(mApplyInfo)){
			return mApplyInfo;
		}
		if(!TextUtils.isEmpty(applyinfo)){
			return applyinfo;
		}
		return mApplyInfo;
	}
	
	public int getLastDays(){
		return mLastDays;
	}

	/**
	 * Appends ":" and the explanation only when one is present.
	 */
	public String getInfo(){
		if(TextUtils.isEmpty(explain)){
			return uname;
		}
		return uname + ":" + explain;
	}
	
	public String getModifyTimeShow(){
		return mModifyTime;
	}
	
	@Override
	public ApprovalProcessDetail getProcessDetail(){
		return process_detail;
	}
	
	@Override
	public void setStatus(String status){
		this.status = status;
		if(process_detail != null){
			process_detail.status = status;
		}
	}
	
	public boolean getIsNeedReadStatus(){
		return false;
	}
	
	/**
	 * One line of the request. The annotation lists both "type" and "type_id" as keys for type.
	 * ext_field starts as an immutable empty list, so callers must not add to it.
	 */
	public static class SubItem implements Serializable, InfoItemGroupFieldsItem.SubDataProtocol{
		
		private static final long serialVersionUID = 1L;
		
		@JsonAnnotation(jsonKey = "type,type_id")
		public String type;
		
		public String typename;
		public String explain;
		public String cost;
		@JsonAnnotation(listItem = String.class)
		public List<String> pics = new ArrayList<String>();
		@JsonAnnotation(listItem = CustomFields.class)
		public List<CustomFields> ext_field = Collections.emptyList();
		@Override
		public List<CustomFields> getCustomFields() {
			return ext_field;
		}
	}

}
