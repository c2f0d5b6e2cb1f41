package com.garbenor.waiqing.function;

import android.app.Activity;
import android.text.TextUtils;

import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.im.IMNotice;
import com.garbenor.im.IMNoticePlugin;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.function.template.TemplateSelectLaunchIntercepter;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The functions of the logged-in user. The login answer gives the user's function tree (what the
 * home screen shows) and the ids the company has bought: isBuy is the purchase check, true only
 * for a bought id. The registered functions found in the tree are loaded (their plugins put in
 * place) when the login is handled, and unloaded at logout.
 */
public class FunctionManager implements IMNoticePlugin {

	public static interface FunctionInitPlugin extends AppBaseListener{
		public void onFunctionInited();
	}

	public static interface FunFolderLoadListener{
		public void onFunFolderLoaded(List<LoginResult.FunItem> folders);
	}

	private static FunctionManager instance = new FunctionManager();

	private static final HashMap<String, List<Object>> sMapFunIdToPlugins = new HashMap<String, List<Object>>();
	private static final HashMap<String, FunctionConfiguration> sMapFunIdToDefaultConfiguration = new HashMap<String, FunctionConfiguration>();

	private List<LoginResult.FunItem> mFunFolders = new ArrayList<LoginResult.FunItem>();
	private final List<FunctionConfiguration> mLoaded = new ArrayList<FunctionConfiguration>();
	private boolean mFunctionInited;
	/** The loaded functions' handlers of IM notices, by notice type. */
	private final HashMap<String, IMNoticePlugin> mMapNoticeTypeToHandler = new HashMap<String, IMNoticePlugin>();

	public static FunctionManager getInstance(){
		return instance;
	}

	private final TemplateSelectLaunchIntercepter mTemplateSelectLaunchIntercepter = new TemplateSelectLaunchIntercepter();

	private FunctionManager(){
		ActivityLaunchManager.getInstance().registerLaunchIntercepter2(mTemplateSelectLaunchIntercepter);
	}

	/**
	 * Sends the launches of the screens registered here to the function's template list first.
	 */
	public TemplateSelectLaunchIntercepter getTemplateSelectLaunchIntercepter(){
		return mTemplateSelectLaunchIntercepter;
	}

	public void registerLaunchSelectTemplateActivity(Class<?> cls){
		mTemplateSelectLaunchIntercepter.registerLaunchSelectTemplateActivity(cls);
	}

	public void registerLaunchSelectTemplateActivity(Class<?> cls, TemplateSelectLaunchIntercepter.LaunchSelectTemplateChecker checker){
		mTemplateSelectLaunchIntercepter.registerLaunchSelectTemplateActivity(cls, checker);
	}

	/**
	 * The configuration registered for the id, or a plain one (no screens of its own) for an id
	 * the app does not know.
	 */
	public static synchronized FunctionConfiguration getFunctionConfiguration(String funId){
		FunctionInfo info = WQApplication.getFunctionInfo(funId);
		if(info != null){
			return info.getFunctionConfiguration();
		}
		FunctionConfiguration configuration = sMapFunIdToDefaultConfiguration.get(funId);
		if(configuration == null){
			configuration = new FunctionConfiguration(funId);
			sMapFunIdToDefaultConfiguration.put(funId, configuration);
		}
		return configuration;
	}

	public static synchronized void registerFunIdPlugin(String funId, Object plugin){
		List<Object> plugins = sMapFunIdToPlugins.get(funId);
		if(plugins == null){
			plugins = new ArrayList<Object>();
			sMapFunIdToPlugins.put(funId, plugins);
		}
		if(!plugins.contains(plugin)){
			plugins.add(plugin);
		}
	}

