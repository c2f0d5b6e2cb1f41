/*
 * Diverts launches of registered activity classes to a template-picking screen whenever the
 * resolved function has templates, then replays the original launch once a template is chosen.
 * onInterceptLaunchActivity matches the target class against the registrations, works out a
 * function id, and hands a request bundle to a TempletListActivityPlugin attached to the current
 * BaseActivity. That plugin starts the template list for result and, on RESULT_OK with a returned
 * DataContext, relaunches the original target with the original extras, the template context and
 * "template_choosed" set. The interceptor sees that flag and lets the second launch through.
 * Registrations must be made before the launches they should affect.
 */
package com.garbenor.waiqing.function.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.FileLogger;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.Map;

public class TemplateSelectLaunchIntercepter implements ActivityLaunchManager.LaunchIntercepter2{

	/**
	 * Keyed by registered class; a null checker means the launch is always diverted when the
	 * function has templates. Keys are matched with isAssignableFrom, so subclasses of a key also
	 * match.
	 */
	private HashMap<Class<?>, LaunchSelectTemplateChecker> mLaunchSelectTempleteActivity = new HashMap<Class<?>, LaunchSelectTemplateChecker>();
	
	/**
	 * Extra holding a nested bundle of string parameters. TempletListActivity copies each one into
	 * its template-list request.
	 */
	public static final String Extra_TemplateExtParams = "template_ext_params";
	
	public interface LaunchSelectTemplateChecker{
		/**
		 * Return false to let this launch go ahead unchanged.
		 */
		boolean onCheckLaunchSelectTemplate(Intent intent,Activity activity);
	}
	
	public void registerLaunchSelectTemplateActivity(Class<?> cls){
		mLaunchSelectTempleteActivity.put(cls, null);
	}
	
	public void registerLaunchSelectTemplateActivity(Class<?> cls,LaunchSelectTemplateChecker checker){
		mLaunchSelectTempleteActivity.put(cls, checker);
	}
	
	/**
	 * Creates the nested bundle when it is absent. A second call with the same key overwrites the
	 * earlier value.
	 */
	public void addTemplateListParam(Intent intent,String key,String value){
		Bundle bundle = intent.getBundleExtra(Extra_TemplateExtParams);
		if(bundle == null){
			bundle = new Bundle();
		}
		bundle.putString(key, value);
		intent.putExtra(Extra_TemplateExtParams, bundle);
	}
	
