/*
 * Maps function ids and folder icons to drawable resources for home tiles, builds screen titles
 * from function names plus localized words, and launches the activities that belong to a function.
 * Both lookup maps are static, are filled once in the static initializer, and are shared by every
 * caller; addSolidFunIcon can change one of them later. Launch helpers either look up a
 * FunctionInfo through WQApplication and start its activity themselves, or fetch a
 * FunctionConfiguration from FunctionManager and let it start the activity. Most launch paths put
 * the function id into the extras under "fun_id".
 */
package com.garbenor.waiqing.function;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;

import com.garbenor.core.IDObject;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing.ui.offline.OfflineActivityLaunchPlugin;
import com.garbenor.waiqing.utils.BundleBuilder;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.Iterator;

public class FunUtils {
	
	/**
	 * Pairs the card-left drawable with the background drawable used for one folder icon.
	 */
	private static class ResInfo{
		int mCardLeft;
		int mBg;
		
		
		public ResInfo(int cardLeft, int bg) {
			super();
			this.mCardLeft = cardLeft;
			this.mBg = bg;
		}
	}
	
	/**
	 * Keys are function id strings and values are drawable ids. The map is a plain HashMap with no
	 * locking, so runtime additions through addSolidFunIcon are not guarded against concurrent
	 * access.
	 */
	private static HashMap<String, Integer> mMapFunIdToSolidResId;
	/**
	 * Keyed by the folder-icon drawable id. SparseArray is used because the keys are ints.
	 */
	private static SparseArray<ResInfo> mMapFolderResToResInfo;
	
	static{
		mMapFunIdToSolidResId = new HashMap<String, Integer>();
		
		mMapFunIdToSolidResId.put("1", R.drawable.main2_icon_solid_1);
		mMapFunIdToSolidResId.put("104", R.drawable.main2_icon_solid_54);
		mMapFunIdToSolidResId.put("2", R.drawable.main2_icon_solid_2);
		mMapFunIdToSolidResId.put("3", R.drawable.main2_icon_solid_3);
		mMapFunIdToSolidResId.put("4", R.drawable.main2_icon_solid_4);
		mMapFunIdToSolidResId.put("6", R.drawable.main2_icon_solid_6);
		mMapFunIdToSolidResId.put("7", R.drawable.main2_icon_solid_7);
		mMapFunIdToSolidResId.put("21", R.drawable.main2_icon_solid_21);
		mMapFunIdToSolidResId.put("25", R.drawable.main2_icon_solid_25);
		mMapFunIdToSolidResId.put("26", R.drawable.main2_icon_solid_26);
		mMapFunIdToSolidResId.put("30", R.drawable.main2_icon_solid_30);
		mMapFunIdToSolidResId.put("32", R.drawable.main2_icon_solid_32);
		mMapFunIdToSolidResId.put("33", R.drawable.main2_icon_solid_33);
		mMapFunIdToSolidResId.put("35", R.drawable.main2_icon_solid_35);
		mMapFunIdToSolidResId.put("36", R.drawable.main2_icon_solid_36);
		mMapFunIdToSolidResId.put("37", R.drawable.main2_icon_solid_37);
		mMapFunIdToSolidResId.put("107", R.drawable.main2_icon_solid_107);
		mMapFunIdToSolidResId.put("108", R.drawable.main2_icon_solid_108);
		mMapFunIdToSolidResId.put("109", R.drawable.main2_icon_solid_110);
		mMapFunIdToSolidResId.put("110", R.drawable.main2_icon_solid_109);
		mMapFunIdToSolidResId.put("116", R.drawable.main2_icon_solid_116);
		
		
		mMapFolderResToResInfo = new SparseArray<FunUtils.ResInfo>();
		// The pairs do not follow the folder numbers: folder 3 uses card 5 and background 5, while
		// folders 4 and 5 use cards 3 and 4. A folder's resources therefore can't be worked out
		// from its number.
		mMapFolderResToResInfo.put(R.drawable.main_floder_1, new ResInfo(R.drawable.home2_card1, R.drawable.main2_bg_1));
		mMapFolderResToResInfo.put(R.drawable.main_floder_2, new ResInfo(R.drawable.home2_card2, R.drawable.main2_bg_2));
		mMapFolderResToResInfo.put(R.drawable.main_floder_3, new ResInfo(R.drawable.home2_card5, R.drawable.main2_bg_5));
		mMapFolderResToResInfo.put(R.drawable.main_floder_4, new ResInfo(R.drawable.home2_card3, R.drawable.main2_bg_3));
		mMapFolderResToResInfo.put(R.drawable.main_floder_5, new ResInfo(R.drawable.home2_card4, R.drawable.main2_bg_4));
		mMapFolderResToResInfo.put(R.drawable.main_floder_6, new ResInfo(R.drawable.home2_card6, R.drawable.main2_bg_6));
	}
	
