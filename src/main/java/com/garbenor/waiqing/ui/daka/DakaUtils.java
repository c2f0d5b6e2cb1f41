/*
 * Shared helpers for the daka screens: status codes with their label and colour mapping,
 * punch-type labels, the statistics list layout, and alarm and notification calls. Scheduling and
 * cancelling of the main alarms go through the single ISetDakaRemind held in mRemind. The set
 * methods first require function "1" to be bought, while the cancel methods do not. The
 * second-alarm cancels and the notification cancels talk to AlarmManager and NotificationManager
 * directly.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.Constant;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.statistic.CircleItem;
import com.garbenor.waiqing.ui.a.statistic.CircleItemAdapter;
import com.garbenor.waiqing.ui.a.statistic.CircleItemLayoutAdapterWrapper;
import com.garbenor.waiqing.ui.daka.dakainterface.DakaCircleItemTypeColorPlugin;
import com.garbenor.waiqing.ui.daka.dakainterface.DakaTypeLaunchPlugin;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DakaUtils {
	/**
	 * Status codes arrive as strings and are compared with equals, so a null status matches none
	 * of them. Status_All has no is-helper.
	 */
	public static final String Status_All = "0";
	public static final String Status_Normal = "1";
	public static final String Status_Not_CheckIn = "2";
	public static final String Status_Late = "3";
	public static final String Status_LeaveEarly = "4";
	public static final String Status_Time_Error = "5";
	public static final String Status_TuneOff = "6";

	/**
	 * Both IDs are generated once, when the class loads, and stay fixed for the process. The
	 * cancel methods below rely on them matching the IDs of the notifications that were shown.
	 */
	static final int NotifyId_Up = Constant.generateNotificationID();
	static final int NotifyId_Down = Constant.generateNotificationID();

	/**
	 * The one reminder strategy that every set and cancel delegation in this class uses, created
	 * in the static block below.
	 */
	static final ISetDakaRemind mRemind;
	static {
		mRemind = new AlarmRemind();
	}

	
	/**
	 * Returns "2" as soon as any entry has clockin_type "2", and "1" otherwise, including for an
	 * empty list. Example: types ["1","2","1"] give "2".
	 */
	static <T extends ClockInInfo>
	String calculateClockinType(List<T> infoList) {
		for(T info : infoList) {
			if("2".equals(info.clockin_type)) {
				return "2";
			}
		}
		return "1";
	}
	
	/**
	 * In the "2" mode, type 1, type 4 and any type other than 1, 3 and 4 prefix a morning or
	 * afternoon label. Otherwise types 3 and 4 return null, so callers must handle null. Any type
	 * other than 1, 3 and 4 gets the off-work label.
	 */
	static String getDakaTypeDesc(int type,String clockinType) {
		boolean isFourType = isFourClockInType(clockinType);
		if(type == 1) {
			return isFourType ? (WUtils.getString(R.string.daka_time_morning)+WUtils.getString(R.string.daka_work_4))
						: WUtils.getString(R.string.daka_work_4);
		}else if(type == 3){
			return isFourType ? (WUtils.getString(R.string.daka_time_morning)+WUtils.getString(R.string.daka_off_work_4))
					: null;
		}else if(type == 4){
			return isFourType ? (WUtils.getString(R.string.daka_time_afternoon)+ WUtils.getString(R.string.daka_work_4)
					): null;
		}else {
			return isFourType ? (WUtils.getString(R.string.daka_time_afternoon)+WUtils.getString(R.string.daka_off_work_4))
					: WUtils.getString(R.string.daka_off_work_4);
		}
	}
	
	/**
	 * True only for "2"; a null argument gives false.
	 */
	static boolean isFourClockInType(String clockinType) {
		return "2".equals(clockinType);
	}
	
	static boolean isLate(String status){
		return Status_Late.equals(status);
	}
	static boolean isLeaveEarly(String status){
		return Status_LeaveEarly.equals(status);
	}
	static boolean isTimeError(String status){
		return Status_Time_Error.equals(status);
	}
	static boolean isTuneOff(String status){
		return Status_TuneOff.equals(status);
	}

	/**
	 * isGPS is checked before the status, so a non-GPS record always gets the same colour that
	 * late records get. For late, early-leave and time-error statuses, both valid branches return
	 * the same colour. An unknown status falls through to the valid-based pair at the end.
	 */
	static int getStatusToShowStringColor(String status,boolean valid,boolean isGPS){
		if (!isGPS){
			return Color.argb(0xff, 0xe9, 0x7a, 0x0);
		}
		if (DakaUtils.Status_Normal.equals(status)) {
			if(valid){
				return Color.argb(0xff, 228, 245, 253);
			}else{
				return Color.argb(0xff, 0xe9, 0x7a, 0x00);
			}
		}else if(DakaUtils.Status_Not_CheckIn.equals(status)){
			return Color.argb(0xff, 231, 119, 94);
		}else if(DakaUtils.isLate(status)) {
			if(valid){
				return Color.argb(0xff, 0xe9, 0x7a, 0x0);
			}else{
				return Color.argb(0xff, 0xe9, 0x7a, 0x0);
			}
		}else if(DakaUtils.isLeaveEarly(status)) {
			if(valid){
				return Color.argb(0xff, 0xe9, 0x7a, 0x0);
			}else{
				return Color.argb(0xff, 0xe9, 0x7a, 0x0);
			}
		}else if(DakaUtils.isTimeError(status)) {
			if(valid){
				return Color.argb(0xff, 0xe9, 0x7a, 0x0);
			}else{
				return Color.argb(0xff, 0xe9, 0x7a, 0x0);
			}
		}else if(DakaUtils.isTuneOff(status)) {
			return Color.argb(0xff, 228, 245, 253);
		}
		return valid ? Color.argb(0xff, 228, 245, 253) : Color.argb(0xff, 0xff, 0xef, 0xe5);
	}

	/**
	 * When isGPS is false, the location-error text is appended to the late and early-leave labels.
	 * For time error, the plain time string replaces the time-error label. Normal and unknown
	 * statuses give "" with GPS, and the location-error text alone without it. Leave ignores
	 * isGPS.
	 */
	static String statusToShowString(String status,boolean isGPS){
		if (DakaUtils.Status_Normal.equals(status)){
			if (isGPS)
				return "";
			else
				return WUtils.getString(R.string.daka_loc_error);
		}else if(DakaUtils.Status_Not_CheckIn.equals(status)){
			return WUtils.getString(R.string.daka_not_checkin);
		}else if(DakaUtils.isLate(status)) {
			if(isGPS){
				return WUtils.getString(R.string.daka_late);
			}else {
				return WUtils.getString(R.string.daka_late)+ WUtils.getString(R.string.daka_loc_error);
			}
		}else if(DakaUtils.isLeaveEarly(status)) {
			if(isGPS) {
				return WUtils.getString(R.string.daka_leave_early);
			}else {
				return WUtils.getString(R.string.daka_leave_early) + WUtils.getString(R.string.daka_loc_error);
			}
		}else if(DakaUtils.isTimeError(status)) {
			if(isGPS) {
				return WUtils.getString(R.string.daka_time_error);
			}else {
				return WUtils.getString(R.string.time) + WUtils.getString(R.string.daka_loc_error);
			}
		}else if(DakaUtils.isTuneOff(status)) {
			return WUtils.getString(R.string.tune_off);
		}
		if (isGPS)
			return "";
		else
			return WUtils.getString(R.string.daka_loc_error);
	}

	/**
	 * These keys are used as config feature names and also as the preference keys holding each
	 * side's times as a JSON array string (see DakaManager.onConfigChanged).
	 */
	static final String PushKey_Daka_Up = "push_clockin_up";
	static final String PushKey_Daka_Down = "push_clockin_down";
	
	/**
	 * Does nothing if the group or the item is null. Plugins registered for the activity's
	 * function id are asked in order, and only the first one that accepts the group type launches,
	 * with the item id.
	 */
	static void launchDataItem(Activity act,DataGroupAdapter.PosInfo<DataGroup, DataItem> posInfo) {
		
    	if(posInfo.group != null && posInfo.item != null) {
    		for(DakaTypeLaunchPlugin p : FunctionManager.getFunIdPlugins(WUtils.getFunId(act), DakaTypeLaunchPlugin.class)) {
    			if(p.canLaunchRelation(posInfo.group.type)) {
    				p.launchRelationFunctionActivity(act, posInfo.item.id, null);
    				break;
    			}
    		}
    	}
	}
	
	public static void cancelAllUpDakaAlarm() {
		mRemind.cancelAllUpDakaRemind();
	}
	
	static void cancelUpDakaAlarm() {
		mRemind.cancelUpDakaRemind();
	}
	
	/**
	 * Rebuilds a PendingIntent for the same receiver with request code 0, because
	 * AlarmManager.cancel only removes an alarm whose PendingIntent matches by intent and request
	 * code. The up notification is then removed too.
	 */
	static void cancelUpDakaAlarmSecond() {
		Context ctx = XApplication.getApplication();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent in = new Intent(ctx,AlarmDakaUpSecondReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, in, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);
		
		cancelUpDakaNotification();
	}
	
	static void cancelUpDakaNotification() {
		Context ctx = XApplication.getApplication();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NotifyId_Up);
	}
	
	public static void cancelAllDownDakaAlarm() {
		mRemind.cancelAllDownDakaRemind();
	}
	
	static void cancelDownDakaAlarm() {
		mRemind.cancelDownDakaRemind();
	}
	
	/**
	 * Same as the up version, but for AlarmDakaSecondReceiver and NotifyId_Down.
	 */
	static void cancelDownDakaAlarmSecond() {
		Context ctx = XApplication.getApplication();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent in = new Intent(ctx,AlarmDakaSecondReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, in, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);
		
		cancelDownDakaNotification();
	}
	
	static void cancelDownDakaNotification() {
		Context ctx = XApplication.getApplication();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NotifyId_Down);
	}
	
	/**
	 * Returns silently when function "1" is not bought; otherwise both flags pass through
	 * unchanged to mRemind.
	 */
	static void setDakaAlarm(JSONObject jobj,boolean isOnceOnLogin, boolean tune) {
		if (!FunctionManager.getInstance().isBuy("1")) {
			return;
		}
		mRemind.setDakaRemind(jobj,isOnceOnLogin,tune);
	}
	
	static void setDakaAlarmUp(JSONArray array) {
		if (!FunctionManager.getInstance().isBuy("1")) {
			return;
		}
		mRemind.setDakaRemindUp(array);
	}
	
	static void setDakaAlarmDown(JSONArray array) {
		if (!FunctionManager.getInstance().isBuy("1")) {
			return;
		}
		mRemind.setDakaRemindDown(array);
	}
	
	/**
	 * Removes from the array, in place, every entry at or before the latest time of the current
	 * day, and keeps the later ones. Example: with cutoff C, [C-10, C, C+5] becomes [C+5]. A value
	 * that cannot be read as a long throws, which ends the loop, but removals already made stay in
	 * effect.
	 */
	static void resetDakaNotiTimes(JSONArray array) {
		final long time = WUtils.getDayLastSecond(XApplication.getFixSystemTime());//同一天最晚的时间
		try {
			// iterate backwards so removing an entry does not skip the next one
			for(int index = array.length() - 1; index >= 0; index--) {
				long nextTime = array.getLong(index);
				if(nextTime <= time) {
					array.remove(index);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends three sections in order: a 15dp blank, a three-column grid of circle items, and a
	 * right-aligned unit label. The grid adapter is returned so the caller can read the current
	 * selection when refreshing.
	 */
	static CircleItemAdapter createDakaInfoStatisticAdapter(SectionAdapter adapter,final PullToRefreshActivity act) {
		adapter.addSection(new BlankAdapter(WUtils.dipToPixel(15)));
        
        final CircleItemAdapter ciAdapter = new CircleItemAdapter();
        ciAdapter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Object obj = v.getTag();
				if(obj != null && obj instanceof CircleItem) {
					CircleItem item = (CircleItem) obj;
					// Clicking the item that is already selected does nothing. Items with type
					// above 0 and a count of 0 or less cannot be selected, while type 0 is always
					// selectable. A new selection starts a pull-to-refresh.
					if(!item.equals(ciAdapter.getSelectItem())) {
						if(item.type > 0 && item.num <= 0) {
							return;
						}
						ciAdapter.setSelectItem(item);
						act.startRefresh();
					}
				}
			}
		});
        DakaUtils.addCircleItemTypeColor(ciAdapter);
        ciAdapter.addNoNumType(0);
        adapter.addSection(new CircleItemLayoutAdapterWrapper(ciAdapter).setColumnCount(3));
        
        adapter.addSection(new HideableAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The label is built only when no view is offered for reuse, and its text never
				// changes, so a reused view is returned as it is.
				if(convertView == null) {
					TextView textview = new TextView(parent.getContext());
					convertView = textview;
					textview.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
					SystemUtils.setTextColorResId(textview, R.color.gray);
					textview.setGravity(Gravity.RIGHT);
					textview.setMinHeight(WUtils.dipToPixel(30));
					textview.setPadding(0, 0, WUtils.dipToPixel(14), 0);
					textview.setText(R.string.daka_statistic_unit);
				}
				return convertView;
			}
		});
        return ciAdapter;
	}
	
	/**
	 * The fixed colours for types 3, 4, 5, 6, 7 and 12 are added after the plugin colours. A
	 * plugin type equal to one of these therefore gets a second addTypeColor call with the value
	 * set here.
	 */
	static void addCircleItemTypeColor(final CircleItemAdapter ciAdapter) {
		for(DakaCircleItemTypeColorPlugin plugin : FunctionManager.getFunIdPlugins("1", DakaCircleItemTypeColorPlugin.class)) {
			ciAdapter.addTypeColor(plugin.getType(), plugin.getCircleItemTypeColor());
		}
		ciAdapter.addTypeColor(3, 0xFFDB7ACB);
		ciAdapter.addTypeColor(4, 0xFFDB7ACB);
		ciAdapter.addTypeColor(5, 0xFFE95E3F);
		ciAdapter.addTypeColor(6, 0xFFFFAB3E);
		ciAdapter.addTypeColor(7, 0xFFFFAB3E);
		ciAdapter.addTypeColor(12, 0xFFFFAB3E);
	}

	/**
	 * Months 1 to 12 become two-digit, zero-padded strings, for example 7 becomes "07". Any other
	 * value, such as 0 or 13, returns "".
	 */
	public static String convertMonth(int month) {
		String monthString = "";
		switch (month) {
		case 1:
			monthString = "01";
			break;
		case 2:
			monthString = "02";
			break;
		case 3:
			monthString = "03";
			break;
		case 4:
			monthString = "04";
			break;
		case 5:
			monthString = "05";
			break;
		case 6:
			monthString = "06";
			break;
		case 7:
			monthString = "07";
			break;
		case 8:
			monthString = "08";
			break;
		case 9:
			monthString = "09";
			break;
		case 10:
			monthString = "10";
			break;
		case 11:
			monthString = "11";
			break;
		case 12:
			monthString = "12";
			break;
		default:
			break;
		}
		return monthString;

	}
}
