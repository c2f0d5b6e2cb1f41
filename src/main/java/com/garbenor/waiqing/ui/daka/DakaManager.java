/*
 * Keeps the device's punch-in ("up") and punch-out ("down") alarms in step with the server and
 * with the user's notification settings. The constructor subscribes to the daka, tune-off,
 * class-update and alarm events, observes IM config changes, and hooks a foreground listener into
 * the application lifecycle. Login sets alarms from the login response and user release cancels
 * them. Each successful server event clears both alarm sets and rebuilds them from the returned
 * JSON. A return to the foreground (at most once an hour) or a page refresh asks the server for
 * fresh punch times; the class also adds a report settings item, two notification toggles and a
 * URL override.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Activity;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.core.module.HttpLoginListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.im.IMConfigManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.settings.FunctionMessageNotifyUIPlugin;
import com.garbenor.waiqing.settings.SettingNewMessageNotifyActivity;
import com.garbenor.waiqing.ui.a.web.WebUrlOverridePlugin;
import com.garbenor.waiqing.ui.managereport.ManageReportSetActivity;
import com.garbenor.waiqing.ui.managereport.ManageReportSetPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.web.DakaAlarmRefreshIntercepter;

import org.json.JSONException;
import org.json.JSONObject;

public class DakaManager implements HttpLoginListener, UserReleaseListener, EventManager.OnEventListener, 
		IMConfigManager.ConfigObserver, WebUrlOverridePlugin, ManageReportSetPlugin, FunctionMessageNotifyUIPlugin,
		ForegroundCallbacks.AppForegroundStatusListener, DakaAlarmRefreshIntercepter{

	/**
	 * Starts at 0, so the first foreground after launch always passes the hourly check in
	 * onAppForeground.
	 */
	private long lastDakaAlarmUpdatedTimestamp;
	/**
	 * Milliseconds, compared against XApplication.getFixSystemTime(); 3,600,000 fits easily in an
	 * int.
	 */
	private static final int DAKA_ALARM_UPDATE_INTERVAL  = 60 * 60 * 1000; // 1h
	
	public DakaManager(){
		AndroidEventManager.getInstance().addEventListener(WQEventCode.HTTP_Daka, this);
		AndroidEventManager.getInstance().addEventListener(WQEventCode.HTTP_TuneOff, this);
		
		//考勤班次 切换考勤班次后，完成端上闹钟的重设
		AndroidEventManager.getInstance().addEventListener(DakaURL.CLASS_UPDATE_CLASS, this);
		IMConfigManager.getInstance().registerConfigObserver(this);
		//考勤班次 - 点击下次打卡时间
		AndroidEventManager.getInstance().registerEventRunner(DakaURL.CLASS_DAKA_ALARM, new SimpleRunner(DakaURL.CLASS_DAKA_ALARM));
		AndroidEventManager.getInstance().addEventListener(DakaURL.CLASS_DAKA_ALARM, this);
		
		// With this manager as its listener, the callbacks report app foreground and background
		// transitions to onAppForeground and onAppBackground.
		ForegroundCallbacks foregroundCallbacks = new ForegroundCallbacks();
		foregroundCallbacks.setAppForegroundStatusListener(this);
		XApplication.getApplication().registerActivityLifecycleCallbacks(foregroundCallbacks);

	}
	
	@Override
	public void onUserRelease(String userId) {
		DakaUtils.cancelAllDownDakaAlarm();
		DakaUtils.cancelAllUpDakaAlarm();
	}

	@Override
	public void onHttpLogined(Event event,JSONObject jobj) {
		// Login passes true as the first flag, unlike every handler in onEventRunEnd, which passes
		// false.
		DakaUtils.setDakaAlarm(jobj, true,false);
	}

	@Override
	public void onEventRunEnd(Event event) {
		// The two HTTP events are matched by integer code; the two class events below are matched
		// by string code.
		if(event.getEventCode() == WQEventCode.HTTP_Daka){
			if(event.isSuccess()){
				// Both alarm sets are cleared before rebuilding, so times from an earlier schedule
				// don't linger next to the new ones.
				DakaUtils.cancelAllUpDakaAlarm();
				DakaUtils.cancelAllDownDakaAlarm();
				JSONObject jsonObject = event.findReturnParam(JSONObject.class);
				JSONObject click_next_time = null;
				try {
					// The returned click_next_time object is copied under click_next_time_new
					// before setDakaAlarm reads the JSON. If the key is missing or not an object,
					// the exception is only logged and setDakaAlarm still runs on the unchanged
					// object.
					click_next_time = jsonObject.getJSONObject("click_next_time");
					jsonObject.putOpt("click_next_time_new", click_next_time);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				DakaUtils.setDakaAlarm(jsonObject,false,false);
			}
		}else if (event.getEventCode() == WQEventCode.HTTP_TuneOff) {
			if(event.isSuccess()){
				DakaUtils.cancelAllUpDakaAlarm();
				DakaUtils.cancelAllDownDakaAlarm();
				// Tune-off skips the click_next_time copy and is the only caller that passes true
				// as the last flag.
				DakaUtils.setDakaAlarm(event.findReturnParam(JSONObject.class), false,true);
			}
		}else if (event.getStringCode().equals(DakaURL.CLASS_UPDATE_CLASS) && event.isSuccess()){
			JSONObject jsonObject = event.findReturnParam(JSONObject.class);
			DakaUtils.cancelAllUpDakaAlarm();
			DakaUtils.cancelAllDownDakaAlarm();

			JSONObject click_next_time = null;
			try {
					click_next_time = jsonObject.getJSONObject("click_next_time");
					jsonObject.putOpt("click_next_time_new", click_next_time);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			DakaUtils.setDakaAlarm(jsonObject,false,false);

		}else if (event.getStringCode().equals(DakaURL.CLASS_DAKA_ALARM) && event.isSuccess()){
			DakaUtils.cancelAllUpDakaAlarm();
			DakaUtils.cancelAllDownDakaAlarm();

			JSONObject jsonObject = event.findReturnParam(JSONObject.class);
			JSONObject click_next_time = null;
			try {
				click_next_time = jsonObject.getJSONObject("click_next_time");
				jsonObject.putOpt("click_next_time_new", click_next_time);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			DakaUtils.setDakaAlarm(jsonObject, false,false);
		}
	}

	@Override
	public void onAddSetItem(ManageReportSetActivity activity) {
		// Adds a "presence" entry to the report settings screen, with its icon and the daka report
		// label.
		activity.registerSetItem("presence",
				FunUtils.getIcon("1"),
				WUtils.getString(R.string.manage_report_daka), true);
	}

	@Override
	public void buildNotifyUIBuilder(SettingNewMessageNotifyActivity.NotifyUIBuilder builder) {
		// These keys also serve as the feature names handled in onConfigChanged, so toggling
		// either item changes only that direction's alarms.
		builder.addInfoItem(DakaUtils.PushKey_Daka_Up, WUtils.getString(R.string.daka_work)+WUtils.getString(R.string.remind))
		.addInfoItem(DakaUtils.PushKey_Daka_Down, WUtils.getString(R.string.daka_off_work)+WUtils.getString(R.string.remind))
		.setNewSection(true);
	}
	
	@Override
	public void onConfigChanged(String feature, String value) {
		if (DakaUtils.PushKey_Daka_Up.equals(feature)) {
			// When enabled, the alarms are rebuilt from the JSON array text stored under the same
			// key. If nothing is stored, no alarm is set. Disabling cancels only the matching
			// direction.
			if (IMConfigManager.toBoolean(value)) {
				String ringtone = SharedPreferenceDefine.getStringValue(feature, null);
				if (!TextUtils.isEmpty(ringtone)) {
					DakaUtils.setDakaAlarmUp(WUtils.safeToJsonArray(ringtone));
				}
			}else {
				DakaUtils.cancelAllUpDakaAlarm();
			}
		}else if (DakaUtils.PushKey_Daka_Down.equals(feature)) {
			if (IMConfigManager.toBoolean(value)) {
				String ringtone = SharedPreferenceDefine.getStringValue(feature, null);
				if (!TextUtils.isEmpty(ringtone)) {
					DakaUtils.setDakaAlarmDown(WUtils.safeToJsonArray(ringtone));
				}
			}else {
				DakaUtils.cancelAllDownDakaAlarm();
			}
		}
	}

	@Override
	public boolean onOverrideUrlLoading(Activity activity, String url) {
		if(url.startsWith("xbwq://navigate.native.attendance_detail")) {
			SystemUtils.launchActivity(activity, CheckInRecordTabActivity.class);
			// Returning true tells the web view the URL was handled natively; any other URL
			// returns false and loads normally.
			return true;
		}
		return false;
	}

	@Override
	public void onAppForeground() {
		// Nothing is refreshed unless FunctionManager reports function "1" as bought.
		if (!FunctionManager.getInstance().isBuy("1")) {
			return;
		}
		// Throttles refreshes to one per hour. If the last push happened at time T, a foreground
		// at T+3,000,000 ms does nothing, while one at T+3,700,000 ms stores the new time and
		// pushes the alarm request.
		if (lastDakaAlarmUpdatedTimestamp + DAKA_ALARM_UPDATE_INTERVAL < XApplication.getFixSystemTime()) {
			lastDakaAlarmUpdatedTimestamp = XApplication.getFixSystemTime();
			AndroidEventManager.getInstance().pushEvent(DakaURL.CLASS_DAKA_ALARM);
		}
	}

	/**
	 * A page's xb_daka_alarm_refresh: asks the server for the next punch times again, which set
	 * the alarms anew.
	 */
	@Override
	public boolean refresh(BaseActivity activity) {
		// Unlike onAppForeground, this is not throttled or checked against the purchase state, and
		// it always reports the refresh as handled.
		AndroidEventManager.getInstance().pushEvent(DakaURL.CLASS_DAKA_ALARM);
		return true;
	}

	@Override
	public void onAppBackground() {

	}
}
