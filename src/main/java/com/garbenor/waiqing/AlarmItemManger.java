package com.garbenor.waiqing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;

import java.util.HashMap;
import java.util.Map;

/**
 * Reminders at a time: each kind of reminder has its table (kept in XDB), an alarm of the system
 * per reminder, and a handler registered for the table that the alarm's intent (the reminder's
 * extras, its time and action) is handed to when it goes off; a reminder that went off is dropped.
 */
public class AlarmItemManger {

	public static interface AlarmReceiverIntentHandler {
		public void onHandleAlarmReceiverIntent(Context context, Intent intent, long time, String action);
	}

	static final String Extra_Table = "alarm_table";
	static final String Extra_Id = "alarm_id";
	static final String Extra_Time = "alarm_time";

	private static final AlarmItemManger sInstance = new AlarmItemManger();

	private final HashMap<String, AlarmReceiverIntentHandler> mMapTableToHandler = new HashMap<String, AlarmReceiverIntentHandler>();

	public static AlarmItemManger getInstance() {
		return sInstance;
	}

	public synchronized void registerAlarmReceiverIntentHandler(String tableName, AlarmReceiverIntentHandler handler) {
		mMapTableToHandler.put(tableName, handler);
	}

	synchronized AlarmReceiverIntentHandler getHandler(String tableName) {
		return mMapTableToHandler.get(tableName);
	}

	/**
	 * Keeps the reminder (one of the same id is replaced) and sets its alarm; the action, when
	 * given, is the alarm intent's action.
	 */
	public void addAlarm(String tableName, AlarmItem item, String action) {
		XDB.getInstance().updateOrInsert(tableName, item, true);
		Context context = XApplication.getApplication();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, item.mTime, buildPendingIntent(context, tableName, item, action));
	}

	public void removeAlarm(String tableName, String id, String action) {
		AlarmItem item = XDB.getInstance().readById(tableName, id, true);
		if (item != null) {
			cancel(tableName, item, action);
		}
	}

	/**
	 * Removes the reminders whose id is like the pattern (SQL LIKE: "%" any text).
	 */
	public void removeAlarmLike(String tableName, String idLike) {
		HashMap<String, AlarmItem> items = XDB.getInstance().readAllToMapIdLike(tableName, idLike, true);
		for (AlarmItem item : items.values()) {
			cancel(tableName, item, null);
		}
	}

	public void removeAllAlarmIdStartWith(String tableName, String idPrefix) {
		removeAlarmLike(tableName, idPrefix + "%");
	}

	private void cancel(String tableName, AlarmItem item, String action) {
		Context context = XApplication.getApplication();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(buildPendingIntent(context, tableName, item, action));
		XDB.getInstance().delete(tableName, item.getId(), true);
	}

	/**
	 * The alarm's intent: one per table and reminder id (its data), carrying the reminder's
	 * extras.
	 */
	private static PendingIntent buildPendingIntent(Context context, String tableName, AlarmItem item, String action) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setData(Uri.parse("alarmitem://" + Uri.encode(tableName) + "/" + Uri.encode(item.getId())));
		if (action != null) {
			intent.setAction(action);
		}
		for (Map.Entry<String, String> e : item.mExtras.entrySet()) {
			intent.putExtra(e.getKey(), e.getValue());
		}
		intent.putExtra(Extra_Table, tableName);
		intent.putExtra(Extra_Id, item.getId());
		intent.putExtra(Extra_Time, item.mTime);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Receives the alarms: the reminder goes to its table's handler and is dropped.
	 */
	public static class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String tableName = intent.getStringExtra(Extra_Table);
			String id = intent.getStringExtra(Extra_Id);
			XDB.getInstance().delete(tableName, id, true);
			AlarmReceiverIntentHandler handler = getInstance().getHandler(tableName);
			if (handler != null) {
				handler.onHandleAlarmReceiverIntent(context, intent, intent.getLongExtra(Extra_Time, 0), intent.getAction());
			}
		}
	}
}
