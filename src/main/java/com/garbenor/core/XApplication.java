package com.garbenor.core;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.garbenor.common.web.OnJumpOpenWebHandler;
import com.garbenor.common.web.SimpleWebActivity;
import com.garbenor.core.bmp.XBitmapProvider;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.module.HttpLoginListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * The base of the app's Application: holds the managers (plugins and listeners found by type),
 * the main thread handler and a background pool, the http login state, and tells the event
 * listeners when the app goes to the background and comes back (EventCode.AppBackground /
 * AppForceground).
 */
public class XApplication extends Application {

	private static XApplication				sApplication;
	private static Handler					sMainThreadHandler;
	private static final ExecutorService	sBackgroundExecutor = Executors.newCachedThreadPool(new XThreadFactory("XApplication"));
	private static final PluginHelper<Object> sManagers = new PluginHelper<Object>();
	private static final Logger				sLogger = Logger.getLogger("XApplication");

	private static JSONObject	sLoginJSON;
	private static String		sLocalUser;
	private static String		sHttpBaseUrl = "";

	private int mStartedActivityCount;

	@Override
	public void onCreate() {
		super.onCreate();
		sApplication = this;
		AndroidEventManager.getInstance().registerEventRunner(EventCode.HTTP_Download, new XHttpRunner.DownloadRunner());
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				if (mStartedActivityCount++ == 0) {
					AndroidEventManager.getInstance().runEvent(EventCode.AppForceground);
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				if (mStartedActivityCount > 0 && --mStartedActivityCount == 0) {
					AndroidEventManager.getInstance().runEvent(EventCode.AppBackground);
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				ActivityLaunchManager.getInstance().setCurrentActivity(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				ActivityLaunchManager.getInstance().clearCurrentActivity(activity);
			}
		});
	}

	public static XApplication getApplication() {
		return sApplication;
	}

	public static synchronized Handler getMainThreadHandler() {
		if (sMainThreadHandler == null) {
			sMainThreadHandler = new Handler(Looper.getMainLooper());
		}
		return sMainThreadHandler;
	}

	public static Logger getLogger() {
		return sLogger;
	}

	/**
	 * The time of this device, in milliseconds.
	 */
	public static long getFixSystemTime() {
		return System.currentTimeMillis();
	}

	public static void runOnBackground(Runnable r) {
		sBackgroundExecutor.execute(r);
	}

	/**
	 * Runs r at once on the main thread, else posts it there.
	 */
	public static void runOnUIThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			getMainThreadHandler().post(r);
		}
	}

	public static int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	private static DisplayMetrics getDisplayMetrics() {
		return sApplication.getResources().getDisplayMetrics();
	}

	public static void addManager(Object manager) {
		sManagers.addManager(manager);
	}

	public static void removeManager(Object manager) {
		sManagers.removeManager(manager);
	}

	public static <T> Collection<T> getManagers(Class<T> cls) {
		return sManagers.getManagers(cls);
	}

	public static <T> T getLastManager(Class<T> cls) {
		return sManagers.getLastManager(cls);
	}

	public static ImageLoader getImageLoader() {
		return XBitmapProvider.getImageLoader();
	}

	public static void setBitmap(ImageView iv, String url, int defaultResId) {
		XBitmapProvider.setBitmap(iv, url, defaultResId);
	}

	/**
	 * Shows the picture file in iv; false when it can't be read.
	 */
	public static boolean setBitmapFromFile(ImageView iv, String file) {
		Bitmap bmp = decodeSampledBitmap(file, Math.max(getScreenWidth(), getScreenHeight()));
		if (bmp == null) {
			return false;
		}
		iv.setImageBitmap(bmp);
		return true;
	}

	/**
	 * The picture file decoded at the largest power-of-two reduction that keeps its longer side at
	 * least maxSize; null when it can't be read.
	 */
	static Bitmap decodeSampledBitmap(String file, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file, options);
	}

	public static void pauseImageLoader() {
		getImageLoader().pause();
	}

	public static void resumeImageLoader() {
		getImageLoader().resume();
	}

	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm == null || pm.isInteractive();
	}

	public static boolean checkExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Keeps the result of an http login: the json, and its "uid" as the local user.
	 */
	public static void Login(JSONObject json) {
		sLoginJSON = json;
		sLocalUser = json == null ? null : json.optString("uid", null);
	}

	/**
	 * Forgets the http login.
	 */
	public static void Logout() {
		sLoginJSON = null;
		sLocalUser = null;
	}

	public static boolean IsLogined() {
		return sLocalUser != null && sLocalUser.length() > 0;
	}

	public static String GetLocalUser() {
		return sLocalUser;
	}

	/**
	 * The base url of the server the app works with (set when a server is chosen).
	 */
	public static String GetHttpBaseUrl() {
		return sHttpBaseUrl;
	}

	public static void SetHttpBaseUrl(String url) {
		sHttpBaseUrl = url == null ? "" : url;
	}

	public JSONObject getLoginJSON() {
		return sLoginJSON;
	}

	/**
	 * Tells the HttpLoginListener managers of a successful http login.
	 */
	public void notifyHttpLogin(Event event, JSONObject json) {
		for (HttpLoginListener l : getManagers(HttpLoginListener.class)) {
			l.onHttpLogined(event, json);
		}
	}

	/**
	 * Whether a mock location app is at work; the app overrides it with its check.
	 */
	public boolean isLocateMocking() {
		return false;
	}

	/**
	 * The unread count shown on the launcher icon; the app overrides it.
	 */
	public int getLauncherUnreadCount() {
		return 0;
	}

	/**
	 * Opens url in a web page: a OnJumpOpenWebHandler manager may take it, else SimpleWebActivity
	 * shows it.
	 */
	public void jumpToWeb(Activity activity, String url, String title) {
		for (OnJumpOpenWebHandler h : getManagers(OnJumpOpenWebHandler.class)) {
			if (h.jumpToWeb(activity, url, title)) {
				return;
			}
		}
		Intent intent = new Intent(activity, SimpleWebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		activity.startActivity(intent);
	}

	/**
	 * Gets a location from the app's own source, for when a map SDK failed; false: there is none
	 * (the listener is then not called).
	 */
	public boolean getLocation(com.garbenor.map.XLocationManager.OnGetLocationListener listener, String scene) {
		return false;
	}

	public int buildFocegroundId() {
		return 1111;
	}

	/**
	 * The notification a foreground service of the app shows: the app's name, on a silent channel.
	 */
	public Notification buildFocegroundNotification() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			String channelId = getPackageName() + ".foreground";
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm.getNotificationChannel(channelId) == null) {
				NotificationChannel channel = new NotificationChannel(channelId,
						getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW);
				channel.setSound(null, null);
				nm.createNotificationChannel(channel);
			}
			builder = new Notification.Builder(this, channelId);
		} else {
			builder = new Notification.Builder(this);
		}
		return builder.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setWhen(System.currentTimeMillis())
				.build();
	}
}
