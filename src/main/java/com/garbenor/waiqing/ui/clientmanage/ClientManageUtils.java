/*
 * Static helpers for client-management screens. They pack request parameters and client ids into
 * Bundles and launch the detail, fill, work-record and import screens. They read a picked
 * contact's name, phones, company and email from the Android contacts provider, and they format
 * date ranges and money amounts for analysis views. They turn a URL's "params" JSON or its query
 * string into a string map, and they look up related function ids and table names through the
 * per-function configuration that FunctionManager returns. The methods keep no shared state; each
 * call builds its own Bundle, map or formatter.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.garbenor.common.menu.Menu;
import com.garbenor.common.menu.MenuFactory;
import com.garbenor.common.menu.OnMenuClickListener;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.infoitem.childviewclickhandler.CompanyInfoItemChildViewClickHandler;
import com.garbenor.waiqing.ui.a.dialog.MenuDialogIconStyle;
import com.garbenor.waiqing.ui.a.dialog.WQMenuDialogCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientNeedable;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientManageUtils {
	
	/**
	 * Delegates with multichoose set to false, so the Bundle still carries the keys "url",
	 * "httpkey" and "multichoose".
	 */
	public static Bundle buildMultiLevelActivityParams(String url,String httpkey){
		return buildMultiLevelActivityParams(url, httpkey, false);
	}
	
	static Bundle buildMultiLevelActivityParams(String url,String httpkey,boolean multichoose){
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("httpkey", httpkey);
		bundle.putBoolean("multichoose", multichoose);
		return bundle;
	}
	
	/**
	 * Builds the base Bundle first and then adds "search_httpkey" to it, so a null search key is
	 * stored as a null entry rather than left out.
	 */
	static Bundle buildMultiLevelActivityParams(String url,String httpkey,boolean multichoose,String search_httpkey){
		Bundle bundle = buildMultiLevelActivityParams(url, httpkey,multichoose);
		bundle.putString("search_httpkey", search_httpkey);
		return bundle;
	}
	
	/**
	 * Reuses the scan and address-book import plugins already registered on the activity and
	 * registers new ones only when none exists, so repeated calls do not stack plugins. Each call
	 * gives both plugins new listeners bound to this funId and extra. It then shows a three-entry
	 * menu whose ids 1, 2 and 3 stand for scan, address-book import and manual fill.
	 */
	static void buildAddMenu(final BaseActivity activity,final String funId,final Bundle extra){
		ScanImportActivityPlugin scanPlugin = WUtils.getSinglePlugin(activity, ScanImportActivityPlugin.class);
		if(scanPlugin == null) {
			scanPlugin = new ScanImportActivityPlugin(null);
			activity.registerPlugin(scanPlugin);
		}
		// A final copy is needed because the anonymous menu listener below captures it, and
		// scanPlugin itself is reassigned above.
		final ScanImportActivityPlugin scan = scanPlugin;
		scan.setOnScanImportListener(new ScanImportActivityPlugin.LaunchFillImportListener(funId,activity){
			@Override
			protected boolean onInitBundle(Bundle bundle) {
				// The caller's extra is merged into the Bundle before the superclass handles it,
				// and the superclass result decides the return value.
				if(extra != null){
					bundle.putAll(extra);
				}
				return super.onInitBundle(bundle);
			}
		});
		PhoneAdbImportActivityPlugin adbPlugin = WUtils.getSinglePlugin(activity, PhoneAdbImportActivityPlugin.class);
		if(adbPlugin == null) {
			adbPlugin = new PhoneAdbImportActivityPlugin(null);
			activity.registerPlugin(adbPlugin);
		}
		final PhoneAdbImportActivityPlugin adb = adbPlugin;
		adb.setOnImportListener(new PhoneAdbImportActivityPlugin.LaunchFillImportListener(funId,activity){
			@Override
			protected boolean onInitBundle(Bundle bundle) {
				if(extra != null){
					bundle.putAll(extra);
				}
				return super.onInitBundle(bundle);
			}
		});
		new MenuFactory.Builder(activity)
		.setMenuDialogCreator(new WQMenuDialogCreator(new MenuDialogIconStyle(null)))
		.addMenu(new Menu(1, R.string.clientmanage_scan_vcard).setIcon(R.drawable.tab2_btn_scan_b))
		.addMenu(new Menu(2, R.string.clientmanage_adb_import).setIcon(R.drawable.tab2_btn_address_b))
		.addMenu(new Menu(3, R.string.clientmanage_manual_add).setIcon(R.drawable.tab2_btn_edit_b))
		.setOnMenuClickListener(new OnMenuClickListener() {
			
			@Override
			public void onMenuClicked(Dialog dialog, Menu menu) {
				// These ids must match the Menu ids added above. Manual add skips the plugins and
				// opens the fill screen directly with extra.
				if(menu.getId() == 1){
					scan.requestScan();
				}else if(menu.getId() == 2){
					adb.requestImport();
				}else if(menu.getId() == 3){
					FunUtils.launchFillActivity(activity, funId, extra);
				}
			}
		})
		.build();
	}
	
	/**
	 * A company with an effective location goes back to the caller as the "result" extra with
	 * RESULT_OK, and the activity finishes. Otherwise a yes/no dialog says there is no location.
	 */
	static void returnDistributionCompany(final BaseActivity activity,final DistributionCompany dc){
		if(WUtils.isLocationEffective(dc.lat, dc.lng)){
			Intent intent = new Intent();
			intent.putExtra("result", dc);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}else{
			activity.showYesNoDialog(R.string.close, R.string.clientmanage_client_look_the_customer, R.string.clientmanage_no_location, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the negative button opens the client's detail screen, using the
					// activity's own function id; the other button does nothing here.
					if(which == Dialog.BUTTON_NEGATIVE){
						launchDetailActivity(activity, WUtils.getFunId(activity), dc.getId(), dc.getName());
					}
				}
			});
		}
	}
	
	/**
	 * The detail screen receives the client through the keys "id", "name" and "fun_id".
	 */
	public static void launchDetailActivity(Activity activity,String funId,String clientId,String clientName){
		Bundle bundle = new Bundle();
		bundle.putString("id", clientId);
		bundle.putString("name", clientName);
		bundle.putString("fun_id", funId);
		SystemUtils.launchActivity(activity, ClientManageDetailActivity.class, bundle);
	}

	/**
	 * Same Bundle as launchDetailActivity, plus the string flag "is_from_visit_new" set to "1".
	 */
	public static void launchDetailActivityFromVisitNew(Activity activity,String funId,String clientId,String clientName){
		Bundle bundle = new Bundle();
		bundle.putString("id", clientId);
		bundle.putString("name", clientName);
		bundle.putString("is_from_visit_new","1");
		bundle.putString("fun_id", funId);
		SystemUtils.launchActivity(activity, ClientManageDetailActivity.class, bundle);
	}
	
	/**
	 * Returns null when the name is empty. Position follows a "-" and phone follows two spaces:
	 * "A", "Sales", "123" gives "A-Sales  123", and "A", "", "123" gives "A  123".
	 */
	static String buildContactInfo(String strName,String strPosition,String strPhone){
		if(TextUtils.isEmpty(strName))
			return null;
		StringBuffer sb = new StringBuffer();
		sb.append(strName);
		if(!TextUtils.isEmpty(strPosition)){
			sb.append("-").append(strPosition);
		}
		if(!TextUtils.isEmpty(strPhone)){
			sb.append("  ").append(strPhone);
		}
		return sb.toString();
	}
	
	/**
	 * Looks up one contact by uri and then uses its _id to query its phone rows and its Data rows.
	 * The returned map always holds the five keys name, phone1, phone2, company and email, each
	 * null when nothing was found.
	 */
	static HashMap<String, String> getContactInfo(Context context,Uri uri){
	     //联系人的id
	     String contactId ;
	     //联系的姓名
	     String name = null;
         // 联系人公司
         String cname = null;
         //联系人email
         String email = null;
         String choiceTel1 = null,choiceTel2 = null;
	     Cursor cursor = null;
	     ContentResolver contentResolver = context.getContentResolver();
	     cursor = contentResolver.query(uri, new String[] { "_id","display_name",
	        		"has_phone_number"},null, null, null);
 		// Only the first row is read; a null or empty cursor leaves every value null.
 		if (cursor!=null && cursor.moveToNext()) {
			contactId = cursor.getString(0);
			name = cursor.getString(1);
			//取得电话号码
			int phoneCount = cursor.getInt(2);
			// The phone table is queried only when the has_phone_number column is above zero.
			if (phoneCount > 0) {
				String[] projection = {"data1"};
				String selection = "contact_id = ?";
				String[] selectionArgs = { contactId };
				Cursor phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
				if (phone != null) {
					// Keeps at most two numbers. The loop stops after two rows or when rows run
					// out, so a contact with one number gets phone1 set and phone2 left null.
					String temp[] = {choiceTel1,choiceTel2};
					for(int i=0;phone.moveToNext() && i < 2;i++){
						temp[i] = phone.getString(0);
					}
					choiceTel1 = temp[0];
					choiceTel2 = temp[1];
				}
				
				if (phone != null && !phone.isClosed()) {
					phone.close();
				}
			}
			// 取得联系人公司和email
			String[] selectionArgs2 = {contactId};
			// Walks every Data row of the contact. A later organization or email row overwrites an
			// earlier one, so the last of each kind wins.
			Cursor cursor2 = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, "contact_id = ?", selectionArgs2, null);
			while (cursor2.moveToNext()) {
				String mimetype = cursor2.getString(cursor2.getColumnIndex("mimetype"));
				if (mimetype.equals("vnd.android.cursor.item/organization")) {
					cname = cursor2.getString(cursor2
							.getColumnIndex("data1"));
				}
				if (mimetype.equals("vnd.android.cursor.item/email_v2")) {
					if(Build.VERSION.SDK_INT>=11)
						email = cursor2.getString(cursor2.getColumnIndex("data1"));
					else
						email = cursor2.getString(cursor2
							.getColumnIndex("data1"));
				}
			}
			if (cursor2 != null && !cursor2.isClosed()) {
				cursor2.close();
			}
		}
 		// The outer cursor is closed whether or not a row was found.
 		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
 		HashMap<String, String> map = new HashMap<String, String>();
 		map.put("name", name);
 		map.put("phone1", choiceTel1);
 		map.put("phone2", choiceTel2);
 		map.put("company", cname);
 		map.put("email", email);
 		return map;
	}
	
	/**
	 * stime and etime are in seconds and are turned into milliseconds for Date. When both fall in
	 * the same year, the end date loses its "yyyy-" prefix: yyyy-01-02 to yyyy-01-05 becomes start
	 * "yyyy-01-02" and end "01-05".
	 */
	public static String getCommonAnalysisDate(long stime,long etime){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String strStartTime = sdf.format(new Date(stime*1000L));
		String strEndTime = sdf.format(new Date(etime*1000L));
		if(strStartTime.subSequence(0, 4).equals(strEndTime.subSequence(0, 4))){
			strEndTime = strEndTime.substring(5, strEndTime.length());
		}
		// For a same-day range in one year the trimmed end is a suffix of the start, so only the
		// start date is returned. Otherwise the string resource joins start and end.
		if(strStartTime.contains(strEndTime) || strStartTime.equals(strEndTime)){
			return strStartTime;
		}else{
			return WUtils.getString(R.string.clientmanage_analysis_common_date,strStartTime,strEndTime);
		}
	}
	
	/**
	 * Inputs are in seconds. The checks run from narrowest to widest (today, yesterday, current
	 * week, current month), and the first that holds for both ends wins. "This quarter" needs an
	 * exact match with the current quarter's first and last day, computed from
	 * XApplication.getFixSystemTime(). Any other range returns "".
	 */
	public static String getDatePeriod(long stime,long etime){
		long stime_mill =  stime*1000L;
		long etime_mill =  etime*1000L;
		String strDateMode = "";
		if(DateUtils.isToday(stime_mill) && DateUtils.isToday(etime_mill)){
			strDateMode = WUtils.getString(R.string.today);
		}else if(DateUtils.isYestoday(stime_mill) && DateUtils.isYestoday(etime_mill)){
			strDateMode = WUtils.getString(R.string.yesterday);
		}else if(DateUtils.isInCurrentWeek(stime_mill) && DateUtils.isInCurrentWeek(etime_mill)){
			strDateMode = WUtils.getString(R.string.this_week);
		}else if(DateUtils.isInCurrentMonth(stime_mill) && DateUtils.isInCurrentMonth(etime_mill)){
			strDateMode = WUtils.getString(R.string.this_month);
		}else if (DateUtils.isDateDayEqual(DateUtils.getQuarterFirstDay(XApplication.getFixSystemTime()),stime_mill) 
				&& DateUtils.isDateDayEqual(DateUtils.getQuarterLastDay(XApplication.getFixSystemTime()),etime_mill)){
			strDateMode = WUtils.getString(R.string.this_quarter);
		}
		return strDateMode;
	}
	
	/**
	 * A null bundle is ignored, but map must not be null. Bundle.putString overwrites any existing
	 * key of the same name.
	 */
	public static void addAllHttpMapValueToBundle(Bundle bundle,HashMap<String, String> map){
		if(bundle == null) return;
		for(Map.Entry<String, String> e : map.entrySet()){
			bundle.putString(e.getKey(),e.getValue());
		}
	}
	
	/**
	 * When the URL has a "params" value, that value is parsed as a JSON object, its fields alone
	 * are returned and the other query pairs are ignored; invalid JSON gives an empty map.
	 * Otherwise the query is decoded as UTF-8 pairs, so "?a=1&b=2" gives {a=1, b=2}, a repeated
	 * name keeps its last value, and a malformed URI gives an empty map.
	 */
	public static HashMap<String, String> getMapFromUrlParams(String urlStr){
		HashMap<String, String> map = new HashMap<String, String>();
		String params = WUtils.getUrlParam(urlStr, "params");
		if(!TextUtils.isEmpty(params)){
			try {
				JSONObject object = new JSONObject(params);
				WUtils.safePutJsonObjectToMap(map, object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return map;
		}
		try {
			List<NameValuePair> mlist = URLEncodedUtils.parse(new URI(urlStr), "utf-8");
			for (int i = 0; i < mlist.size(); i++) {
				NameValuePair temp = mlist.get(i);
				map.put(temp.getName(), temp.getValue());
			}
			return map;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return map; 
	}

	/**
	 * Checks the level, passage, classify, source, progress and type ids in that order, and the
	 * first non-empty one wins. A map holding both cli_level_id and cli_source_id yields the level
	 * entry. The chosen id key goes into "cli_type_url_param" and a readable label into
	 * "cli_type_str". If none is set, a blank IdAndName is returned.
	 */
	public static IdAndName getCliTypeFromMap(HashMap<String, String> map){
		IdAndName idAndName = new IdAndName();
		if(!TextUtils.isEmpty(map.get("cli_level_id"))){
			idAndName.id = map.get("cli_level_id");
			idAndName.name = map.get("cli_level_name");
			idAndName.mPropertys.put("cli_type_url_param", "cli_level_id");
			idAndName.mPropertys.put("cli_type_str", WUtils.getString(com.garbenor.waiqing.ui.common_module.R.string.clientmanage_analysis_type_level));
		}else if(!TextUtils.isEmpty(map.get("cli_passage_id"))){
			idAndName.id = map.get("cli_passage_id");
			idAndName.name = map.get("cli_passage_name");
			idAndName.mPropertys.put("cli_type_url_param", "cli_passage_id");
			idAndName.mPropertys.put("cli_type_str", WUtils.getString(com.garbenor.waiqing.ui.common_module.R.string.clientmanage_analysis_type_passage));
		}else if(!TextUtils.isEmpty(map.get("cli_classify_id"))){
			idAndName.id = map.get("cli_classify_id");
			idAndName.name = map.get("cli_classify_name");
			idAndName.mPropertys.put("cli_type_url_param", "cli_classify_id");
			idAndName.mPropertys.put("cli_type_str", WUtils.getString(com.garbenor.waiqing.ui.common_module.R.string.clientmanage_analysis_type_classify));
		}else if(!TextUtils.isEmpty(map.get("cli_source_id"))){
			idAndName.id = map.get("cli_source_id");
			idAndName.name = map.get("cli_source_name");
			idAndName.mPropertys.put("cli_type_url_param", "cli_source_id");
			idAndName.mPropertys.put("cli_type_str", WUtils.getString(com.garbenor.waiqing.ui.common_module.R.string.clientmanage_analysis_type_source));
		}else if(!TextUtils.isEmpty(map.get("cli_progress_id"))){
			idAndName.id = map.get("cli_progress_id");
			idAndName.name = map.get("cli_progress_name");
			idAndName.mPropertys.put("cli_type_url_param", "cli_progress_id");
			idAndName.mPropertys.put("cli_type_str", WUtils.getString(com.garbenor.waiqing.ui.common_module.R.string.clientmanage_analysis_type_progress));
		}else if(!TextUtils.isEmpty(map.get("cli_type"))){
			idAndName.id = map.get("cli_type");
			idAndName.name = map.get("cli_type_name");
			idAndName.mPropertys.put("cli_type_url_param", "cli_type");
			idAndName.mPropertys.put("cli_type_str", WUtils.getString(com.garbenor.waiqing.ui.common_module.R.string.clientmanage_analysis_type_type));
		}
		return idAndName;
	}
	
	/**
	 * Non-numeric input returns null. Amounts below 10000, negatives included, are grouped with up
	 * to two decimals: "1234.567" gives "1,234.57". Larger amounts are divided by 10000 and
	 * rounded half-up to two decimals before the unit string is appended: "123456" gives 12.3456,
	 * then 12.35, then "12.35" plus the unit.
	 */
	public static String getFormatedMoney(String money){
		DecimalFormat df = new DecimalFormat("##,###,###,###,##0.##");
		double dSale;
		try {
			dSale = Double.valueOf(money);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
		if(Double.compare(dSale,Double.valueOf("10000"))< 0){
			return df.format(Double.valueOf(money));
		}else{
			return df.format(new BigDecimal(money).divide(new BigDecimal("10000.00"), 2, RoundingMode.HALF_UP).doubleValue()) + WUtils.getString(R.string.clientmanage_unit_wan);
		}
	}
	
	/**
	 * A ClientNeedable configuration supplies its own client function id, and a client-management
	 * configuration maps to funId itself. Any other case, including a null configuration, falls
	 * back to "9".
	 */
	public static String getAssociatedClientFunId(String funId){
		FunctionConfiguration config = FunctionManager.getFunctionConfiguration(funId);
		if(config instanceof ClientNeedable){
			return ((ClientNeedable)config).getClientFunId();
		}else if(config instanceof ClientManageFunctionConfiguration){
			return funId;
		}else{
			return "9";
		}
	}
	
	/**
	 * The cast throws ClassCastException when the configuration's provider is not a
	 * ClientManageUrlProvider.
	 */
	public static ClientManageUrlProvider getUrlProvider(String funId){
		return (ClientManageUrlProvider) FunctionManager.getFunctionConfiguration(funId).getUrlProvider();
	}
	
	/**
	 * A missing value becomes "", so callers test with isEmpty rather than for null.
	 */
	public static String getDistributionFunId(String funId){
		FunctionConfiguration config = FunctionManager.getFunctionConfiguration(funId);
		String value = (String) config.getValues().getValue("distribution_fun_id");
		if(value == null)value = "";
		return value;
	}
	
	public static String getAnalysisFunId(String funId){
		FunctionConfiguration config = FunctionManager.getFunctionConfiguration(funId);
		String value = (String) config.getValues().getValue("analysis_fun_id");
		if(value == null)value = "";
		return value;
	}
	
	/**
	 * Uses the base table name for cls and, when the configuration saves per function, appends "_"
	 * and the function id, so base "t" with function id 12 becomes "t_12".
	 */
	public static String getRecentUseTable(String funId,Class<?> cls){
		FunctionConfiguration config = FunctionManager.getFunctionConfiguration(funId);
		String table_recent = RecentUseHelper.getTableName(cls);
		if(config.isSaveDbByFunId()){
			table_recent = table_recent + "_" +config.getFunId();
		}
		return table_recent;
	}
	
	public static void launchClientWorkRecordActivity(Activity activity,String funId,String clientId,String clientName){
		launchClientWorkRecordActivity(activity, funId, clientId, clientName, null);
	}
	
	/**
	 * An empty clientId launches nothing. A caller's bundle is changed in place with cli_id and
	 * cli_name. Nothing is launched when the configuration has no list activity class.
	 */
	public static void launchClientWorkRecordActivity(Activity activity,String funId,String clientId,String clientName,Bundle bundle){
		if(TextUtils.isEmpty(clientId))return;
		if(bundle == null){
			bundle = new Bundle();
		}
		bundle.putString("cli_id", clientId);
		bundle.putString("cli_name", clientName);
		Class<?> cls = FunctionManager.getFunctionConfiguration(funId).getListActivityClass();
		if(cls != null){
			FunUtils.launchActivity(activity, funId,cls, bundle);
		}
	}
	
	/**
	 * Builds the customer field keyed "cli_id". DetailVersion2 gets a different arrow icon, and
	 * the values context is created from "cli_id" plus analysisFunId.
	 */
	public static FieldsItem createClientDetailFieldsItem(ItemUIType itemUIType,String analysisFunId){
		return new SimpleFieldsItem("cli_id",R.string.customer)
		.setInfoItemBuilder(new FieldsItem.InfoItemBuilder()
			.arrowResId(itemUIType == ItemUIType.DetailVersion2? R.drawable.tab2_btn_address_b : R.drawable.tab_btn_contacts)
			.infoItemChildViewClickHandler(new CompanyInfoItemChildViewClickHandler())
		)
		.setValuesDataContextCreator(new ClientManageTwoParamValuesDataContextCreator("cli_id", analysisFunId));
	}
}