	/**
	 * An unmapped folder icon, including 0, falls back to home2_card1.
	 */
	public static int getCardLeftResId(int iconRes){
		ResInfo res = mMapFolderResToResInfo.get(iconRes);
		return res == null?R.drawable.home2_card1:res.mCardLeft;
	}
	
	/**
	 * An unmapped icon falls back to main2_bg_1, the same background updateIcon uses when a
	 * function is unknown.
	 */
	public static int getFunctionBg(int iconRes){
		ResInfo res = mMapFolderResToResInfo.get(iconRes);
		return res == null?R.drawable.main2_bg_1:res.mBg;
	}
	
	/**
	 * A second call with the same funId replaces the earlier drawable.
	 */
	public static void addSolidFunIcon(String funId,int resId){
		mMapFunIdToSolidResId.put(funId, resId);
	}
	
	/**
	 * Returns 0 for an unmapped id. When that 0 is passed to ImageView.setImageResource, the image
	 * is cleared.
	 */
	public static int getSolidFunIcon(String funId){
		Integer res = mMapFunIdToSolidResId.get(funId);
		return res == null?0:res;
	}
	
	/**
	 * Reads the FunctionInfo's own mResId, not the solid-icon map, and returns 0 when the function
	 * is unknown.
	 */
	public static int getIcon(String funId){
		FunctionInfo funInfo = WQApplication.getFunctionInfo(funId);
		return funInfo == null?0:funInfo.mResId;
	}
	
	/**
	 * Builds a two-layer tile: the background comes from the function's folder icon via
	 * getFunctionBg, and the foreground is the solid icon. A known function that has no solid icon
	 * still gets its background, but with no image.
	 */
	public static void updateIcon(ImageView iv,String funId){
		FunctionInfo fi = WQApplication.getFunctionInfo(funId);
		if(fi == null){
			iv.setBackgroundResource(R.drawable.main2_bg_1);
			iv.setImageResource(0);
		}else{
			int icon = FunUtils.getFunctionBg(fi.mFolderIcon);
			iv.setBackgroundResource(icon);
			iv.setImageResource(getSolidFunIcon(funId));
		}
	}
	
	public static String getFunName(Activity activity){
		return FunctionManager.getInstance().getFunName(activity);
	}
	
	public static String getFunName(String funId){
		return FunctionManager.getInstance().getFunName(funId,null);
	}
	
	public static String getFunName(String funId,String defaultName){
		return FunctionManager.getInstance().getFunName(funId,defaultName);
	}
	
	/**
	 * Appends the localized "detail" word to the activity's function name. If the name is null,
	 * Java string concatenation yields text starting with "null".
	 */
	public static String getDetailTitle(Activity activity){
		String title = getFunName(activity);
		title += WUtils.getString(R.string.detail);
		return title;
	}

	public static boolean hasSeniorClientManage(){
		return true;
	}
	
	public static String getFillTitleByFunId(Activity activity,boolean modify){
		String title = getFunName(activity);
		return getFillTitle(title, modify);
	}
	
	/**
	 * In modify mode the localized word is prefixed; otherwise "fill" is appended. For a name "X",
	 * true gives modify+"X" and false gives "X"+fill.
	 */
	public static String getFillTitle(String name,boolean modify){
		if(modify){
			name = WUtils.getString(R.string.modify) + name;
		}else{
			name += WUtils.getString(R.string.fill);
		}
		return name;
	}
	
