package com.garbenor.utils;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garbenor.compat.NotificationCompat;
import com.garbenor.core.XApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for views, launching activities, the device and pictures.
 */
public class SystemUtils {

	/**
	 * The launch extra holding the class names (an ArrayList of String) of the plugins that the
	 * launched activity adds to itself.
	 */
	public static final String Extra_PluginClassNames = "plugin_class_names";

	// views

	public static int dipToPixel(Context context, float dip) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics()) + 0.5f);
	}

	public static View inflate(Context context, int layoutId) {
		return LayoutInflater.from(context).inflate(layoutId, null);
	}

	public static void setTextColorResId(TextView tv, int colorResId) {
		tv.setTextColor(tv.getResources().getColor(colorResId));
	}

	public static void setPaddingLeft(View v, int left) {
		v.setPadding(left, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
	}

	public static void setPaddingBottom(View v, int bottom) {
		v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
	}

	/**
	 * The text of the view without leading and trailing blanks; "" when there is none.
	 */
	public static String getTrimText(TextView tv) {
		CharSequence text = tv == null ? null : tv.getText();
		return text == null ? "" : text.toString().trim();
	}

	public static void addEditTextInputFilter(EditText et, InputFilter filter) {
		InputFilter[] old = et.getFilters();
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		filters[old.length] = filter;
		et.setFilters(filters);
	}

	public static void addEditTextLengthFilter(EditText et, int maxLength) {
		addEditTextInputFilter(et, new InputFilter.LengthFilter(maxLength));
	}

	/**
	 * Line breaks typed or pasted into the edit box are dropped.
	 */
	public static void filterEnterKey(EditText et) {
		addEditTextInputFilter(et, new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					char c = source.charAt(i);
					if (c == '\n' || c == '\r') {
						StringBuilder sb = new StringBuilder();
						for (int j = start; j < end; j++) {
							char c2 = source.charAt(j);
							if (c2 != '\n' && c2 != '\r') {
								sb.append(c2);
							}
						}
						return sb.toString();
					}
				}
				return null;
			}
		});
	}

	/**
	 * Shows the popup under the list item, or above it when there is no room below it in the list.
	 */
	public static void showPopupWindowByListItem(PopupWindow popupWindow, ListView listView, View itemView) {
		View content = popupWindow.getContentView();
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int popupHeight = popupWindow.getHeight() > 0 ? popupWindow.getHeight() : content.getMeasuredHeight();
		int[] listPos = new int[2];
		int[] itemPos = new int[2];
		listView.getLocationInWindow(listPos);
		itemView.getLocationInWindow(itemPos);
		int spaceBelow = listPos[1] + listView.getHeight() - (itemPos[1] + itemView.getHeight());
		if (spaceBelow >= popupHeight) {
			popupWindow.showAsDropDown(itemView);
		} else {
			popupWindow.showAsDropDown(itemView, 0, -itemView.getHeight() - popupHeight);
		}
	}

	// launching

	public static void launchActivity(Activity activity, Class<?> cls) {
		launchActivity(activity, cls, null);
	}

	public static void launchActivity(Activity activity, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(activity, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		activity.startActivity(intent);
	}

	public static void launchActivityForResult(Activity activity, Class<?> cls, int requestCode) {
		launchActivityForResult(activity, cls, null, requestCode);
	}

	public static void launchActivityForResult(Activity activity, Class<?> cls, Bundle bundle, int requestCode) {
		Intent intent = new Intent(activity, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Launches with the extra "id".
	 */
	public static void launchIDActivity(Activity activity, Class<?> cls, String id) {
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		launchActivity(activity, cls, bundle);
	}

	public static void launchIDActivityForResult(Activity activity, Class<?> cls, String id, int requestCode) {
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		launchActivityForResult(activity, cls, bundle, requestCode);
	}

	/**
	 * Launches with the extras "id" and "name".
	 */
	public static void launchIDAndNameActivity(Activity activity, Class<?> cls, String id, String name) {
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("name", name);
		launchActivity(activity, cls, bundle);
	}

	/**
	 * Brings an open instance of the activity to the top (closing those above it), else starts it.
	 */
	public static void launchActivityClearTop(Activity activity, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(activity, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		activity.startActivity(intent);
	}

	/**
	 * Starts the activity in a new task, so it works from any context.
	 */
	public static void launchActivityNewTask(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
	}

	/**
	 * An intent that starts the activity from any context and reuses its open instance (the ones
	 * above it closed).
	 */
	public static Intent createSingleTaskIntent(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	public static void launchHome(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	public static void launchGPSSetup(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * Opens the dialer with the number.
	 */
	public static void callPhone(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (phone == null ? "" : phone.trim())));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Destroys the child activity of the group started under the id.
	 */
	public static void destroy(ActivityGroup group, String id) {
		group.getLocalActivityManager().destroyActivity(id, true);
	}

	/**
	 * Adds the plugin class to those the launched activity adds to itself.
	 */
	public static void addPluginClassName(Bundle bundle, Class<?> pluginClass) {
		ArrayList<String> names = bundle.getStringArrayList(Extra_PluginClassNames);
		if (names == null) {
			names = new ArrayList<String>();
		}
		if (!names.contains(pluginClass.getName())) {
			names.add(pluginClass.getName());
		}
		bundle.putStringArrayList(Extra_PluginClassNames, names);
	}

	public static void addPluginClassName(Intent intent, Class<?> pluginClass) {
		ArrayList<String> names = intent.getStringArrayListExtra(Extra_PluginClassNames);
		if (names == null) {
			names = new ArrayList<String>();
		}
		if (!names.contains(pluginClass.getName())) {
			names.add(pluginClass.getName());
		}
		intent.putStringArrayListExtra(Extra_PluginClassNames, names);
	}

	/**
	 * Opens the package installer for the APK; false when the file is missing or nothing opens it.
	 */
	public static boolean install(Context context, File apk) {
		if (apk == null || !apk.exists()) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(FileUriPermissionCompat.adaptUri(context, apk), "application/vnd.android.package-archive");
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// the app and the device

	/**
	 * Whether the app is built debuggable.
	 */
	public static boolean isDebug() {
		Context context = XApplication.getApplication();
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The application's meta-data value under the name, as text; null when there is none.
	 */
	public static String getMetaValue(Context context, String name) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.get(name) != null) {
				return String.valueOf(ai.metaData.get(name));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	/**
	 * The app's folder on the external storage (the internal files folder when there is none).
	 */
	public static String getExternalPath(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * The app's cache folder on the external storage (the internal one when there is none).
	 */
	public static String getExternalCachePath(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Whether no activity of the app is in the foreground.
	 */
	public static boolean isInBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return true;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (info.processName.equals(context.getPackageName())) {
				return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return true;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Whether the mobile network goes through a WAP proxy (the system's default proxy host is set
	 * on a mobile connection).
	 */
	public static boolean isWapNet() {
		NetworkInfo info = getActiveNetworkInfo(XApplication.getApplication());
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		String extra = info.getExtraInfo();
		return extra != null && extra.toLowerCase().contains("wap")
				&& !TextUtils.isEmpty(android.net.Proxy.getDefaultHost());
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isGPSEnable(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Whether the developer setting "allow mock locations" is on.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isMockGPSSettingOpen(Context context) {
		String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
		return value != null && !"0".equals(value);
	}

	public static Notification getNotification(String content, PendingIntent pendingIntent) {
		return NotificationCompat.buildNotification(content, pendingIntent);
	}

	public static Notification getNotification(String title, int iconId, String content, String ticker,
			PendingIntent pendingIntent) {
		return NotificationCompat.buildNotification(title, iconId, content, ticker, pendingIntent);
	}

	// values

	/**
	 * The number in the text; 0 when it is none.
	 */
	public static int safeParseInt(String s) {
		return (int) safeParseLong(s);
	}

	/**
	 * The number in the text (a decimal one cut to its whole part); 0 when it is none.
	 */
	public static long safeParseLong(String s) {
		if (s == null) {
			return 0;
		}
		s = s.trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/**
	 * Whether the name contains the filter text, ignoring case.
	 */
	public static boolean nameFilter(String name, String filter) {
		if (TextUtils.isEmpty(filter)) {
			return true;
		}
		return name != null && name.toLowerCase().contains(filter.toLowerCase());
	}

	public static String throwableToString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public static byte[] objectToByteArray(Object o) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(o);
		oos.close();
		return bos.toByteArray();
	}

	/**
	 * URL-encodes each segment of the path, keeping the "/" between them; blanks become "%20".
	 */
	public static String encodeUrlPath(String path) {
		if (path == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		String[] segments = path.split("/", -1);
		try {
			for (int i = 0; i < segments.length; i++) {
				if (i > 0) {
					sb.append('/');
				}
				sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	// pictures

	/**
	 * The picture, decoded at a power-of-two sample size that keeps it at least reqWidth x
	 * reqHeight when it is larger.
	 */
	public static Bitmap decodeSampledBitmapFromFilePath(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The clockwise rotation (0, 90, 180, 270) that the picture's EXIF orientation asks for.
	 */
	public static int getPictureExifRotateAngle(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (o) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/**
	 * Writes the picture, scaled down to fit maxWidth x maxHeight, as JPEG to dstPath; true on
	 * success.
	 */
	public static boolean compressBitmapFile(String srcPath, String dstPath, int maxWidth, int maxHeight) {
		Bitmap bmp = decodeSampledBitmapFromFilePath(srcPath, maxWidth, maxHeight);
		if (bmp == null) {
			return false;
		}
		bmp = scaleToFit(bmp, maxWidth, maxHeight);
		return FileHelper.saveBitmapToFile(dstPath, bmp, 80);
	}

	/**
	 * Like compressBitmapFile, and the picture is turned upright by its EXIF orientation.
	 */
	public static boolean handlePictureExif(String srcPath, String dstPath, int maxWidth, int maxHeight) {
		int degrees = getPictureExifRotateAngle(srcPath);
		Bitmap bmp = decodeSampledBitmapFromFilePath(srcPath, maxWidth, maxHeight);
		if (bmp == null) {
			return false;
		}
		bmp = rotateBitmap(scaleToFit(bmp, maxWidth, maxHeight), degrees);
		return FileHelper.saveBitmapToFile(dstPath, bmp, 80);
	}

	private static Bitmap scaleToFit(Bitmap bmp, int maxWidth, int maxHeight) {
		if (maxWidth <= 0 || maxHeight <= 0) {
			return bmp;
		}
		float scale = Math.min((float) maxWidth / bmp.getWidth(), (float) maxHeight / bmp.getHeight());
		if (scale >= 1) {
			return bmp;
		}
		return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
				Math.max(1, Math.round(bmp.getHeight() * scale)), true);
	}

	/**
	 * Adds a copy of the picture to the gallery (Pictures) under the display name.
	 */
	public static void saveImageToGallery(Context context, String srcPath, String displayName) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			return;
		}
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(srcPath);
			os = cr.openOutputStream(uri);
			if (os != null) {
				FileHelper.copyFile(os, is);
			}
		} catch (IOException e) {
			e.printStackTrace();
			cr.delete(uri, null, null);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
