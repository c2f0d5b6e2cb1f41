/*
 * Builds notifications through the platform Notification.Builder and fills in defaults for
 * whichever of title, icon, ticker and importance a caller leaves out. Every buildNotification
 * overload ends in the five-argument buildNotification. Every buildBuilder overload ends in the
 * six-argument buildBuilder, which sets the shared options and registers a notification channel on
 * Android O and later. It applies title, text and content intent only when they are non-null. The
 * default title is the app_name string, the default icon ic_launcher, and the default importance
 * IMPORTANCE_HIGH.
 */
package com.garbenor.compat;

import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.garbenor.core.XApplication;
import com.garbenor.library.R;

public class NotificationCompat {
    
    /**
     * Fills in app_name as title and ic_launcher as icon, with a null ticker.
     */
    public static Notification buildNotification(CharSequence text, PendingIntent pendingIntent){
    	  return buildNotification(XApplication.getApplication().getString(R.string.app_name),
    			  com.garbenor.library.R.drawable.ic_launcher, text,null, pendingIntent);
    }
    
    public static Notification buildNotification(int iconId,CharSequence ticker,CharSequence text, PendingIntent pendingIntent){
  	  return buildNotification(XApplication.getApplication().getString(R.string.app_name),
  			  iconId, text,ticker, pendingIntent);
    }
    
    public static Notification buildNotification(int iconId,CharSequence text, PendingIntent pendingIntent){
    	return buildNotification(XApplication.getApplication().getString(R.string.app_name),
    			iconId,text,null,pendingIntent);
    }
    
    public static Notification buildNotification(CharSequence title,CharSequence text, PendingIntent pendingIntent){
    	return buildNotification(title,
  			  com.garbenor.library.R.drawable.ic_launcher, text,null, pendingIntent);
    }
    
    public static Notification buildNotification(CharSequence title,int resId,CharSequence text, PendingIntent pendingIntent){
    	return buildNotification(title,resId, text, null, pendingIntent);
    }
    
    /**
     * All buildNotification overloads reach this one, so their notifications always get the
     * default IMPORTANCE_HIGH channel importance.
     */
    public static Notification buildNotification(CharSequence title,int resId,CharSequence text,CharSequence ticker, PendingIntent pendingIntent){
    	Builder builder = buildBuilder(title,resId, text,ticker, pendingIntent);
    	return builder.getNotification();
    }
    
    /**
     * The int-first overloads without a ticker pass an empty string as ticker, whereas the
     * buildNotification overloads pass null.
     */
    public static Builder buildBuilder(int iconId,CharSequence text, PendingIntent pendingIntent){
    	return buildBuilder(XApplication.getApplication().getString(R.string.app_name), iconId, text, "", pendingIntent, NotificationManager.IMPORTANCE_HIGH);
    }

    public static Builder buildBuilder(int iconId,CharSequence text, PendingIntent pendingIntent,int importance){
        return buildBuilder(XApplication.getApplication().getString(R.string.app_name), iconId, text, "", pendingIntent, importance);
    }

    public static Builder buildBuilder(int iconId,CharSequence ticker,CharSequence text, PendingIntent pendingIntent){
    	return buildBuilder(XApplication.getApplication().getString(R.string.app_name), iconId, text,ticker, pendingIntent, NotificationManager.IMPORTANCE_HIGH);
    }

    public static Builder buildBuilder(CharSequence title,int resId,CharSequence text,CharSequence ticker, PendingIntent pendingIntent){
        return buildBuilder(title, resId, text, ticker, pendingIntent, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * This and the next overload take the icon first and reorder the arguments into the
     * title-first form; Java picks between them and the title-first versions by whether the first
     * argument is an int or a CharSequence.
     */
    public static Builder buildBuilder(int resid,CharSequence title,CharSequence text,CharSequence ticker, PendingIntent pendingIntent){
        return buildBuilder(title, resid, text, ticker, pendingIntent, NotificationManager.IMPORTANCE_HIGH);
    }

    public static Builder buildBuilder(int resid,CharSequence title,CharSequence text,CharSequence ticker, PendingIntent pendingIntent, int importance){
        return buildBuilder(title, resid, text, ticker, pendingIntent, importance);
    }

    public static Builder buildBuilder(CharSequence title,int resId,CharSequence text,CharSequence ticker, PendingIntent pendingIntent,int importance){
        Context context = XApplication.getApplication();
        // The builder is marked both auto-cancel and ongoing; resId is also decoded as a bitmap
        // from resources to serve as the large icon.
        Builder builder = new Builder(context)
                .setAutoCancel(true)
                .setTicker(ticker)
                .setSmallIcon(resId)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true);
        // This replaces the small icon set from resId above. Every notification built here
        // therefore shows default_ptr_rotate as its small icon, while resId supplies only the
        // large icon.
        builder.setSmallIcon(R.drawable.default_ptr_rotate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name, so every notification built here uses one
            // channel, and createNotificationChannel is called with that same id on every build.
            String CHANNEL_ID = context.getPackageName();
            String CHANNEL_NAME = "消息提醒";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // A null sound makes this channel silent.
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(true); //设置是否显示角标
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            // Below Android O no channel is created or set, so the importance argument has no
            // effect there.
            builder.setChannelId(CHANNEL_ID);
        }
        // A null title, text or intent leaves that field unset instead of passing null to the
        // builder.
        if(title!=null){
            builder.setContentTitle(title);
        }
        if(text!=null){
            builder.setContentText(text);
        }
        if(pendingIntent!=null){
            builder.setContentIntent(pendingIntent);
        }
        return builder;
    }
}
