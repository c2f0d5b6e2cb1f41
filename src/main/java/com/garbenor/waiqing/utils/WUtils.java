package com.garbenor.waiqing.utils;

import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.nineoldandroids.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import com.garbenor.core.ToastManager;
import android.widget.RelativeLayout;
import android.widget.LinearLayout;
import android.widget.ImageView;

import com.garbenor.common.LookPhotosActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.BaseScreen;
import com.amap.api.location.AMapLocation;
import com.garbenor.core.XApplication;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.offline.OfflineUtils;
import com.garbenor.waiqing_core.R;
import com.garbenor.web.map.SimpleLocation;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import it.sephiroth.android.library.widget.HListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's small helpers: resources, views, the function context of a screen (its intent
 * extras), JSON and number parsing that gives a default instead of failing, day boundaries.
 */
public class WUtils {

	private static final String TAG = "WUtils";

	public static String getString(int resId){
		return XApplication.getApplication().getString(resId);
	}

	public static String getString(int resId, Object... formatArgs){
		return XApplication.getApplication().getString(resId, formatArgs);
	}

	public static String getQuantityString(int resId, int quantity, Object... formatArgs){
		return XApplication.getApplication().getResources().getQuantityString(resId, quantity, formatArgs);
	}

	public static int getColor(int resId){
		return XApplication.getApplication().getResources().getColor(resId);
	}

	public static ColorStateList getColorStateList(int resId){
		return XApplication.getApplication().getResources().getColorStateList(resId);
	}

	/**
	 * The space in pixels between the bottom of view and the bottom of parent (view inside parent).
	 */
	public static int getViewBottomSpace(View view, View parent){
		int[] v = new int[2];
		int[] p = new int[2];
		view.getLocationInWindow(v);
		parent.getLocationInWindow(p);
		return (p[1] + parent.getHeight()) - (v[1] + view.getHeight());
	}

	public static int dipToPixel(int dip){
		return SystemUtils.dipToPixel(XApplication.getApplication(), dip);
	}

	public static ForegroundColorSpan buildForegroundColorSpan(int colorResId){
		return new ForegroundColorSpan(getColor(colorResId));
	}

	public static void logd(String tag, String msg){
		Log.d(tag, msg);
	}

	// ---- the function context of a screen (intent extras handed on at each launch)

	public static String getFunId(Activity activity){
		return activity.getIntent().getStringExtra("fun_id");
	}

	/**
	 * A value a form screen keeps for its function under key (the tag "funId_key").
	 */
	public static Object getActivityFunTag(FieldsBaseActivity activity,String key){
		return activity.getTag(PhotoFieldsItem.formatWaterTagId(getFunId(activity), key));
	}

	/**
	 * Whether a list screen's filter items follow the function's custom fields (the function uses
	 * them and the screen was not opened with "find_use_custom" false).
	 */
	public static boolean isFilterItemUseCustomFields(BaseActivity activity){
		FunctionConfiguration configuration = FunctionManager.getFunctionConfiguration(getFunId(activity));
		return configuration.isUseCustomFields()
				&& activity.getIntent().getBooleanExtra("find_use_custom", true);
	}

	/**
	 * The tab bar at the bottom of the activity (see TabButtonAdapter.initBottomTabUI).
	 */
	public static TabButtonAdapter initBottomTabUI(Activity activity){
		return TabButtonAdapter.initBottomTabUI(activity);
	}

	/**
	 * Says that the named offline data has not been downloaded (see OfflineUtils).
	 */
	public static void showNoDownloadDialog(BaseActivity activity, String name, boolean finish){
		OfflineUtils.showNoDownloadDialog(activity, name, finish);
	}

	/**
	 * Adds to items the rows of each custom field (with its value), as the type shows them.
	 */
	public static void buildInfoItemsByCustomFields(BaseActivity activity, List<CustomFields> cfs,
			List<InfoItemAdapter.InfoItem> items, ItemUIType type){
		if(cfs == null){
			return;
		}
		for(CustomFields cf : cfs){
			items.addAll(CustomFieldsManager.getInstance().buildInfoItems(activity, cf, type));
		}
	}

	public static String getParentFunId(Activity activity){
		return activity.getIntent().getStringExtra("parent_fun_id");
	}

	public static String getPartId(Activity activity){
		return activity.getIntent().getStringExtra("part_id");
	}

