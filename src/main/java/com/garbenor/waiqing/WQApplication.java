package com.garbenor.waiqing;

import com.garbenor.core.locale.LocaleManager;
import com.garbenor.waiqing.setupassistant.SetupHelperBatchReportRunner;
import com.garbenor.waiqing.setupassistant.SetupHelperBlockingManager;
import com.garbenor.waiqing.setupassistant.SetupHelperConfigFetchRunner;
import com.garbenor.waiqing.setupassistant.SetupHelperConfigManager;
import com.garbenor.waiqing.setupassistant.SetupHelperReminderManager;
import com.garbenor.waiqing.setupassistant.SetupHelperStatusManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.widget.ImageView;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.module.ActivityCreateListener;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Creator;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager.OnEventListener;
import com.garbenor.core.FileLogger;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.XUIProvider;
import com.garbenor.waiqing.baseui.WQUIProvider;
import com.garbenor.waiqing.function.template.TemplateActivityInterface;
import com.garbenor.waiqing.function.template.TemplateActivityPlugin;
import com.garbenor.core.db.XDB;
import com.garbenor.core.update.UpdateManager;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.IMDataStatistic;
import com.garbenor.utils.SystemUtils;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.settings.MoreTabLoadPlugin;
import com.garbenor.waiqing.test.TestManager;
import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.function.FunLaunchIntercepter;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionFilterPlugin;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.face.RandomCheckManager;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.aliyun.AliyunDownloadSaveToLocalRunner;
import com.garbenor.waiqing.http.GetAuthRunner;
import com.garbenor.waiqing.http.GetUserDetailRunner;
import com.garbenor.waiqing.http.GetWebViewUrlRunner;
import com.garbenor.waiqing.http.LoginResultHandlePlugin;
import com.garbenor.waiqing.http.LoginRunner;
import com.garbenor.waiqing.http.PostAttachmentToOssRunner;
import com.garbenor.waiqing.http.PostFileRunner;
import com.garbenor.waiqing.http.PostFileToJavaRunner;
import com.garbenor.waiqing.http.WQHttpPlugin;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomTextManager;
import com.garbenor.waiqing.locate.BatteryManager;
import com.garbenor.waiqing.locate.LocateManager;
import com.garbenor.waiqing.locate.LocateMockManager;
import com.garbenor.waiqing.ui.locus.LocusManager;
import com.garbenor.waiqing.ui.lowfreqvisit.LowFreqVisitManager;
import com.garbenor.map.MockLocationCheckManager;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing.model.ServerInfo;
import com.garbenor.web.AppLogoutIntercepter;
import com.garbenor.web.WebManager;
import com.garbenor.web.fun.FunLauncher;
import com.garbenor.waiqing.utils.WUtils;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The application: it registers the login, the server selection of the login channel and the
 * functions the app knows (each configuration registers itself when its class loads), and holds
 * the state of the session (login screen class, the company's API server, the login answer).
 */
public class WQApplication extends XApplication{

	// the storage account: that of the OSS stand-in (stubs/java/com/aliyun), the service's own can't be had
	public static final String OSS_BUCKET_NAME = "";
	public static final String OSS_ACCESSID = "stand-in";
	public static final String OSS_ACCESSKEY = "stand-in";
	public static final String ATT_OSS_BUCKET_NAME = "";
	public static final String ATT_OSS_HOST = "";
	public static final String ATT_OSS_ACCESSID = "stand-in";
	public static final String ATT_OSS_ACCESSKEY = "stand-in";

	/**
	 * The classes that register functions (and plugins) when they load.
	 */
	private static final String[] FunctionRegisters = new String[]{
		"com.garbenor.waiqing.face.plugin.FaceOnCreateUIPlugin",
		"com.garbenor.waiqing.ui.a.common_modules.CommonModulesPlugin",
		"com.garbenor.waiqing.ui.daka.DakaFunctionConfiguration",
		"com.garbenor.waiqing.ui.approval.abnormal.AbnormalFunctionConfiguration",
		"com.garbenor.waiqing.xunjian.XunJianFunctionConfiguration",
		"com.garbenor.waiqing.track.TrackFunctionConfiguration",
		"com.garbenor.waiqing.track.TrackExpenseFunctionConfiguration",
		"com.garbenor.waiqing.track.TrackManager",
		"com.garbenor.waiqing.face.FaceFunctionConfiguration",
		"com.garbenor.waiqing.face.FaceManager",
		"com.garbenor.waiqing.dynamic.NoticeDynamicManager",
		"com.garbenor.waiqing.im.SyncRecentChatManager",
		"com.garbenor.web.WebManager",
	};

	private static final LinkedHashMap<String, FunctionInfo> sMapIdToFunctionInfo = new LinkedHashMap<String, FunctionInfo>();

	private static Class<? extends Activity> sLoginClass = LoginActivity.class;
	private static boolean sLoginRunning;
	private static ServerInfo sServerInfo;
	/** Why the last "/special/getapi" of requestGetServerInfo failed (the server's refusal or the network's). */
	private static Exception sServerInfoFail;
	private static TestManager sTestManager;

	private static final ActivityCreateListener sActivityPluginLoader = new ActivityCreateListener() {
		@Override
		public void onActivityCreate(BaseActivity activity) {
			PluginManager.loadPlugin(activity);
		}
	};

	/** An H5 page's xb_logout (JSNativePlugin.logOutApp) logs out as the app's logout does. */
	private static final AppLogoutIntercepter sAppLogout = new AppLogoutIntercepter() {
		@Override
		public void logout(BaseActivity activity) {
			MainActivity.logout(activity);
		}
	};

	/**
	 * The language chosen in the settings (LanguageSettingActivity's "language") holds from the
	 * start, for the application's resources too.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		LocaleManager.setCurrent(base.getSharedPreferences(SharedPreferenceDefine.PREFERENCE_NAME, MODE_PRIVATE).getString("language", null));
		super.attachBaseContext(LocaleManager.wrap(base));
	}

	/** The system may set its own locale on the application's resources afterwards: the chosen language holds. */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		if (!LocaleManager.getCurrent().equals(res.getConfiguration().getLocales().get(0))) {
			Configuration config = new Configuration(res.getConfiguration());
			config.setLocales(new LocaleList(LocaleManager.getCurrent()));
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		return res;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// analytics starts once the privacy policy is agreed (LoginActivity tells it)
		UmengManager.preinit(this);
		if(!SharedPreferenceDefine.getBooleanValue("privacy_policy", true)){
			UmengManager.init(this);
		}else{
			AndroidEventManager.getInstance().addEventListenerOnce(WQEventCode.Notify_Privacy_Policy_Agree, new OnEventListener() {
				@Override
				public void onEventRunEnd(Event event) {
					UmengManager.init(getApplication());
				}
			});
		}
		addManager(WQHttpPlugin.getInstance());
		addManager(LocateManager.getInstance());
		addManager(BatteryManager.getInstance());
		addManager(LocusManager.getInstance());
		addManager(MockLocationCheckManager.getInstance());
		addManager(LocateMockManager.getInstance());
		addManager(CustomTextManager.getInstance());
		addManager(SetupHelperConfigManager.getInstance());
		addManager(SetupHelperBlockingManager.getInstance());
		addManager(SetupHelperReminderManager.getInstance());
		addManager(new MoreTabLoadPlugin());
		addManager(FunctionManager.getInstance());
		addManager(RandomCheckManager.getInstance());
		addManager(LowFreqVisitManager.getInstance());
		// the update check of About and of each return to the app asks the app's update address
		addManager(UpdateManager.getInstance().setCheckUrl(URLUtils.CheckUpdate));
		addManager(CrashUploadManager.getInstance());
		addManager(ErrorLogReportManager.getInstance());
		addManager(sAppLogout);
		// the debug tools: the IM config's test switches and the traffic statistics
		if(SystemUtils.isDebug()){
			addManager(sTestManager = new TestManager());
		}
		LocationAccessWatcher.install(this);
		new SimpleGetListRunner(URLUtils.GetTempletList, IdAndName.class).register();
		// the screens' interfaces (BaseActivity.getInterface) come from the app's UI provider
		XUIProvider.setInstance(WQUIProvider.getInstance());
		WQUIProvider.getInstance().registerInterfaceCreator(TemplateActivityInterface.class, new Creator<ActivityBasePlugin, Class<?>>() {
			@Override
			public ActivityBasePlugin createObject(Class<?> data) {
				return new TemplateActivityPlugin();
			}
		});
		ActivityLaunchManager.getInstance().registerLaunchIntercepter(new FunLaunchIntercepter());
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_Login, new LoginRunner());
		AndroidEventManager.getInstance().registerEventRunner(URLUtils.Logout, new SimpleRunner(URLUtils.Logout));
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_GetAuth, new GetAuthRunner());
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_GetAllAuth, new GetAuthRunner());
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_GetUserDetail, new GetUserDetailRunner());
		// an attachment ("6") goes to the attachment storage (PostAttachmentToOssRunner), other files to the file service
		final PostAttachmentToOssRunner attachmentRunner = new PostAttachmentToOssRunner();
		AndroidEventManager.getInstance().registerEventRunner(EventCode.HTTP_PostFile, new PostFileRunner(){
			@Override
			public void onEventRun(Event event) throws Exception {
				if(Constant.UploadType_Attachment.equals(String.valueOf(event.getParamAtIndex(0)))){
					attachmentRunner.onEventRun(event);
				}else{
					super.onEventRun(event);
				}
			}
		});
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_DownloadForObjectName, new AliyunDownloadSaveToLocalRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.HTTP_PostFileToJava, new PostFileToJavaRunner());
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.Http_FetchSetupHelperConfig, new SetupHelperConfigFetchRunner());
		AndroidEventManager.getInstance().registerEventRunner(SetupHelperStatusManager.HTTP_BatchReport, new SetupHelperBatchReportRunner());
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.Http_GetWebViewUrl, new GetWebViewUrlRunner());
		WQChannelManager.instance();
		URLUtils.initServer();
		for(String name : FunctionRegisters){
			try{
				Class.forName(name);
			}catch(ClassNotFoundException e){
				FileLogger.getInstance("plugin").log("not built:" + name);
			}
		}
		PluginManager.loadAppPlugin();
		// each screen's own add-on (its mod apk, PluginManager.loadPlugin) as it is made
		addManager(sActivityPluginLoader);
		restoreSession();
	}

	/**
	 * The app-wide request plugin, locate manager and UI provider go with the application (an emulated process ends here).
	 */
	@Override
	public void onTerminate() {
		removeManager(sActivityPluginLoader);
		removeManager(WQHttpPlugin.getInstance());
		removeManager(LocateManager.getInstance());
		removeManager(BatteryManager.getInstance());
		removeManager(LocusManager.getInstance());
		removeManager(MockLocationCheckManager.getInstance());
		removeManager(LocateMockManager.getInstance());
		removeManager(CustomTextManager.getInstance());
		removeManager(SetupHelperConfigManager.getInstance());
		removeManager(SetupHelperBlockingManager.getInstance());
		removeManager(SetupHelperReminderManager.getInstance());
		removeManager(FunctionManager.getInstance());
		removeManager(RandomCheckManager.getInstance());
		removeManager(LowFreqVisitManager.getInstance());
		removeManager(UpdateManager.getInstance());
		removeManager(CrashUploadManager.getInstance());
		removeManager(ErrorLogReportManager.getInstance());
		removeManager(sAppLogout);
		removeManager(UmengManager.getInstance());
		if(sTestManager != null){
			removeManager(sTestManager);
			removeManager(IMDataStatistic.getInstance());
		}
		XUIProvider.setInstance(new XUIProvider());
		super.onTerminate();
	}

	/**
	 * A remembered login: the user's module starts again with the last login answer.
	 */
	private void restoreSession(){
		if(!IMKernel.canLogin()){
			return;
		}
		IMKernel.getInstance().initialUserModule(IMKernel.getLocalUser(), true);
		DBStringVersion loginInfo = XDB.getInstance().readById("login_info", DBStringVersion.class, false);
		JSONObject json = loginInfo == null ? null : WUtils.safeToJsonObject(loginInfo.mVersion);
		if(json != null){
			Login(json);
			parseLoginResult(new LoginResult(json), true);
		}
	}

	public static void registerFunctionInfo(int nameResId, int iconResId, int folderIconResId, FunctionConfiguration configuration){
		sMapIdToFunctionInfo.put(configuration.getFunId(), new FunctionInfo(nameResId, iconResId, folderIconResId, configuration));
		// an H5 page's xb_jump_activity by fun id opens the function as the home screen does
		WebManager.getInstance().registerFunctionInfo(new com.garbenor.web.fun.FunctionInfo(configuration.getFunId(),
				configuration.getFunId(), new FunLauncher() {
			@Override
			public void launch(Activity act, String funId, Bundle... bundles) {
				MainActivity.launchFunction((BaseActivity) act, funId, null, bundles);
			}
		}));
	}

	/**
	 * A function that is just a screen, with no configuration of its own.
	 */
	public static void registerFunctionInfo(String funId, int nameResId, int iconResId, int folderIconResId, Class<?> cls){
		registerFunctionInfo(nameResId, iconResId, folderIconResId, new FunctionConfiguration(funId, cls));
	}

	public static FunctionInfo getFunctionInfo(String funId){
		return funId == null ? null : sMapIdToFunctionInfo.get(funId);
	}

	/**
	 * True for a function id this app cannot open (none registered, or no screen to start) or that
	 * its own FunctionFilterPlugin leaves out: such entries are left out.
	 */
	public static boolean filterFunction(String funId){
		FunctionInfo info = getFunctionInfo(funId);
		if(info == null || (info.getStartActivityClass() != null && !Activity.class.isAssignableFrom(info.getStartActivityClass()))){
			return true;
		}
		// the function's own rule (e.g. no right to see it)
		for(FunctionFilterPlugin plugin : FunctionManager.getFunIdPlugins(funId, FunctionFilterPlugin.class)){
			if(plugin.isFilterFunction(funId)){
				return true;
			}
		}
		return false;
	}

	/**
	 * The id of the function whose first screen lives in the package of cls.
	 */
	public static String getFunIdByPackage(Class<?> cls){
		String pkg = cls.getPackage().getName();
		for(FunctionInfo info : sMapIdToFunctionInfo.values()){
			Class<?> start = info.getStartActivityClass();
			if(start != null && start.getPackage().getName().equals(pkg)){
				return info.getId();
			}
		}
		return null;
	}

	/**
	 * Tells the registered managers that listen to the wifi (WifiChangeReceiver) whether it is connected.
	 */
	public static void notifyAllListener(boolean isConnected){
		for(WifiChangeReceiver.INetworkChangeListener l : getManagers(WifiChangeReceiver.INetworkChangeListener.class)){
			l.onWifiChange(isConnected);
		}
	}

	public static void setLoginClass(Class<? extends Activity> cls){
		sLoginClass = cls;
	}

	public static Class<? extends Activity> getLoginClass(){
		return sLoginClass;
	}

	public static void setLoginRunning(boolean running){
		sLoginRunning = running;
	}

	public static boolean isLoginRunning(){
		return sLoginRunning;
	}

	public static synchronized void setServerInfo(ServerInfo info){
		sServerInfo = info;
	}

	public static Exception getServerInfoFail(){
		return sServerInfoFail;
	}

	public static ServerInfo requestGetServerInfo(String from){
		return requestGetServerInfo(true, from);
	}

	/**
	 * The company's API server: the one known, else (readCache) the one stored, else the answer of
	 * "/special/getapi" for the saved company name, which is then stored. Null when none can be had.
	 */
	public static synchronized ServerInfo requestGetServerInfo(boolean readCache, String from){
		if(sServerInfo == null && readCache){
			sServerInfo = ServerInfo.read();
		}
		sServerInfoFail = null;
		if(sServerInfo == null){
			Event event = AndroidEventManager.getInstance().runEvent(URLUtils.GetServer,
					WQSharedPreferenceDefine.getStringValue(WQSharedPreferenceDefine.KEY_CompanyName, ""), false);
			sServerInfoFail = event.getFailException();
			if(event.isSuccess()){
				ServerInfo info = event.findReturnParam(ServerInfo.class);
				if(info != null && !TextUtils.isEmpty(info.url)){
					sServerInfo = info;
					ServerInfo.save(info);
					WQSharedPreferenceDefine.setStringValue("com_id", info.com_id);
				}
			}else{
				FileLogger.getInstance("info").log("getapi failed for " + from);
			}
		}
		return sServerInfo;
	}

	/**
	 * Keeps what the login answer says of the user and hands it to the functions and plugins.
	 */
	public static void parseLoginResult(LoginResult result, boolean auto){
		WQSharedPreferenceDefine.setStringValue("name", result.name);
		WQSharedPreferenceDefine.setStringValue("phone", result.phone);
		WQSharedPreferenceDefine.setBooleanValue(WQSharedPreferenceDefine.KEY_IsLeader, result.isleader);
		WQSharedPreferenceDefine.setStringValue(WQSharedPreferenceDefine.KEY_HomeName, result.home_name);
		WQSharedPreferenceDefine.setStringValue(WQSharedPreferenceDefine.KEY_PrivateUrl, result.private_url);
		WQSharedPreferenceDefine.setBooleanValue(WQSharedPreferenceDefine.KEY_ShowManage, result.show_manage);
		WQSharedPreferenceDefine.setBooleanValue(WQSharedPreferenceDefine.KEY_UseCamera, result.use_camera);
		FunctionManager.getInstance().onLoginResult(result);
		for(LoginResultHandlePlugin plugin : getManagers(LoginResultHandlePlugin.class)){
			plugin.onHandleLoginResult(result, auto);
		}
	}

	public static boolean isLeader(){
		return WQSharedPreferenceDefine.getBooleanValue(WQSharedPreferenceDefine.KEY_IsLeader, false);
	}

	public static String getPrivateUrl(){
		return WQSharedPreferenceDefine.getStringValue(WQSharedPreferenceDefine.KEY_PrivateUrl, "");
	}

	public static boolean isUseCamera(){
		return WQSharedPreferenceDefine.getBooleanValue(WQSharedPreferenceDefine.KEY_UseCamera, false);
	}

	/**
	 * Whether photos are taken inside the current screen (CameraFotoapparatPlugin) rather than in
	 * a camera screen of their own; the "use_cur_activity_camera" setting, off unless set.
	 */
	public static boolean isUseCurActivityCamera(){
		return WQSharedPreferenceDefine.getBooleanValue("use_cur_activity_camera", false);
	}

	/**
	 * Ends the session: the user's module, functions, cached login and server are dropped, so the
	 * next start shows the login screen.
	 */
	public static void logout(){
		WQUserSharedPreferenceDefine.setLongValue("login_time", 0);
		LoginRunner.deleteCache();
		FunctionManager.getInstance().release();
		IMKernel.getInstance().releaseUserModule();
		NewNoticeNotificationManager.getInstance().clear();
		WQSharedPreferenceDefine.setBooleanValue("login_status_pass", false);
		WQSharedPreferenceDefine.setBooleanValue("face_status_pass", false);
		setServerInfo(null);
		Logout();
	}

	/**
	 * Shows the picture's thumbnail (the storage's scaled copy, a quarter of the screen wide).
	 */
	public static void setThumbBitmap(ImageView iv, String url, int defaultResId){
		int size = getScreenWidth() / 4;
		setBitmap(iv, getThumbUrl(url, size, size), defaultResId);
	}

	/**
	 * The address of the stored picture scaled to fit within width x height (the OSS image
	 * processing parameter); a local path or an empty one stays as it is.
	 */
	public static String getThumbUrl(String url, int width, int height){
		if(TextUtils.isEmpty(url) || !url.startsWith("http") || url.contains("x-oss-process")){
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + "x-oss-process=image/resize,m_lfit,w_" + width + ",h_" + height;
	}

	/**
	 * Opens the login screen over everything else (from outside an activity).
	 */
	public static void launchLoginNewTask(){
		Intent intent = new Intent(getApplication(), getLoginClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		getApplication().startActivity(intent);
	}

	// ---- the functions' unread counts (kept per user)

	/**
	 * The function's unread count (its notices, e.g. new comments).
	 */
	public static int getFunctionUnread(String funId){
		return (int)WQUserSharedPreferenceDefine.getLongValue("fun_unread_" + funId, 0);
	}

	public static void addFunctionUnread(String funId){
		WQUserSharedPreferenceDefine.setLongValue("fun_unread_" + funId, getFunctionUnread(funId) + 1);
		AndroidEventManager.getInstance().pushEvent(WQEventCode.Notify_Function_Unread_Changed, funId);
	}

	/**
	 * The function's notices are seen (e.g. its comments list was opened).
	 */
	public static void clearFunctionUnread(String funId){
		if(getFunctionUnread(funId) > 0){
			WQUserSharedPreferenceDefine.setLongValue("fun_unread_" + funId, 0);
			AndroidEventManager.getInstance().pushEvent(WQEventCode.Notify_Function_Unread_Changed, funId);
		}
	}

	/**
	 * The function's count of new records (its "new record" notices), cleared when its list is
	 * loaded again.
	 */
	public static int getFunctionSubUnread(String funId){
		return (int)WQUserSharedPreferenceDefine.getLongValue("fun_sub_unread_" + funId, 0);
	}

	/**
	 * One more new record (markOnly: the function just has news, the count stays 1); notify:
	 * whether the status bar shows it.
	 */
	public static void addFunctionSubUnread(String funId, boolean markOnly, boolean notify){
		int count = markOnly ? 1 : getFunctionSubUnread(funId) + 1;
		setFunctionSubUnread(funId, count, notify);
	}

	public static void clearFunctionSubUnread(String funId){
		if(funId != null && getFunctionSubUnread(funId) != 0){
			setFunctionSubUnread(funId, 0, false);
		}
	}

	private static void setFunctionSubUnread(String funId, int count, boolean notify){
		WQUserSharedPreferenceDefine.setLongValue("fun_sub_unread_" + funId, count);
		NewNoticeNotificationManager.getInstance().onSubUnreadChanged(funId, count, notify);
		AndroidEventManager.getInstance().pushEvent(WQEventCode.Notify_Function_Unread_Changed, funId);
	}
}
