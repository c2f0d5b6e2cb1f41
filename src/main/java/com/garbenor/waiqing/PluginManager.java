/*
 * Loads signed plugin APKs into the running app through DexClassLoader and calls each plugin's
 * entry class, which must implement XPlugin. loadAppPlugin scans one folder and starts each
 * app-wide plugin with no activity. loadPlugin looks for an APK named after an activity's simple
 * class name on a background thread, then calls that plugin on the main thread. Both paths accept
 * an APK only after hasAppSignature finds the host's signing set, and both build loaders through
 * createDexClassLoader.
 */
package com.garbenor.waiqing;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class PluginManager {
	/**
	 * Class loaders for activity plugins, keyed by the activity's simple class name, so each APK
	 * becomes a loader once and is reused on later visits to that activity.
	 */
	private static HashMap<String, DexClassLoader> mMapNameToClassLoader = new HashMap<String, DexClassLoader>();
	
//	加载指定文件夹下的mod代码
	public static void loadAppPlugin(){
		// Runs only on API level 14 and above; on older systems no plugin loads.
		if(Build.VERSION.SDK_INT >= 14){
			try{
				String cacheDir = SystemUtils.getExternalCachePath(XApplication.getApplication()) + File.separator+"xbmods"+File.separator;
				File file = new File(cacheDir); 				
				if(file.exists()){
					File[] files = file.listFiles();
					if(files != null){
						for(File f : files){
							String path = f.getAbsolutePath();
//							校验格式
							PackageInfo info = XApplication.getApplication().getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
							if(info != null){
								DexClassLoader dLoader=createDexClassLoader(path);
								if(dLoader != null){
//									传入应用全局事件类的类名：包名(info.packageName)+.CustomPlugin
									try {
//										校验下包名
										if(info.packageName.startsWith(XApplication.getApplication().getPackageName()) && hasAppSignature(path)){
											Class<?> c = dLoader.loadClass(info.packageName+".CustomPlugin");
											XPlugin instance = (XPlugin) c.newInstance();
											// App-wide plugins get a null activity, unlike
											// activity plugins.
											instance.onPluginLoaded(null);
											XApplication.getLogger().info("plugin loaded:"+instance.getClass().getName());
										}else{
											FileLogger.getInstance("plugin").log("pkgName Error:"+info.packageName);
										}
									} catch (Exception e) {		
										e.printStackTrace();
										FileLogger.getInstance("plugin").log(new FileLogger.Record(e));
									}
								}else{
									FileLogger.getInstance("plugin").log("createDexClassLoader Fail");
								}
							}else{
								FileLogger.getInstance("plugin").log("apk file error:"+path);
							}
						}
					}
				}
			}catch (Throwable e) {
				FileLogger.getInstance("plugin").log("load plugins error:"+e);
			}

		}
	}
	
//	获取mod中的class并执行
	public static void loadPlugin(Activity activity){
		if(Build.VERSION.SDK_INT >= 14){
			XApplication.runOnBackground(new Runnable() {
				public void run() {
					try{
						String clsName = activity.getClass().getSimpleName();
						// The first candidate is in the external cache, e.g. activity class
						// MainActivity maps to xbacmods/MainActivity.apk; the second, tried only
						// if this one fails, is xbmods/activity/MainActivity.apk on external
						// storage.
						String cacheDir = SystemUtils.getExternalCachePath(XApplication.getApplication()) + File.separator+"xbacmods"+File.separator+clsName+".apk";
						if(!loadActivityPlugin(activity, cacheDir, clsName)){
							cacheDir = Environment.getExternalStorageDirectory().getPath()
								+File.separator+"xbmods"+File.separator+"activity"+File.separator+clsName+".apk";
							loadActivityPlugin(activity, cacheDir, clsName);
						}
				}catch (Throwable e) {
					FileLogger.getInstance("plugin").log("load plugin error:"+e);
				}
				}
			});
		}
	}
	
	private static boolean loadActivityPlugin(final Activity activity,String path,String clsName){
		// Once a loader is cached for this name, the file and signature checks are skipped and the
		// cached loader is used whatever path is passed.
		DexClassLoader dLoader = mMapNameToClassLoader.get(clsName);
		if(dLoader == null && FileHelper.isFileExists(path) && hasAppSignature(path)){
			dLoader=createDexClassLoader(path);
			mMapNameToClassLoader.put(clsName, dLoader);
		}
		if(dLoader != null){
			try{
//				传入mod中的类名：包名(info.packageName)+.CustomActivityPlugin
				PackageInfo info = XApplication.getApplication().getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
				Class<?> c = dLoader.loadClass(info.packageName+".CustomActivityPlugin");
				final XPlugin plugin = (XPlugin) c.newInstance();
				// The instance is created off the main thread, but onPluginLoaded receives the
				// activity on the main thread, where view work is allowed.
				XApplication.getMainThreadHandler().post(new Runnable() {						
					@Override
					public void run() {
						plugin.onPluginLoaded(activity);
						XApplication.getLogger().info("plugin loaded:"+plugin.getClass().getName());							
					}
				});
				return true;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}	

	private static boolean hasAppSignature(String path){
		try{
			PackageManager pm = XApplication.getApplication().getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			PackageInfo self = pm.getPackageInfo(XApplication.getApplication().getPackageName(), PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0 || self.signatures == null){
				return false;
			}
			// Signatures are compared as sets, so order does not matter but the plugin must carry
			// exactly the host's signing set; an unsigned archive or any exception counts as no
			// match.
			return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(new HashSet<Signature>(Arrays.asList(self.signatures)));
		}catch (Exception e) {
			return false;
		}
	}

	private static DexClassLoader createDexClassLoader(String path){
		Context app = XApplication.getApplication();
		String dexPath = path;						
		// 内置的dex解压、优化路径
		String dexOutputDir = app.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
		return new DexClassLoader(dexPath, dexOutputDir, null, app.getClassLoader()); 
	}
	
	public static View findViewById(Activity activity,String viewName){
		// Resolves a view by its resource name in the host package; getIdentifier yields 0 when no
		// id has that name.
		int viewId = XApplication.getApplication().getResources().getIdentifier(viewName, "id", XApplication.getApplication().getPackageName());
		return activity.findViewById(viewId);
	}
}