	public static String getTemplateId(Activity activity){
		return activity.getIntent().getStringExtra("templateId");
	}

	public static int getViewType(Activity activity){
		return activity.getIntent().getIntExtra("plan_type", 0);
	}

	public static boolean isOfflineMode(Activity activity){
		return activity.getIntent().getBooleanExtra("offline", false);
	}

	public static String getActivityId(Intent intent){
		return intent.getStringExtra("activity_id");
	}

	public static String getSelfName(){
		return WQSharedPreferenceDefine.getStringValue("name", "");
	}

	public static String getSelfPhone(){
		return WQSharedPreferenceDefine.getStringValue("phone", "");
	}

	public static int getServerType(){
		return URLUtils.getServerType();
	}

	/**
	 * The subscriber id of the SIM; "" when it cannot be read.
	 */
	public static String getIMSI(){
		try{
			android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)XApplication.getApplication()
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm == null ? null : tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		}catch(Exception e){
			return "";
		}
	}

	public static boolean isXiaoMi(){
		return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * Whether the system lets the app start by itself: on MIUI its auto-start permission (app op
	 * 10008); other systems don't hold the app back.
	 */
	public static boolean canAutoStart(){
		if(!isXiaoMi()){
			return true;
		}
		Context context = XApplication.getApplication();
		try{
			AppOpsManager ops = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
			Method m = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
			return (Integer)m.invoke(ops, 10008, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
		}catch(Exception e){
			return true;
		}
	}

	private static Intent buildXiaoMiAutoStartIntent(){
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
		return intent;
	}

	/**
	 * Whether the phone has MIUI's auto-start settings screen.
	 */
	public static boolean canAutoStartCheckComponent(){
		return queryAppInfo(buildXiaoMiAutoStartIntent(), XApplication.getApplication());
	}

	public static void launchXiaoMiAutoStart(Activity activity){
		activity.startActivity(buildXiaoMiAutoStartIntent());
	}

	// ---- http values

	public static String booleanToHttpValue(boolean b){
		return b ? "1" : "0";
	}

	public static String booleanToHttpValue(Boolean b, boolean defValue){
		return booleanToHttpValue(b == null ? defValue : b);
	}

	public static boolean httpValueToBoolean(String value){
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	public static String arrayToHttpValue(Collection<?> values){
		return TextUtils.join(",", values);
	}

	/**
	 * A time in milliseconds as the server's seconds.
	 */
	public static String timeStampToHttpParam(long timeMillis){
		return String.valueOf(timeMillis / 1000);
	}

	/**
	 * The value of a query parameter of url, or null.
	 */
	public static String getUrlParam(String url, String key){
		try{
			return Uri.parse(url).getQueryParameter(key);
		}catch(Exception e){
			return null;
		}
	}

	// ---- views

	public static void setViewEnable(View v, boolean enable){
		if(v != null){
			v.setEnabled(enable);
		}
	}

	public static void hideView(Activity activity, int viewId){
		View v = activity.findViewById(viewId);
		if(v != null){
			v.setVisibility(View.GONE);
		}
	}

	public static void showView(Activity activity, int viewId){
		View v = activity.findViewById(viewId);
		if(v != null){
			v.setVisibility(View.VISIBLE);
		}
	}

	public static void setViewLayoutParamsHeight(View v, int height){
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if(lp == null){
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		}
		lp.height = height;
		v.setLayoutParams(lp);
	}

	public static void setViewLayoutParamsWidth(View v, int width){
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if(lp == null){
			lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		lp.width = width;
		v.setLayoutParams(lp);
	}

	public static void setViewMarginLeft(View v, int margin){
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		lp.leftMargin = margin;
		v.setLayoutParams(lp);
	}

	public static void setViewMarginRight(View v, int margin){
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		lp.rightMargin = margin;
		v.setLayoutParams(lp);
	}

	public static void setViewMarginBottom(View v, int margin){
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		lp.bottomMargin = margin;
		v.setLayoutParams(lp);
	}

	public static void setPaddingTop(View v, int top){
		v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), v.getPaddingBottom());
	}

	@SuppressWarnings("deprecation")
	public static void setViewBackground(View v, Drawable d){
		v.setBackgroundDrawable(d);
	}

	public static void setTextViewBold(TextView tv){
		tv.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public static void removeViewFromParent(View v){
		if(v != null && v.getParent() instanceof ViewGroup){
			((ViewGroup)v.getParent()).removeView(v);
		}
	}

	public static View inflate(Context context, int layoutId, ViewGroup parent){
		return LayoutInflater.from(context).inflate(layoutId, parent);
	}

	/**
	 * The top of v measured in the coordinates of its ancestor parent.
	 */
	public static int getViewTop(View parent, View v){
		int top = 0;
		View view = v;
		while(view != null && view != parent){
			top += view.getTop();
			view = view.getParent() instanceof View ? (View)view.getParent() : null;
		}
		return top;
	}

	public static void hideInputSoft(Activity activity){
		View v = activity.getCurrentFocus();
		if(v != null){
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public static void setSoftInputVisibleAndResize(Activity activity){
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	public static InputFilter[] buildLengthInputFilter(int length){
		return new InputFilter[]{new InputFilter.LengthFilter(length)};
	}

	// ---- collections

	public static <T> T getItem(int index, List<T> list){
		if(list == null || index < 0 || index >= list.size()){
			return null;
		}
		return list.get(index);
	}

	public static <T> T getFirstItem(List<T> list){
		return getItem(0, list);
	}

	public static <T> T getLastItem(List<T> list){
		return list == null ? null : getItem(list.size() - 1, list);
	}

	public static <T> T removeLastItem(List<T> list){
		if(list == null || list.isEmpty()){
			return null;
		}
		return list.remove(list.size() - 1);
	}

	public static boolean isCollectionEmpty(Collection<?> c){
		return c == null || c.isEmpty();
	}

	public static boolean equalsCheckClass(Object o1, Object o2){
		if(o1 == o2){
			return true;
		}
		if(o1 == null || o2 == null || o1.getClass() != o2.getClass()){
			return false;
		}
		return o1.hashCode() == o2.hashCode();
	}

	// ---- numbers

	public static int safeParseInteger(String s){
		try{
			return Integer.parseInt(s.trim());
		}catch(Exception e){
			return 0;
		}
	}

	public static float safeParseFloat(String s){
		try{
			return Float.parseFloat(s.trim());
		}catch(Exception e){
			return 0;
		}
	}

	public static double safeParseDouble(String s){
		try{
			return Double.parseDouble(s.trim());
		}catch(Exception e){
			return 0;
		}
	}

	/**
	 * A colour like "#ff0000"; black when it cannot be read.
	 */
	public static int safeParseColor(String s){
		try{
			return Color.parseColor(s);
		}catch(Exception e){
			return Color.BLACK;
		}
	}

	/**
	 * A price with at most two decimals and no trailing zeros ("12.5", "3").
	 */
	public static String formatPrice(String price){
		return formatPrice(safeParseDouble(price));
	}

	public static String formatPrice(double price){
		return new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US)).format(BigDecimal.valueOf(price).setScale(2, BigDecimal.ROUND_HALF_UP));
	}

	// ---- JSON

	public static JSONObject safeToJsonObject(String s){
		try{
			return new JSONObject(s);
		}catch(Exception e){
			return null;
		}
	}

	public static JSONArray safeToJsonArray(String s){
		try{
			return new JSONArray(s);
		}catch(Exception e){
			return null;
		}
	}

	public static String safeGetString(JSONObject jo, String key){
		return jo == null || jo.isNull(key) ? null : jo.optString(key);
	}

	public static long safeGetLong(JSONObject jo, String key){
		return jo == null ? 0 : jo.optLong(key, 0);
	}

	public static int safeGetInt(JSONObject jo, String key){
		return jo == null ? 0 : jo.optInt(key, 0);
	}

	public static double safeGetDouble(JSONObject jo, String key){
		return jo == null ? 0 : jo.optDouble(key, 0);
	}

	public static boolean safeGetBoolean(JSONObject jo, String key){
		return jo != null && httpValueToBoolean(jo.optString(key));
	}

	public static JSONArray safeGetJsonArray(JSONObject jo, String key){
		return jo == null ? null : jo.optJSONArray(key);
	}

	public static void safePut(JSONObject jo, String key, Object value){
		try{
			jo.put(key, value);
		}catch(Exception e){
			Log.w(TAG, e);
		}
	}

	/**
	 * The item's fields as JSON (see JsonParseUtils.itemToJSONObject).
	 */
	public static JSONObject itemToJsonObject(Object item){
		return JsonParseUtils.itemToJSONObject(item);
	}

	/**
	 * An item of cls read from the http values (as JSON fields).
	 */
	public static <T> T valuesToItem(HashMap<String, String> values, Class<T> cls){
		return JsonParseUtils.buildObject(cls, new JSONObject(values));
	}

	/**
	 * Puts every value of the map in jo (a new object when jo is null) and returns it.
	 */
	public static JSONObject safePutMapToJsonObject(JSONObject jo, Map<String, ?> values){
		if(jo == null){
			jo = new JSONObject();
		}
		for(Map.Entry<String, ?> e : values.entrySet()){
			safePut(jo, e.getKey(), e.getValue());
		}
		return jo;
	}

	/**
	 * As safePutMapToJsonObject, leaving out empty values.
	 */
	public static JSONObject safePutMapToJsonObjectFilter(JSONObject jo, Map<String, ?> values){
		if(jo == null){
			jo = new JSONObject();
		}
		for(Map.Entry<String, ?> e : values.entrySet()){
			if(e.getValue() != null && !TextUtils.isEmpty(e.getValue().toString())){
				safePut(jo, e.getKey(), e.getValue());
			}
		}
		return jo;
	}

	public static <M extends Map<String, String>> M safePutJsonObjectToMap(M map, JSONObject jo){
		if(jo == null){
			return map;
		}
		for(Iterator<String> it = jo.keys(); it.hasNext();){
			String key = it.next();
			map.put(key, jo.optString(key));
		}
		return map;
	}

	// ---- times

	/**
	 * The first second (in seconds) of the day holding timeMillis.
	 */
	public static long getDayZeroClockSecond(long timeMillis){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeMillis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	/**
	 * The last second (in seconds) of the day holding timeMillis.
	 */
	public static long getDayLastSecond(long timeMillis){
		return getDayZeroClockSecond(timeMillis) + 24 * 60 * 60 - 1;
	}

	public static void setExactAndAllowWhileIdle(AlarmManager am, int type, long triggerAtMillis, PendingIntent operation){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			am.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
		}else{
			am.setExact(type, triggerAtMillis, operation);
		}
	}

	/**
	 * A location is usable when it is not the 0,0 a failed fix gives.
	 */
	public static boolean isLocationEffective(double lat, double lng){
		return lat != 0 && lng != 0 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
	}

	public static boolean isWindowEnable(Context context){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			return android.provider.Settings.canDrawOverlays(context);
		}
		return true;
	}

	/**
	 * A number of bytes as "1.5M", "800K"...
	 */
	public static String formatDataOfFlow(long bytes){
		DecimalFormat df = new DecimalFormat("0.#");
		if(bytes >= 1024 * 1024 * 1024){
			return df.format(bytes / (1024.0 * 1024 * 1024)) + "G";
		}else if(bytes >= 1024 * 1024){
			return df.format(bytes / (1024.0 * 1024)) + "M";
		}else if(bytes >= 1024){
			return df.format(bytes / 1024.0) + "K";
		}
		return bytes + "B";
	}

	// ---- the choosing context of a screen

	/**
	 * The screen was opened to choose (its result goes back to the caller).
	 */
	public static boolean isChoose(Activity activity){
		return activity.getIntent().getBooleanExtra("choose", false);
	}

	public static boolean isMultiChoose(Activity activity){
		return activity.getIntent().getBooleanExtra("multichoose", false);
	}

	/**
	 * Marks a launch bundle as choosing (one item or several).
	 */
	public static Bundle buildChooseBundle(Bundle bundle, boolean multiChoose){
		bundle.putBoolean("choose", true);
		bundle.putBoolean("multichoose", multiChoose);
		return bundle;
	}

	/**
	 * The screen was opened from a find (filter) screen.
	 */
	public static boolean isFromFind(Activity activity){
		return activity.getIntent().getBooleanExtra("find", false);
	}

	public static int getPlanType(Activity activity){
		return activity.getIntent().getIntExtra("plan_type", 0);
	}

	/**
	 * The first plugin of the type the screen has, or null.
	 */
	public static <T> T getSinglePlugin(BaseActivity activity, Class<T> cls){
		for(T plugin : activity.getPlugins(cls)){
			return plugin;
		}
		return null;
	}

	/**
	 * The values every HttpParamActivityPlugin of the screen adds to its requests.
	 */
	public static HashMap<String, String> buildHttpValuesByPlugin(BaseActivity activity){
		return buildHttpValuesByPlugin(activity, new HashMap<String, String>());
	}

	public static HashMap<String, String> buildHttpValuesByPlugin(BaseActivity activity, HashMap<String, String> values){
		for(HttpParamActivityPlugin plugin : activity.getPlugins(HttpParamActivityPlugin.class)){
			plugin.onAddHttpParam(values);
		}
		return values;
	}

	// ---- values handed between screens: the value a screen is opened with ("data") and the one it
	// returns ("result")

	public static DataContext getInputDataContext(Activity activity){
		return (DataContext)activity.getIntent().getSerializableExtra("data");
	}

	public static DataContext getInputFindResult(Activity activity){
		return getInputDataContext(activity);
	}

	public static DataContext getReturnDataContext(Intent data){
		return data == null ? null : (DataContext)data.getSerializableExtra("result");
	}

	public static DataContext getReturnFindResult(Intent data){
		return getReturnDataContext(data);
	}

	/**
	 * The name of the field a screen was opened for (its "id"), its title.
	 */
	public static String getInputTitle(Activity activity){
		return activity.getIntent().getStringExtra("id");
	}

	public static boolean isEmptyDataContext(DataContext dc){
		return dc == null || (TextUtils.isEmpty(dc.getId()) && TextUtils.isEmpty(dc.showString));
	}

	// ---- texts

	/**
	 * "暂无" + name: the text of an empty list.
	 */
	public static String buildNoResult(String name){
		return getString(R.string.no_result_prefix) + name;
	}

	public static String buildNoResultTextByTitle(TextView tvTitle){
		return buildNoResult(tvTitle.getText().toString());
	}

	/**
	 * "[草稿]" in red, put before the name of something kept as a draft.
	 */
	public static SpannableStringBuilder buildDraftShowString(){
		SpannableStringBuilder ssb = new SpannableStringBuilder("[" + getString(R.string.draft) + "]");
		ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	/**
	 * A title image button (the screen's look) put on the right of parent, a title of the
	 * screen's own; its clicks go to the listener the caller sets.
	 */
	public static View addImageButtonInRight(BaseScreen screen, int resId, ViewGroup parent){
		View v = screen.createTitleRightImageButton(resId);
		if(parent instanceof FrameLayout){
			parent.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		}else{
			parent.addView(v);
		}
		return v;
	}

	// ---- reaching a person

	/**
	 * Offers to call the number.
	 */
	public static void showClickPhoneDialog(Activity activity, String phone){
		showContactDialog(activity, null, null, phone, false);
	}

	/**
	 * Offers to call the mobile number or send it a text.
	 */
	public static void showClickMobileDialog(Activity activity, String mobile){
		showContactDialog(activity, null, null, mobile, true);
	}

	/**
	 * Offers to chat with the user (by id, his name from his card) or call or text his phone.
	 */
	public static void showClickContactDialog(Activity activity, String userId, String phone){
		showContactDialog(activity, userId, VCardProvider.getInstance().getCacheName(userId), phone, true);
	}

	/**
	 * Offers to chat with the user or call or text his phone.
	 */
	public static void showClickMessageDialog(Activity activity, String userId, String userName, String phone){
		showContactDialog(activity, userId, userName, phone, true);
	}

	private static void showContactDialog(final Activity activity, final String userId, final String userName,
			final String phone, boolean sms){
		final ArrayList<String> items = new ArrayList<String>();
		final String chat = getString(R.string.start_contact_chat);
		final String call = TextUtils.isEmpty(phone) ? null : getString(R.string.start_contact_call, phone);
		final String text = TextUtils.isEmpty(phone) || !sms ? null : getString(R.string.start_contact_sms);
		if(!TextUtils.isEmpty(userId)){
			items.add(chat);
		}
		if(call != null){
			items.add(call);
		}
		if(text != null){
			items.add(text);
		}
		if(items.isEmpty()){
			return;
		}
		new AlertDialog.Builder(activity).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String item = items.get(which);
				if(item.equals(chat)){
					ActivityType.launchChatActivity(activity, ActivityType.Single, userId, userName);
				}else if(item.equals(call)){
					activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
				}else{
					activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)));
				}
			}
		}).show();
	}

	// ---- text input

	/**
	 * Cuts the decimals of a number being typed to the given count ("1.234" with 2 gives "1.23").
	 */
	public static void checkNumberDecimalDigit(Editable editable, int digits){
		String text = editable.toString();
		int dot = text.indexOf('.');
		if(dot >= 0 && text.length() - dot - 1 > digits){
			editable.delete(dot + 1 + digits, text.length());
		}
	}

	/**
	 * Keeps a number being typed readable: a leading "." becomes "0." and a second "." is removed.
	 */
	public static void checkNumberDecimalValid(Editable editable){
		String text = editable.toString();
		if(text.startsWith(".")){
			editable.insert(0, "0");
			text = editable.toString();
		}
		int first = text.indexOf('.');
		int second = first < 0 ? -1 : text.indexOf('.', first + 1);
		if(second > 0){
			editable.delete(second, second + 1);
		}
	}

	// ---- views (more)

	public static void initListView(ListView lv){
		initAbsListView(lv);
		lv.setDivider(null);
		lv.setDividerHeight(0);
	}

	public static void initAbsListView(AbsListView lv){
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		lv.setFadingEdgeLength(0);
	}

	/**
	 * Selects the child at index and unselects the others.
	 */
	public static void changeChildSelected(ViewGroup parent, int index){
		for(int i = 0; i < parent.getChildCount(); i++){
			parent.getChildAt(i).setSelected(i == index);
		}
	}

	public static PopupWindow createPopupWindow(Context context, int layoutId, int width, int height){
		View v = LayoutInflater.from(context).inflate(layoutId, null);
		PopupWindow pw = new PopupWindow(v, width, height, true);
		pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pw.setOutsideTouchable(true);
		return pw;
	}

	/**
	 * A department and a duty as one line: "销售一部-业务员", or whichever of them there is.
	 */
	public static String getDeptShow(String deptName, String dutyName){
		if(TextUtils.isEmpty(deptName)){
			return dutyName == null ? "" : dutyName;
		}
		if(TextUtils.isEmpty(dutyName)){
			return deptName;
		}
		return deptName + "-" + dutyName;
	}

	/**
	 * How long from one time (seconds) to another: "1小时20分钟", "45分钟".
	 */
	public static String getTimeQuantum(long startSecond, long endSecond){
		long minutes = Math.max(0, endSecond - startSecond) / 60;
		long hours = minutes / 60;
		minutes %= 60;
		StringBuilder sb = new StringBuilder();
		if(hours > 0){
			sb.append(hours).append(getString(R.string.start_hour));
		}
		if(minutes > 0 || hours == 0){
			sb.append(minutes).append(getString(R.string.start_minute));
		}
		return sb.toString();
	}

	// ---- places and other apps

	/**
	 * The distance in meters between two points (latitude, longitude in degrees).
	 */
	public static float calculateLocationDistance(double lat1, double lng1, double lat2, double lng2){
		double r = 6378137;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return (float) (2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	/**
	 * The place of the fix, marked when it comes from a mock location.
	 */
	public static String getLocationDescCheckMock(XLocation location){
		return checkMock(XLocationManager.getLocationDesc(location), XLocationManager.isMockLocation(location));
	}

	public static String getLocationDescCheckMock(AMapLocation location){
		return checkMock(location.getAddress(), location.isMock());
	}

	private static String checkMock(String desc, boolean mock){
		if(desc == null){
			desc = "";
		}
		return mock ? getString(R.string.start_location_mock) + desc : desc;
	}

	/**
	 * Shows the pictures in the horizontal list (hidden when there are none); a tap opens them
	 * in the picture viewer at the one tapped.
	 */
	public static void updatePhotosHListView(HListView hlv, List<String> pics){
		if(pics == null || pics.isEmpty()){
			hlv.setVisibility(View.GONE);
			return;
		}
		hlv.setVisibility(View.VISIBLE);
		PhotoAdapter adapter;
		if(hlv.getAdapter() instanceof PhotoAdapter){
			adapter = (PhotoAdapter) hlv.getAdapter();
		}else{
			adapter = new PhotoAdapter();
			hlv.setAdapter(adapter);
		}
		adapter.replaceAll(pics);
		final ArrayList<String> all = new ArrayList<String>(pics);
		hlv.setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
				Object pic = parent.getItemAtPosition(position);
				if(pic instanceof String && parent.getContext() instanceof Activity){
					LookPhotosActivity.launch((Activity) parent.getContext(), (String) pic, all);
				}
			}
		});
	}

	/**
	 * How far the animation has come from its start, 0 to 1.
	 */
	public static float getValueAnimatorStartPercetage(ValueAnimator animation){
		return animation.getAnimatedFraction();
	}

	/**
	 * The distance between two points in whole meters, as text ("235").
	 */
	public static String getLocationOffset(double lat1, double lng1, double lat2, double lng2){
		return String.valueOf((int) calculateLocationDistance(lat1, lng1, lat2, lng2));
	}

	/**
	 * Whether some app on the phone can take the intent.
	 */
	public static boolean queryAppInfo(Intent intent, Context context){
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public static void openViewUrl(Activity activity, String url){
		try{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}catch(Exception e){
			Log.w(TAG, e);
		}
	}

	/**
	 * An alarm the system keeps even in doze (shown as the next alarm).
	 */
	public static void setAlarmClock(AlarmManager am, long triggerAtMillis, PendingIntent operation){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, operation), operation);
		}else{
			am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
		}
	}

	// ---- map markers and pictures

	/**
	 * A map marker's view: the text in a white label over the icon.
	 */
	public static View markerText(Context context, int textId, int iconResId){
		return markerText(context, context.getString(textId), iconResId);
	}

	public static View markerText(Context context, String text, int iconResId){
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(12);
		tv.setTextColor(Color.BLACK);
		tv.setBackgroundColor(Color.WHITE);
		int padding = SystemUtils.dipToPixel(context, 4);
		tv.setPadding(padding, padding / 2, padding, padding / 2);
		ll.addView(tv);
		ImageView iv = new ImageView(context);
		iv.setImageResource(iconResId);
		ll.addView(iv);
		return ll;
	}

	/**
	 * Saves the picture (a file, "file://" or a url, downloaded first) into the gallery, in the
	 * background; a toast tells how it went.
	 */
	public static void savePictureToLocal(final Context context, final String url){
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				final boolean ok = savePicture(context, url);
				XApplication.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						ToastManager.getInstance(context).show(ok ? R.string.look_photos_save_success : R.string.look_photos_save_fail);
					}
				});
			}
		});
	}

	private static boolean savePicture(Context context, String url){
		if(TextUtils.isEmpty(url)){
			return false;
		}
		String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
		return LookPhotosActivity.savePicture(context, path);
	}

	/**
	 * Puts the view on the right of the title, left of the buttons already there.
	 */
	public static void addSecondTitleRightView(RelativeLayout title, View v){
		LinearLayout right = (LinearLayout) title.findViewById(R.id.core_title_right);
		int size = SystemUtils.dipToPixel(title.getContext(), 48);
		v.setMinimumWidth(size);
		if(v instanceof ImageView){
			((ImageView) v).setScaleType(ImageView.ScaleType.CENTER);
		}
		right.addView(v, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The location values a form posts and keeps for a fix: "lat", "lng", "location" (the address)
	 * and "accuracy", put into values (a new map when null); no fix gives no values.
	 */
	public static HashMap<String, String> locationToMapValues(XLocation location, HashMap<String, String> values){
		if(values == null){
			values = new HashMap<String, String>();
		}
		if(location != null){
			values.put("lat", String.valueOf(location.getLatitude()));
			values.put("lng", String.valueOf(location.getLongitude()));
			values.put("location", location.getAddress() == null ? "" : location.getAddress());
			values.put("accuracy", String.valueOf(location.getAccuracy()));
		}
		return values;
	}

	/**
	 * The fix that locationToMapValues made the values of; null without "lat" and "lng".
	 */
	public static XLocation mapValuesToLocation(HashMap<String, String> values){
		if(values == null || TextUtils.isEmpty(values.get("lat")) || TextUtils.isEmpty(values.get("lng"))){
			return null;
		}
		SimpleLocation location = new SimpleLocation(parseDouble(values.get("lat")),
				parseDouble(values.get("lng")));
		location.location = values.get("location");
		if(!TextUtils.isEmpty(values.get("accuracy"))){
			location.setAccuracy((float)parseDouble(values.get("accuracy")));
		}
		return location;
	}

	/**
	 * Copies the location values ("lat", "lng", "location", "accuracy") kept in p into values.
	 */
	public static void putLocationValues(HashMap<String, String> values, Propertys p){
		for(String key : new String[]{"lat", "lng", "location", "accuracy"}){
			String value = p.getStringValue(key);
			if(!TextUtils.isEmpty(value)){
				values.put(key, value);
			}
		}
	}

	private static double parseDouble(String value){
		try{
			return Double.parseDouble(value);
		}catch(Exception e){
			return 0;
		}
	}

	/**
	 * A text button on the left of the title (as the title's right buttons look), clicks go to the
	 * listener the caller sets. Its layout params are the title's RelativeLayout ones.
	 */
	public static View addTextButtonInTitleLeft(RelativeLayout title, int textId){
		TextView tv = new TextView(title.getContext());
		tv.setText(textId);
		tv.setTextColor(0xFFFFFFFF);
		tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setGravity(Gravity.CENTER);
		int padding = SystemUtils.dipToPixel(title.getContext(), 12);
		tv.setPadding(padding, 0, padding, 0);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p.addRule(RelativeLayout.CENTER_VERTICAL);
		title.addView(tv, p);
		return tv;
	}

	/**
	 * A failure saying the record asked for no longer exists (deleted): the server's error 40401.
	 */
	public static boolean isDeleteError(Exception e){
		return e instanceof com.garbenor.core.http.XHttpException
				&& ((com.garbenor.core.http.XHttpException) e).getErrorId() == 40401;
	}

	/**
	 * Draws into iv a ring of the given stroke width whose arc shows finish out of total, and puts
	 * the percentage in tv (0% when total is 0).
	 */
	public static void setCircleProgress(ImageView iv, TextView tv, int strokeWidth, int finish, int total){
		int percent = total <= 0 ? 0 : Math.min(100, Math.max(0, finish * 100 / total));
		int size = Math.max(iv.getWidth(), iv.getHeight());
		if(size <= 0){
			size = iv.getLayoutParams() != null && iv.getLayoutParams().width > 0 ?
					iv.getLayoutParams().width : dipToPixel(60);
		}
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
		android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(android.graphics.Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		android.graphics.RectF oval = new android.graphics.RectF(strokeWidth / 2f, strokeWidth / 2f,
				size - strokeWidth / 2f, size - strokeWidth / 2f);
		paint.setColor(0xFFE5E5E5);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(0xFF2D7BE5);
		canvas.drawArc(oval, -90, 360f * percent / 100, false, paint);
		iv.setImageBitmap(bmp);
		tv.setText(percent + "%");
	}

	/**
	 * A message dialog whose action sits on the negative (left) button and whose cancel on the
	 * positive one: negativeTextId, positiveTextId, messageId; both buttons go to l.
	 */
	public static AlertDialog showBtnReverseDialog(Activity activity, int negativeTextId, int positiveTextId,
			int messageId, DialogInterface.OnClickListener l){
		return new AlertDialog.Builder(activity)
				.setMessage(messageId)
				.setNegativeButton(negativeTextId, l)
				.setPositiveButton(positiveTextId, l)
				.show();
	}

	/**
	 * The record as the extra a form of it reads ("data": the record a form shows and sends).
	 */
	public static Bundle buildDetailBundle(java.io.Serializable data){
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", data);
		return bundle;
	}

	/**
	 * Asks whether to delete the draft: the positive button deletes (l decides), the negative cancels.
	 */
	public static void showDeleteDraftDialog(Activity activity, DialogInterface.OnClickListener l){
		new AlertDialog.Builder(activity)
				.setMessage(R.string.draft_delete_dialog_msg)
				.setPositiveButton(R.string.ok, l)
				.setNegativeButton(R.string.cancel, l)
				.show();
	}

	/**
	 * The route to the destination, offered in the map apps the phone has (WebUtils.requestRoutePlanning;
	 * from, the starting fix, may be null).
	 */
	public static void requestRoutePlanning(Activity activity, XLocation from, com.garbenor.map.XLatLng to, String toName) {
		com.garbenor.web.utils.WebUtils.requestRoutePlanning((BaseActivity) activity, from,
				new SimpleLocation(to.latitude, to.longitude), toName);
	}
}