	/**
	 * Both branches prefix the name: "add" for a new entry, "modify" for an edit.
	 */
	public static String getFillTitleAddModify(String name,boolean modify){
		if(modify){
			name = WUtils.getString(R.string.modify) + name;
		}else{
			name = WUtils.getString(R.string.add) + name;
		}
		return name;
	}
	
	/**
	 * Same shape as getFillTitleAddModify, but "fill" is used as a prefix, whereas getFillTitle
	 * appends it.
	 */
	public static String getFillTitleAddModify2(String name,boolean modify){
		if(modify){
			name = WUtils.getString(R.string.modify) + name;
		}else{
			name = WUtils.getString(R.string.fill) + name;
		}
		return name;
	}
	
	/**
	 * Returns early when there is no start activity class, even in offline mode, where that class
	 * is not the one launched. Offline, each OfflineActivityLaunchPlugin registered for this id is
	 * asked in turn, and the first one that returns true ends the launch. Otherwise the
	 * configuration's list activity starts with the offline extras. SINGLE_TOP reuses that
	 * activity if it is already on top.
	 */
	public static void launchFunctionActivity(Activity activity,FunctionInfo functionInfo,boolean offline){
		if(functionInfo == null || functionInfo.getStartActivityClass() == null){
			return;
		}
		if(offline){
			for(Iterator<?> iterator = FunctionManager.getFunIdPlugins(
					functionInfo.getId(), OfflineActivityLaunchPlugin.class).iterator(); iterator.hasNext();){
				OfflineActivityLaunchPlugin plugin = (OfflineActivityLaunchPlugin)iterator.next();
				if(plugin.onInterceptLaunchOfflineActivity(activity, functionInfo)){
					return;
				}
			}
			Intent intent = new Intent(activity,functionInfo.getFunctionConfiguration().getListActivityClass());
			intent.putExtras(buildOfflineBundle(functionInfo));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		}else{
			launchFunctionActivity(activity, functionInfo);
		}
	}
	
	/**
	 * An unknown funId gives null, which the overload below ignores without launching.
	 */
	public static void launchFunctionActivity(Activity activity,String funId){
		launchFunctionActivity(activity, WQApplication.getFunctionInfo(funId));
	}
	
	public static void launchFunctionActivity(Activity activity, FunctionInfo functionInfo){
		launchFunctionActivity(activity, functionInfo,null);
	}

	/**
	 * A caller-supplied bundle is used directly rather than copied, so its "fun_id" entry is
	 * overwritten with this function's id. The activity is started through the clear-top helper.
	 */
	public static void launchFunctionActivity(Activity activity, FunctionInfo functionInfo,Bundle bundle){
		if(functionInfo != null){
			Class<?> clazz = functionInfo.getStartActivityClass();
			if(clazz != null){
				Bundle be = new Bundle();
				if(bundle != null){
					be = bundle;
				}
				be.putString("fun_id", functionInfo.getId());
				SystemUtils.launchActivityClearTop(activity, clazz,be);
			}
		}
	}
	
	/**
	 * Unlike the FunctionInfo overloads, this one also passes "part_id" and starts the activity
	 * without clear-top.
	 */
	public static void launchFunctionActivity(Activity activity, LoginResult.FunItem fi){
		if(fi != null){
			FunctionInfo functionInfo = WQApplication.getFunctionInfo(fi.fun_id);
			if(functionInfo == null){
				return;
			}
			Class<?> clazz = functionInfo.getStartActivityClass();
			if(clazz != null){
				Bundle bundle = new Bundle();
				bundle.putString("fun_id", fi.fun_id);
				bundle.putString("part_id", fi.part_id);
				SystemUtils.launchActivity(activity, clazz,bundle);
			}
		}
	}
	