	/**
	 * Returns true when the launch has been replaced by the template list and false to let it
	 * proceed. Any exception, such as an intent without a component or an unknown class name, is
	 * caught and yields false.
	 */
	@Override
	public boolean onInterceptLaunchActivity(Intent intent,
			Activity currentActivity, int launcherCode) {
		try {
			Class<?> clsn = Class.forName(intent.getComponent().getClassName());
			
			for(Map.Entry<Class<?>, LaunchSelectTemplateChecker> entry : mLaunchSelectTempleteActivity.entrySet()){
				if(entry.getKey().isAssignableFrom(clsn)){
					// The provider is looked up by the matched registered class, not by the
					// concrete target class.
					FunIdProvider provider = mFunIdProviders == null ? null : mFunIdProviders.get(entry.getKey());
					
					// The parent id always comes from the intent's "fun_id", even when a provider
					// supplies fun_id.
					String parent_fun_id = intent.getStringExtra("fun_id");
					String fun_id;
					if(provider == null){
						fun_id = intent.getStringExtra("fun_id");
					}else{
						fun_id = provider.getFunId(intent, currentActivity);
					}
					if(TextUtils.isEmpty(fun_id)){
						fun_id = WQApplication.getFunIdByPackage(clsn);
						FileLogger.getInstance("error").log(new FileLogger.Record("launch fill activity no funId").setPrintCallStack());
					}
					if(!TextUtils.isEmpty(fun_id)){
						// Set by the plugin on its relaunch; without this check the relaunch would
						// be intercepted again in a loop.
						if(intent.getBooleanExtra("template_choosed", false)){
							return false;
						}
						FunctionConfiguration configuration = FunctionManager.getFunctionConfiguration(fun_id);
						if(configuration.hasTemplate()){
							LaunchSelectTemplateChecker c = entry.getValue();
							if(c != null && c.onCheckLaunchSelectTemplate(intent,currentActivity) == false){
								return false;
							}
							Bundle data = new Bundle();
							data.putString("fun_id", fun_id);
							data.putString("parent_fun_id", parent_fun_id);
							data.putString("launch_activity", clsn.getName());
							data.putInt("requestcode", launcherCode);
							Bundle bValue = intent.getExtras();
							if(bValue != null){
								// Nested bundles are copied one by one so the stored request does
								// not share them with the caller's intent extras.
								Bundle datas = new Bundle(bValue);
								for (final String key : bValue.keySet()){
									Object object = bValue.get(key);
									if(object != null && object instanceof Bundle){
										datas.putBundle(key, new Bundle((Bundle)object));
									}
								}
								data.putBundle("datas", datas);
							}
							// For any other activity type, no list is launched, yet true is still
							// returned, so the original launch does not happen.
							if(currentActivity instanceof BaseActivity){
								BaseActivity activity = (BaseActivity) currentActivity;
								// At most one plugin is used per activity; its request code is
								// fixed when it is attached.
								TempletListActivityPlugin plugin = WUtils.getSinglePlugin(activity, TempletListActivityPlugin.class);
								if(plugin == null){
									plugin = new TempletListActivityPlugin();
									activity.registerPlugin(plugin);
								}
								plugin.launchTemplateList(data);
								FileLogger.getInstance("activity").log("launch onInterceptLaunchActivity launchTemplateList");
							}
							FileLogger.getInstance("activity").log("launch onInterceptLaunchActivity true funId:"+fun_id);
							return true;
						}
					}
					// Only the first matching registration is tried, even if its function has no
					// templates.
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static interface FunIdProvider{
		public String getFunId(Intent intent,Activity activity);
	}
	
	private HashMap<Class<?>, FunIdProvider> mFunIdProviders;
	public void registerFunIdProvider(Class<?> cls,FunIdProvider provider){
		if(provider == null){
			return;
		}
		if(mFunIdProviders == null){
			mFunIdProviders = new HashMap<Class<?>, FunIdProvider>();
		}
		mFunIdProviders.put(cls, provider);
	}
	
	
	private static class TempletListActivityPlugin extends ActivityPlugin<BaseActivity>{
		
		/**
		 * Holds the latest request bundle until the result arrives; each new launch replaces it.
		 */
		private Bundle mBundle;
		private int mRequestCode;
		
		@Override
		protected void onAttachActivity(BaseActivity activity) {
			super.onAttachActivity(activity);
			mRequestCode = activity.generateRequestCode();
		}

		public void launchTemplateList(Bundle bundle){
			mBundle = bundle;
			// Lifts the caller's ext params to the top level so the list activity can read them
			// with getBundleExtra(Extra_TemplateExtParams).
			Bundle dataBundle = bundle.getBundle("datas");
			if(dataBundle != null){
				Bundle ext = dataBundle.getBundle(Extra_TemplateExtParams);
				if(ext != null){
					bundle.putBundle(Extra_TemplateExtParams, ext);
				}
			}
			ActivityValueTransfer.addPluginClassName(bundle, TempletListActivityPlugin.class);
			
			// Default screen, used when no configuration is found for the function id.
			Class<?> clsActivity = TempletListActivity.class;
			FunctionConfiguration configuration = FunctionManager.getFunctionConfiguration(bundle.getString("fun_id"));
			if(configuration != null){
				configuration.onInitLaunchTempletActivityIntent(bundle);
				clsActivity = configuration.getTemplateListActivityClass();
			}
			SystemUtils.launchActivityForResult(mActivity, clsActivity, bundle, mRequestCode);
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if(requestCode == mRequestCode){
				// Other result codes, such as the user closing the list, are ignored and the
				// original launch is dropped.
				if(resultCode == Activity.RESULT_OK){
					DataContext dataContext = WUtils.getReturnDataContext(data);
					if(dataContext == null){
						FunctionConfiguration configuration = FunctionManager.getFunctionConfiguration(mBundle.getString("fun_id"));
						mActivity.showYesNoDialog(R.string.ok, 0, WUtils.getString(R.string.templet_no_dialog_msg,configuration.getShortName()),null);
					}else{
						try {
							// Replays the original target with its original extras and the
							// launcher's request code, so the result goes to the original caller's
							// handler.
							Class<?> cls = Class.forName(mBundle.getString("launch_activity"));
							Bundle transValue = new Bundle();
							Bundle datas = mBundle.getBundle("datas");
							if(datas != null){
								transValue.putAll(datas);
							}
							mActivity.getInterface(TemplateActivityInterface.class).setTemplateContext(transValue,dataContext.getId());
							// Set after the template context so the interceptor passes this launch
							// through.
							transValue.putBoolean("template_choosed", true);
							ActivityValueTransfer.addContinueTransValue(transValue, "template_name", dataContext.showString);
							transValue.putString("fun_id", mBundle.getString("fun_id"));
							transValue.putString("parent_fun_id", mBundle.getString("parent_fun_id"));
							SystemUtils.launchActivityForResult(mActivity, cls, transValue, mBundle.getInt("requestcode"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
