/*
 * Bridges calls from the web page's JavaScript to native features on a SuperWebViewActivity: voice
 * recording and voice-to-text, location, QR and OCR scanning, route display, file download and
 * preview, calls, app launch and logout hooks. Most results go back to the page through
 * NativeMethodHelper under fixed callback names such as "xb_start_record_voice" or
 * "xb_zf_start_location", so setNativeMethodHelper must run before any bridge call or callback
 * arrives. Recorded audio files instead go through ICallUriDataToJs as file Uris. onPostCreate
 * must run before saveFile or fileView, since it creates the download plugins those methods use.
 * Scan and OCR results come back through onActivityResult, matched by request code.
 */
package com.garbenor.web;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.cloud.RecognizerResult;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.FileLogger;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.im.ui.RecordViewHelper;
import com.garbenor.map.MapException;
import com.garbenor.map.XLocation;
import com.garbenor.mediarecord.AsyncMediaRecorder;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.FileUriPermissionCompat;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.ui.a.voice.OnVoiceRecogResultListener;
import com.garbenor.waiqing.ui.a.voice.VoiceRecogListener;
import com.garbenor.waiqing.ui.a.voice.VoiceRecogManager;
import com.garbenor.waiqing.ui.a.voice.VoiceRecogProvider;
import com.garbenor.waiqing.ui.a.voice.VoiceRecogProviderImpl;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.web.data.JSEvent;
import com.garbenor.web.map.SimpleLocation;
import com.garbenor.web.map.SimpleLocationActivity;
import com.garbenor.web.ocr.OCRActivity2;
import com.garbenor.web.qrcode.QrCodeActivity;
import com.garbenor.web.record.RecordVoiceAdditional;
import com.garbenor.web.record.WebRecordHelper;
import com.garbenor.web.utils.WebUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class JSNativePlugin extends ActivityPlugin<SuperWebViewActivity> implements INativeMethod,
	RecordViewHelper.OnRecordListener, RecordVoiceAdditional,
	SuperWebViewActivity.GetLocationPlugin,
		OnVoiceRecogResultListener{

	/**
	 * Request codes for activities started for a result; onActivityResult matches on these to pick
	 * the JS callback name and the extra key to read.
	 */
	private static final int RequestCode_Print = 10100;
	private static final int RequestCode_OCR = 10101;
	private static final int RequestCode_SCAN = 10102;

	/**
	 * Starts as "1"; setVoiceType replaces it only with a non-empty value.
	 */
	private String mVoiceType = "1";
	/**
	 * Created lazily on the first permitted startRecordVoice; the lifecycle forwards and
	 * endRecordVoice check it for null so they do nothing before that.
	 */
	private WebRecordHelper mRecordViewHelper;
	private NativeMethodHelper mNativeMethodHelper;
	private ICallUriDataToJs mICallUriDataToJs;
	private String configStr;

	/**
	 * Both are assigned and registered in onPostCreate; saveFile and fileView dereference them
	 * without a null check.
	 */
	private DownFileActivityPlugin mDownFileActivityPlugin;
	private DownFileViewActivityPlugin mDownFileViewActivityPlugin;

	/**
	 * Actions waiting for a location result, keyed by name; onGetLocationFinished removes and runs
	 * the "requestNavigateRoute" entry, so a stored action runs at most once.
	 */
	private LinkedHashMap<String, Runnable> mLocationAction = new LinkedHashMap<>();

	/**
	 * Must be called before any bridge method that reports back to JS, since those use this helper
	 * without a null check.
	 */
	public void setNativeMethodHelper(NativeMethodHelper nativeMethodHelper) {
		mNativeMethodHelper = nativeMethodHelper;
		init();
	}

	public void setICallUriDataToJs(ICallUriDataToJs iCallUriDataToJs) {
		mICallUriDataToJs = iCallUriDataToJs;
	}

	public void setConfigStr(String configStr) {
		this.configStr = configStr;
	}

	public void setVoiceType(String type) {
		if (!TextUtils.isEmpty(type)) {
			mVoiceType = type;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActivity.registerPlugin(mDownFileActivityPlugin = new DownFileActivityPlugin());
		mActivity.registerPlugin(mDownFileViewActivityPlugin = new DownFileViewActivityPlugin());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mRecordViewHelper != null) {
			mRecordViewHelper.onResume();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (mRecordViewHelper != null) {
			mRecordViewHelper.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRecordViewHelper != null) {
			mRecordViewHelper.onDestroy();
		}
	}

	@Override
	public void jumpCaseDetail(String json) {
		// An empty argument is ignored. Only a ClassCastException from reading the parsed map is
		// caught; case_type_id is forwarded to the next activity through ActivityValueTransfer.
		if(!TextUtils.isEmpty(json)) {
			String caseId = null;
			try {
				Map<String,String> map = GsonParseUtils.parseMap(json);
				caseId = map.get("case_id");
				String caseTypeId = map.get("case_type_id");
				ActivityValueTransfer.addContinueTransValue(mActivity, "case_type_id", caseTypeId);
			}catch (ClassCastException e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void voiceConvert() {
		startVoiceConvertXF();
	}

	@Override
	public void startLocation() {
		mActivity.requestLocate();
	}

	@Override
	public void startRecordVoice(String params) {
		// Without record-audio permission the page gets a failure callback under
		// "xb_start_record_voice" and no helper is created.
		if (PermissionManager.getInstance().checkRecordAudio(mActivity)) {
			// The helper is set up once, with this plugin as both record and additional listener,
			// and then reused for later recordings.
			if (mRecordViewHelper == null) {
				mRecordViewHelper = new WebRecordHelper();
				mRecordViewHelper.setOnRecordListener(this);
				mRecordViewHelper.setRecordAdditionalListener(this);
				mRecordViewHelper.setDelayHandleDown(true);
				mRecordViewHelper.onCreate(mActivity);
			}
			if (!TextUtils.isEmpty(params)) {
				Map<String, String> paramMap = GsonParseUtils.parseMap(params);
				// The limits are given in seconds and stored in milliseconds on static
				// AsyncMediaRecorder fields, so they also apply to later recordings until changed;
				// e.g. "maxRecordTime":"60.5" gives 60500. Values that are not numbers are logged
				// and skipped.
				if (paramMap.containsKey("maxRecordTime")) {
					try {
						AsyncMediaRecorder.TIME_RECORD_MAX = (int)(Double.parseDouble(paramMap.get("maxRecordTime")) * 1000);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				if (paramMap.containsKey("minRecordTime")) {
					try {
						AsyncMediaRecorder.TIME_RECORD_MIN = (int) (Double.parseDouble(paramMap.get("minRecordTime")) * 1000);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				if (paramMap.containsKey("countDownSecond")) {
					try {
						// Parsed as an integer, so a value such as "10.5" throws, is caught, and
						// leaves the countdown unchanged.
						int countDownSecond = Integer.parseInt(paramMap.get("countDownSecond"));
						mRecordViewHelper.setRecordCountDownSecond(countDownSecond);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			// onResume is called before starting, so a helper created in this call is resumed even
			// though the activity's own onResume has already run.
			mRecordViewHelper.onResume();
			mRecordViewHelper.startRecordVoice();
		} else {
			mNativeMethodHelper.callBackFailToJsData("xb_start_record_voice", "record voice no permission");
		}
	}

	@Override
	public void endRecordVoice(String params) {
		// Does nothing if recording was never started, because the helper does not exist yet.
		if (mRecordViewHelper != null) {
			mRecordViewHelper.endRecordVoice();
		}
	}

	@Override
	public void onRecordStarted() {
		mNativeMethodHelper.callBackToJsData("xb_start_record_voice", "record voice start");
	}

	@Override
	public void onRecordEnded(String filePath) {
		// Each recording gets a new UUID-based .amr name under the temp voice folder.
		// FileHelper.copyFile is given this path and the recorder's file, and this new path,
		// turned into a Uri, is what the page receives.
		String cacheFilePath = getVoiceTempFolderPath() + UUID.randomUUID().toString()
				+ ".amr";
		FileHelper.copyFile(cacheFilePath, filePath);
		if (mICallUriDataToJs != null) {
			mICallUriDataToJs.callDataToChoiceFile2(new Uri[]{
					FileUriPermissionCompat.adaptUri(mActivity, new File(cacheFilePath))});
		}
		// The page is told the recording ended even when no ICallUriDataToJs is set.
		mNativeMethodHelper.callBackToJsData("xb_end_record_voice", "record voice end");
	}


	public String getVoiceTempFolderPath() {
		// Ends with a separator, so callers can append a file name directly.
		return SystemUtils.getExternalCachePath(mActivity) + File.separator + "TempVoice" + File.separator;
	}

	@Override
	public void onRecordFailed() {
		mNativeMethodHelper.callBackFailToJsData("xb_start_record_voice", "record voice fail");
	}

	@Override
	public void onTalkShort() {
		if (mICallUriDataToJs != null) {
			mICallUriDataToJs.callDataToChoiceFile2(null);
		}
	}

	@Override
	public void onExceedMaxTime() {

	}

	@Override
	public boolean onRecordCheck() {
		return true;
	}

	@Override
	public void onRequestLocate() {

	}

	@Override
	public void exit() {
		mActivity.finish();
	}

	@Override
	public void jumpActivity(String json) {
		if (!TextUtils.isEmpty(json)) {
			Map<String, String> map = GsonParseUtils.parseMap(json);
			if (map.containsKey("targetActivityName")) {
				String activityName = map.get("targetActivityName");
				if (activityName != null && !TextUtils.isEmpty(activityName)) {
					try {
						// An unknown class name shows the target-not-found toast instead of
						// crashing.
						Class<?> cls = Class.forName(activityName);
						if (!map.containsKey("params")) {
							SystemUtils.launchActivity(mActivity, cls);
						} else {
							String paramsStr = map.get("params");
							// "params" is itself a JSON string whose entries are all put into the
							// Bundle as strings; a missing or empty value launches without extras.
							if (paramsStr != null && !TextUtils.isEmpty(paramsStr)) {
								Map<String, String> paramsMap = GsonParseUtils.parseMap(paramsStr);
								Bundle bundle = new Bundle();
								for (Map.Entry<String, String > entry : paramsMap.entrySet()) {
									bundle.putString(entry.getKey(), entry.getValue());
								}
								SystemUtils.launchActivity(mActivity, cls, bundle);
							} else {
								SystemUtils.launchActivity(mActivity, cls);
							}
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						ToastManager.getInstance().show(R.string.web_case_target_not_found);
					}
				}
			} else {
				if (map.containsKey("funId")) {
					String funId = map.get("funId");
					String paramsStr = map.get("params");
					if (paramsStr != null && !TextUtils.isEmpty(paramsStr)) {
						Map<String, String> paramsMap = GsonParseUtils.parseMap(paramsStr);
						Bundle bundle = new Bundle();
						for (Map.Entry<String, String > entry : paramsMap.entrySet()) {
							bundle.putString(entry.getKey(), entry.getValue());
						}
						WebUtils.launchFunActivity(mActivity, funId, bundle);
					} else {
						WebUtils.launchFunActivity(mActivity, funId);
					}
				}
			}
		} else {
			ToastManager.getInstance().show(R.string.web_case_params_error);
		}

	}

	@Override
	public void scanQRCode(String detail) {
		// The result comes back in onActivityResult under RequestCode_SCAN and is sent to JS as
		// "xb_js_scan".
		Intent intent = new Intent(mActivity,QrCodeActivity.class);
		intent.putExtra("detail", detail);
		mActivity.startActivityForResult(intent, RequestCode_SCAN);
	}

	@Override
	public void printLog(String json) {
		Map<String, String> map = GsonParseUtils.parseMap(json);
		// Only the "log" value is written, to the logger named "h5".
		FileLogger.getInstance("h5").log(map.get("log"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The extra key differs by source: print and OCR return "extra_return", the QR scanner
		// returns "data". OCR and scan results are forwarded only when an Intent came back.
		if (requestCode == RequestCode_Print) {
			String str = data.getStringExtra("extra_return");
			mNativeMethodHelper.callBackToJsData("xb_zf_print_base64", str);
		} else if (requestCode == RequestCode_OCR) {
			if (null != data) {
				String str = data.getStringExtra("extra_return");
				mNativeMethodHelper.callBackToJsData("xb_zf_ocr", str);
			}
		} else if (requestCode == RequestCode_SCAN) {
			if (null != data) {
				String str = data.getStringExtra("data");
				mNativeMethodHelper.callBackToJsData("xb_js_scan",str);
			}
		}

	}

	@Override
	public void startOCR(String detail) {
		Intent intent = new Intent(mActivity, OCRActivity2.class);
		intent.putExtra("data", detail);
		mActivity.startActivityForResult(intent, RequestCode_OCR);
	}
	@Override
	public void loginUserInformation(String json) {
		if(!TextUtils.isEmpty(json)) {
			String funId = WebUtils.getFunId(mActivity);
			try {
				WebManager.Login(funId,new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void requestNavigateRoute(String router) {
		try {
			// Expects "current_location" and "target_location" objects and an optional
			// "is_skip_map" that defaults to true. A missing target throws at optString, which the
			// outer catch turns into the params-error toast.
			JSONObject object = new JSONObject(router);
			JSONObject current_position = object.optJSONObject("current_location");
			JSONObject target_position = object.optJSONObject("target_location");
			boolean is_skip_Map = object.optBoolean("is_skip_map",true);
			String targetName = target_position.optString("address","");
			// With no current location, is_skip_map=true asks for route planning with a null
			// start; false instead shows the target on a map screen, using the target's address as
			// the popup label.
			if(current_position == null){
				if(is_skip_Map) {
					try {
						SimpleLocation target_end = JsonParseUtils.buildObject(SimpleLocation.class, target_position);
						WebUtils.requestRoutePlanning(mActivity, null, target_end, targetName);
					}catch (Exception e){
						e.printStackTrace();
					}
				}else {

					SimpleLocation target_end = JsonParseUtils.buildObject(SimpleLocation.class, target_position);
					SimpleLocationActivity.SimpleLocationShow simpleLocationShow = new SimpleLocationActivity.SimpleLocationShow();
					simpleLocationShow.setTitleName(WUtils.getString(R.string.location));
					simpleLocationShow.setMarkerName(WUtils.getString(R.string.location));
					simpleLocationShow.setPopupName(targetName);
					simpleLocationShow.setLat(target_end.getLatitude());
					simpleLocationShow.setLng(target_end.getLongitude());
					simpleLocationShow.setLocation(target_end.getAddress());
					SystemUtils.launchActivity(mActivity,SimpleLocationActivity.class,WebUtils.buildDetailBundle(simpleLocationShow));
				}

			}else {
				SimpleLocation currentPosition = JsonParseUtils.buildObject(SimpleLocation.class, current_position);
				SimpleLocation target_end = JsonParseUtils.buildObject(SimpleLocation.class, target_position);
				// With both points given, route planning runs from the current location to the
				// target.
				WebUtils.requestRoutePlanning(mActivity, currentPosition, target_end, targetName);
			}
		} catch (Exception e) {
		   e.printStackTrace();
		   ToastManager.getInstance().show(R.string.web_params_error);
		}
	}

	@Override
	public void jsEvent(String event) {

		try {
			FileLogger.getInstance("js_native").log("jsEvent:%s", event);
			// The JSON is mapped onto JSEvent and posted through AndroidEventManager; the value
			// must parse as an integer, and any failure is logged and dropped.
			JSEvent jsEvent = JsonParseUtils.buildObject(JSEvent.class, new JSONObject(event));
			AndroidEventManager.getInstance().pushEvent(jsEvent.action, Integer.valueOf(jsEvent.value), jsEvent.data);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	@Override
	public void makeACall(String url) {
		try {
			// Expects a JSON object with a "phone" key; bad input shows the call-error toast.
			String phone = new JSONObject(url).getString("phone");
			SystemUtils.callPhone(mActivity,phone);
		} catch (Exception e) {
			e.printStackTrace();
			ToastManager.getInstance().show(R.string.web_call_error);
		}
	}

	@Override
	public void saveFile(String url) {
		// Only one download runs at a time; a second request during a download just shows a toast.
		if(mDownFileActivityPlugin.isDowning()){
			ToastManager.getInstance(mActivity).show(R.string.web_save_file_downing);
		}else {
			mDownFileActivityPlugin.down(url);
		}
	}

	@Override
	public void fileView(String extr) {
		if(TextUtils.isEmpty(extr)){
			ToastManager.getInstance().show(R.string.web_params_error);
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(extr);
			// Expects a JSON object with a "url" key, which the preview plugin handles.
			mDownFileViewActivityPlugin.preview(jsonObject.getString("url"));
		} catch (Exception e) {
			e.printStackTrace();
			ToastManager.getInstance().show(R.string.web_file_view_error);
		}
	}

	@Override
	public void playRtsp(String json) {
		if(TextUtils.isEmpty(json)){
			ToastManager.getInstance().show(R.string.web_params_error);
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			// "type" and "url" are required; "support_control", "move_url", "stop_url" and
			// "params" are optional.
			if(!jsonObject.has("type") || !jsonObject.has("url")){
				ToastManager.getInstance().show(R.string.web_params_error);
				return;
			}
			// Every registered interceptor is tried in turn and the first that returns true ends
			// the call; if none accepts, the play-error toast is shown.
			for(RtspVideoPlayerIntercepter rtspVideoPlayerIntercepter : XApplication.getManagers(RtspVideoPlayerIntercepter.class)){
				if(rtspVideoPlayerIntercepter.play(jsonObject.getString("type"),jsonObject.getString("url"), jsonObject.optBoolean("support_control", false),
						 jsonObject.optString("move_url"),jsonObject.optString("stop_url"),jsonObject.optString("params"))){
					return;
				}
			}

			ToastManager.getInstance().show(R.string.web_video_play_error);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void launchApp(String pkg) {
		if(TextUtils.isEmpty(pkg)){
			ToastManager.getInstance().show(R.string.web_params_error);
			return;
		}
		// if the argument is not JSON, it is used as the package name itself
		String targetPackage = pkg;
		try {
			JSONObject jsonObject = new JSONObject(pkg);
			// A JSON argument without "pkg" is rejected; a parse failure is only logged, so
			// targetPackage keeps the raw string.
			if(!jsonObject.has("pkg")){
				ToastManager.getInstance().show(R.string.web_params_error);
				return;
			}
			targetPackage = jsonObject.getString("pkg");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// First tries an ACTION_MAIN intent limited to the package with the custom launcher
			// category; if that throws, it falls back to the package manager's launch intent, and
			// if that throws too, the not-installed toast is shown.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setPackage(targetPackage);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addCategory("xbcx.intent.category.LAUNCHER");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);
		}catch (Throwable throwable){
			try {
				Intent intent =
						mActivity.getPackageManager().getLaunchIntentForPackage(targetPackage);
				mActivity.startActivity(intent);
			}catch (Throwable e){
				e.printStackTrace();
				ToastManager.getInstance().show(R.string.app_not_install);
			}
		}
	}

	@Override
	public void logOutApp() {
		// Every registered logout interceptor is called; when none is registered the page gets a
		// not-supported toast instead.
		for (AppLogoutIntercepter appLogoutIntercepter : XApplication.getManagers(AppLogoutIntercepter.class)) {
			appLogoutIntercepter.logout(mActivity);
		}
		if (XApplication.getManagers(AppLogoutIntercepter.class).isEmpty()) {
			ToastManager.getInstance().show(R.string.app_not_support);
		}
	}

	@Override
	public void refreshDakaAlarm() {
		for (DakaAlarmRefreshIntercepter dakaAlarmRefreshIntercepter : XApplication
				.getManagers(DakaAlarmRefreshIntercepter.class)) {
			dakaAlarmRefreshIntercepter.refresh(mActivity);
		}
	}

	@Override
	public void onGetLocationFinished(XLocation location, boolean success) {
		// A success with a null location sends nothing to JS. A success sends the full location
		// JSON under the location error code; a failure with a location sends only its error info.
		if(success){
			if(location != null){
				MapException exception = location.getException();
				mNativeMethodHelper.callBackToJsData(exception.getErrorCode(),
					"xb_zf_start_location", getLocationResultStr(location));
			}
		}else{
			if(location != null){
				MapException exception = location.getException();
				Map<String,Object> map = new HashMap<String, Object>();
				map.put("error", exception.getErrorInfo());
				mNativeMethodHelper.callBackToJsData(exception.getErrorCode(), "xb_zf_start_location",
						new JSONObject(map).toString());
			}else{
				Map<String,Object> map = new HashMap<String, Object>();
				StringBuilder builder = new StringBuilder();
				// When no location came back, the message adds the GPS-off reason if GPS is off,
				// otherwise the permission reason if any listed location permission is missing,
				// otherwise only the prefix.
				builder.append("定位失败:");
				if(!SystemUtils.isGPSEnable(XApplication.getApplication())){
					builder.append("未开启GPS或位置信息。");
				}else if(!PermissionManager.getInstance().
						checkPermissions(XApplication.getApplication(),
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION,
								"android.permission.ACCESS_BACKGROUND_LOCATION")){
					builder.append("未开启定位权限。");
				}
				map.put("error", builder.toString());
				mNativeMethodHelper.callBackFailToJsData("xb_zf_start_location", new JSONObject(map).toString());
			}
		}
		// Runs after the JS callback in every branch, so a pending navigation action sees the
		// location result already reported.
		Runnable runnable = mLocationAction.remove("requestNavigateRoute");
		if (runnable != null) {
			runnable.run();
		}
	}

	private void init() {

	}

	@Override
	public void choiceFile() {

	}

	@Override
	public void choicePhoto(String param) {

	}

	@Override
	public void choiceVideo(String param) {

	}

	@Override
	public void startConvertVoice() {

	}

	@Override
	public void stopConvertVoice() {

	}

	@Override
	public void performPrint(int type, String content) {
	}

	private void startVoiceConvertXF() {
		// Registers this plugin as the result listener, so recognized text arrives in
		// onVoiceRecogResult; the start and stop callbacks are left empty.
		getVoiceRecogProvider(mActivity).setOnVoiceRecogResultListener(this)
				.requestVoiceRecog("", new VoiceRecogListener() {

					@Override
					public void onVoiceRecogStoped(String mode) {
					}

					@Override
					public void onVoiceRecogStarted(String mode) {
					}
				}, null);
	}

	/**
	 * A Runnable that carries one data object for its run method to use.
	 */
	private abstract class Action implements Runnable {
		protected Object data;

		public Action(Object data) {
			this.data = data;
		}
	}

	/**
	 * Keeps one provider per activity: the first call creates it, registers it as a plugin and
	 * stores it under the class-name tag, and later calls return that same instance.
	 */
	public VoiceRecogProviderImpl getVoiceRecogProvider(BaseActivity mActivity) {
		VoiceRecogProvider voiceRecogProvider = (VoiceRecogProvider) mActivity
				.getIdTag(VoiceRecogProviderImpl.class.getName());
		if (voiceRecogProvider == null) {
			VoiceRecogProviderImpl impl = new VoiceRecogProviderImpl();
			voiceRecogProvider = impl;
			mActivity.registerPlugin(impl);
			mActivity.setIdTag(VoiceRecogProviderImpl.class.getName(), voiceRecogProvider);
		}
		return (VoiceRecogProviderImpl) voiceRecogProvider;
	}

	private String getLocationResultStr(XLocation location) {
		// Builds the JSON sent to JS on a successful location; "country" is always an empty
		// string.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("locationType", location.getProvider());
		resultMap.put("latitude", location.getLatitude());
		resultMap.put("longitude", location.getLongitude());
		resultMap.put("accuracy", location.getAccuracy());
		resultMap.put("address", location.getAddress());
		resultMap.put("country", "");
		resultMap.put("province", location.getProvince());
		resultMap.put("city", location.getCity());
		resultMap.put("district", location.getDistrict());
		resultMap.put("street", location.getStreet());
		resultMap.put("streetNum", location.getStreetNum());
		resultMap.put("time", location.getTime());
		return new JSONObject(resultMap).toString();
	}

	@Override
	public void onVoiceRecogResult(Object object, boolean isFinal) {
		// Every RecognizerResult is parsed and sent to JS whether or not isFinal is set, so the
		// page may get several results for one recognition.
		if (object instanceof RecognizerResult) {
			RecognizerResult recognizerResult = (RecognizerResult) object;
			String strJson = recognizerResult.getResultString();
			String strResult = VoiceRecogManager.getInstance().parseIatResult(
					strJson);
			mNativeMethodHelper.callBackToJsData("xb_zf_voice_convert", strResult);
		} else if (object instanceof String) {
		}
	}
}