	/**
	 * The function id is stored under both "id" and "fun_id", and "offline" is set to true.
	 */
	public static Bundle buildOfflineBundle(FunctionInfo functionInfo){
		Bundle bundle = new Bundle();
		bundle.putString("id", functionInfo.getId());
		bundle.putString("fun_id", functionInfo.getId());
		bundle.putBoolean("offline", true);
		return bundle;
	}
	
	public static Class<?> getFunctionLaunchActivity(String funId){
		FunctionInfo functionInfo = WQApplication.getFunctionInfo(funId);
		return functionInfo.getStartActivityClass();
	}
	
	/**
	 * Finds the function id from the class's package. When no id is found (null or empty), nothing
	 * is launched.
	 */
	public static void launchActivityWithClsPkgFunId(Activity activity,Class<?> cls,Bundle bundle){
		String funId = WQApplication.getFunIdByPackage(cls);
		if(!TextUtils.isEmpty(funId)){
			FunctionConfiguration funConfig = FunctionManager.getFunctionConfiguration(funId);
			funConfig.launchActivity(activity, cls, bundle);
		}
	}
	
	public static void launchActivity(Activity activity,String funId,Class<?> cls,Bundle bundle){
		FunctionConfiguration funConfig = FunctionManager.getFunctionConfiguration(funId);
		funConfig.launchActivity(activity, cls, bundle);
	}
	
	public static void launchFillActivity(Activity activity,String funId){
		launchFillActivity(activity, funId, null);
	}
	
	/**
	 * Order matters here: the bundle is built first, then the configuration may alter it, and only
	 * then is the activity started. Nothing happens when the function has no fill activity.
	 */
	public static void launchFillActivity(Activity activity,String funId,Bundle bundle){
		FunctionConfiguration funConfig = FunctionManager.getFunctionConfiguration(funId);
		Class<?> cls = funConfig.getFillActivityClass();
		if(cls != null){
			Bundle launchBundle = initLaunchBundle(activity, funId, bundle);
			funConfig.onInitLaunchFillActivityIntent(launchBundle);
			SystemUtils.launchActivity(activity, cls,launchBundle);
		}
	}
	
	/**
	 * Stores the id under "id", which is the key getDetailId falls back to.
	 */
	public static void launchDetailActivity(Activity activity,String funId,String id){
		Bundle bundle = new BundleBuilder().putString("id", id).build();
		FunUtils.launchDetailActivity(activity, funId, bundle);
	}
	
	public static void launchDetailActivity(Activity activity,String funId,Bundle bundle){
		FunctionConfiguration funConfig = FunctionManager.getFunctionConfiguration(funId);
		funConfig.launchDetailActivity(activity, bundle);
	}
	
	/**
	 * Prefers a serialized IDObject under "data" and otherwise reads the "id" string. A "data"
	 * extra of any other Serializable type makes the cast throw ClassCastException.
	 */
	public static String getDetailId(Activity activity){
		IDObject data = (IDObject)activity.getIntent().getSerializableExtra("data");
		if(data == null){
			return activity.getIntent().getStringExtra("id");
		}else{
			return data.getId();
		}
	}
	
	/**
	 * "fun_id" is written before putAll, so a "fun_id" already in the caller's bundle overrides
	 * funId. The caller's bundle is copied into the new one, not changed.
	 */
	private static Bundle initLaunchBundle(Activity activity,String funId,Bundle bundle){
		Bundle launchBundle = new Bundle();
		launchBundle.putString("fun_id", funId);
		if(bundle != null){
			launchBundle.putAll(bundle);
		}
		return launchBundle;
	}
	
	/**
	 * Passes the name of the class's package to the String overload.
	 */
	public static String getPackageLastName(Class<?> cls){
		return getPackageLastName(cls.getPackage().getName());
	}
	
	/**
	 * Returns the text after the last dot, e.g. "com.garbenor.waiqing.function" gives "function". A
	 * name with no dot gives "" rather than itself.
	 */
	public static String getPackageLastName(String packageName){
		int index = packageName.lastIndexOf(".");
		if(index >= 0){
			packageName = packageName.substring(index + 1);
		}else{
			packageName = "";
		}
		return packageName;
	}
}
