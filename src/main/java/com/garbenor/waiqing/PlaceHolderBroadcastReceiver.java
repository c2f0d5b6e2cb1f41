/*
 * Receiver that dispatches each intent, by its action, to a handler kept in a static map. A helper
 * schedules an exact wake-up alarm aimed at this receiver. Handlers must be registered before a
 * matching broadcast arrives, and registrations last as long as the process.
 */
package com.garbenor.waiqing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class PlaceHolderBroadcastReceiver extends BroadcastReceiver{

	private static HashMap<String, PlaceHolderReceiverHandler> mapActionToReceiverHandler;
	
	public static void registerPlaceHolderReceiverHandler(String action,PlaceHolderReceiverHandler handler){
		if(mapActionToReceiverHandler == null){
			mapActionToReceiverHandler = new HashMap<String, PlaceHolderBroadcastReceiver.PlaceHolderReceiverHandler>();
		}
		// One handler per action; registering the same action again replaces the earlier handler.
		mapActionToReceiverHandler.put(action, handler);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A null or empty action, or one with no handler, is ignored. The handler's boolean result
		// is not read.
		if(!TextUtils.isEmpty(action)){
			PlaceHolderReceiverHandler placeHolderReceiverHandler = mapActionToReceiverHandler.get(action);
			if(placeHolderReceiverHandler != null){
				placeHolderReceiverHandler.onHandleReceiver(context, intent);
			}
		}
	}
	
	/**
	 * ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, so the base is
	 * elapsedRealtime, not wall-clock time. The delay is in ms; for example, 60000 fires one
	 * minute later. An equal PendingIntent replaces any earlier alarm set through this method.
	 */
	static void setAlarm(Context context,long delay){
		Intent i = new Intent(context, PlaceHolderBroadcastReceiver.class);
		WUtils.setExactAndAllowWhileIdle((AlarmManager)context.getSystemService(Context.ALARM_SERVICE), 
				AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				SystemClock.elapsedRealtime() + delay, 
				PendingIntent.getBroadcast(context, 0, i,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}
	
	public interface PlaceHolderReceiverHandler{
		/**
		 * Returns a boolean that onReceive ignores.
		 */
		public boolean onHandleReceiver(Context context, Intent intent);
	}
}
