/*
 * Handles the second down-alarm broadcast, and acts only while a user is logged in. When
 * clock_time is present, broadcasts that arrive outside a one-minute window after it are dropped.
 * Otherwise it posts an auto-cancelling notification that opens MainActivity, optionally vibrates
 * and plays a sound according to the IM settings, and then calls AlarmDakaActivity.launch while
 * holding a wake lock.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garbenor.common.voice.SoundPlayManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.WakeLocker;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMConfigManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.R;
import com.garbenor.waiqing.activity.main.MainActivity;

public class AlarmDakaSecondReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(XApplication.IsLogined()){
			// A missing extra reads as 0, which skips the freshness check entirely.
			long compare_time = intent.getLongExtra("clock_time", 0);
			if(compare_time > 0){
				long time = SystemClock.elapsedRealtime();
				// Passes only when now is 0 to 60000 ms past clock_time. Example: now 1,030,000
				// against clock_time 1,000,000 gives 30,000, which is accepted.
				long removeTime = time - compare_time;
				long threshold = 60000;
				if(removeTime < 0 || removeTime >threshold){
					FileLogger.getInstance("daka_alarm").log("alarm down second ignore onReceive, clock_time:"+compare_time);
					return;
				}
			}
			NotificationManager notificationManager = (NotificationManager) context
			        .getSystemService(Context.NOTIFICATION_SERVICE);
	    	Intent i = new Intent(context,MainActivity.class);
	    	// The NEW_TASK flag is needed to start an activity from this non-activity context, and
	    	// CLEAR_TOP reuses an existing MainActivity.
	    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	PendingIntent pendingIntent = PendingIntent.getActivity(context,0,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
	        Notification notification = SystemUtils.getNotification(context.getString(R.string.daka_alarm_tip2), pendingIntent);
	        // This assignment replaces, rather than adds to, any flags that getNotification set.
	        notification.flags = Notification.FLAG_AUTO_CANCEL;
	        if(IMConfigManager.getInstance().isReceiveNewMessageVibrateNotify()){
				// Vibration is added only when the IM vibrate setting is on; otherwise the
				// defaults from getNotification stay.
				notification.defaults = Notification.DEFAULT_VIBRATE;
			}
			
	        // A fixed id means a repeat broadcast replaces the earlier notification.
	        // AlarmDakaActivity.onDestroy cancels it by this same id.
	        notificationManager.notify(DakaUtils.NotifyId_Down, notification);
	        if(IMConfigManager.getInstance().isReceiveNewMessageSoundNotify()){
	        	SoundPlayManager.playSound(R.raw.daka_alarm);
	        	FileLogger.getInstance("daka_alarm").log("alarm down second playSound");
	        }
			
	        try {
	        	FileLogger.getInstance("daka_alarm").log("alarm down second launch AlarmDakaActivity");
				// The wake lock covers the launch, and the finally block releases it even if
				// launch throws.
				WakeLocker.acquire(context);
				AlarmDakaActivity.launch(context,R.string.daka_alarm_dialog_tip2);
			} finally{
				WakeLocker.release();
			}
		}else{
			FileLogger.getInstance("daka_alarm").log("alarm down second ignore onReceive");
		}
	}

	
}