	static synchronized void unregisterFunIdPlugin(String funId, Object plugin){
		List<Object> plugins = sMapFunIdToPlugins.get(funId);
		if(plugins != null){
			plugins.remove(plugin);
		}
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> List<T> getFunIdPlugins(String funId, Class<T> cls){
		List<T> ret = new ArrayList<T>();
		List<Object> plugins = sMapFunIdToPlugins.get(funId);
		if(plugins != null){
			for(Object plugin : plugins){
				if(cls.isInstance(plugin)){
					ret.add((T)plugin);
				}
			}
		}
		return ret;
	}

	/**
	 * The purchase check: whether the company has bought the function (the ids of the last login).
	 */
	public boolean isBuy(String funId){
		if(TextUtils.isEmpty(funId)){
			return false;
		}
		String ids = WQSharedPreferenceDefine.getStringValue(WQSharedPreferenceDefine.KEY_BuyFunIds, "");
		return Arrays.asList(ids.split(",")).contains(funId);
	}

	public String getFunName(Activity activity){
		return getFunName(WUtils.getFunId(activity), null);
	}

	/**
	 * The configuration's own name, else the name the server gave the function, else the name it
	 * was registered with, else defaultName.
	 */
	public String getFunName(String funId, String defaultName){
		String name = getFunctionConfiguration(funId).getFunName();
		if(TextUtils.isEmpty(name)){
			LoginResult.FunItem item = findFunItem(mFunFolders, funId);
			if(item != null){
				name = item.name;
			}
		}
		if(TextUtils.isEmpty(name)){
			name = getFunctionConfiguration(funId).getRegisteredName();
		}
		return TextUtils.isEmpty(name) ? defaultName : name;
	}

	private static LoginResult.FunItem findFunItem(List<LoginResult.FunItem> items, String funId){
		for(LoginResult.FunItem item : items){
			if(TextUtils.equals(item.fun_id, funId)){
				return item;
			}
			LoginResult.FunItem child = findFunItem(item.childs, funId);
			if(child != null){
				return child;
			}
		}
		return null;
	}

	public boolean isFunctionInited(){
		return mFunctionInited;
	}

	/**
	 * Hands the user's function folders to the listener on a background thread.
	 */
	public void asyncLoadFunFolders(final FunFolderLoadListener listener){
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				listener.onFunFolderLoaded(getFunFolders());
			}
		});
	}

	public synchronized List<LoginResult.FunItem> getFunFolders(){
		return new ArrayList<LoginResult.FunItem>(mFunFolders);
	}

	/**
	 * Takes the login's function tree and bought ids, and loads the registered functions found in
	 * the tree.
	 */
	public void onLoginResult(LoginResult result){
		WQSharedPreferenceDefine.setStringValue(WQSharedPreferenceDefine.KEY_BuyFunIds, TextUtils.join(",", result.fun_list));
		List<FunctionConfiguration> configurations = new ArrayList<FunctionConfiguration>();
		synchronized (this) {
			mFunFolders = new ArrayList<LoginResult.FunItem>(result.funs);
			collect(mFunFolders, configurations);
		}
		for(FunctionConfiguration configuration : mLoaded){
			if(!configurations.contains(configuration)){
				configuration.unLoad();
			}
		}
		mLoaded.clear();
		for(FunctionConfiguration configuration : configurations){
			configuration.load();
			mLoaded.add(configuration);
		}
		mFunctionInited = true;
		for(FunctionInitPlugin plugin : XApplication.getManagers(FunctionInitPlugin.class)){
			plugin.onFunctionInited();
		}
	}

	private static void collect(List<LoginResult.FunItem> items, List<FunctionConfiguration> out){
		for(LoginResult.FunItem item : items){
			FunctionInfo info = WQApplication.getFunctionInfo(item.fun_id);
			if(info != null && !out.contains(info.getFunctionConfiguration())){
				out.add(info.getFunctionConfiguration());
			}
			collect(item.childs, out);
		}
	}

	/**
	 * The handler of the notices of the type (a function registers it when it loads; a later one
	 * takes the type's place).
	 */
	public synchronized void registerFunIMNoticeHandler(String noticeType, IMNoticePlugin handler){
		mMapNoticeTypeToHandler.put(noticeType, handler);
	}

	/**
	 * A notice of the IM host goes to the handler of its type.
	 */
	@Override
	public void onHandleIMNotice(IMNotice notice) {
		IMNoticePlugin handler;
		synchronized (this) {
			handler = mMapNoticeTypeToHandler.get(notice.mType);
		}
		if(handler != null){
			handler.onHandleIMNotice(notice);
		}
	}

	/**
	 * At logout: the functions are unloaded and nothing is bought any more.
	 */
	public void release(){
		for(FunctionConfiguration configuration : mLoaded){
			configuration.unLoad();
		}
		mLoaded.clear();
		synchronized (this) {
			mFunFolders = new ArrayList<LoginResult.FunItem>();
			mMapNoticeTypeToHandler.clear();
		}
		mFunctionInited = false;
		WQSharedPreferenceDefine.setStringValue(WQSharedPreferenceDefine.KEY_BuyFunIds, "");
	}
}
