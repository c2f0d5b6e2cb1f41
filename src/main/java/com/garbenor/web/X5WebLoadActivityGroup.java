/*
 * Hosts one child activity inside an activity group, but only once the X5 web core can be loaded.
 * On creation it registers for five x5 event codes. If the core is already usable, it embeds the
 * child named by the extra_subclass extra. Otherwise it shows a progress dialog and runs the
 * installer on a background thread, and onEventRunEnd updates the dialog and embeds the child on
 * x5_view_init_success. The checking flag allows one install at a time until endCheck clears it on
 * the UI thread, and onDestroy removes the listeners.
 */
package com.garbenor.web;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.tencent.smtt.sdk.QbSdk;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.FileLogger;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.jsbridge.X5WebUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.activity.XActivityGroup;

public class X5WebLoadActivityGroup extends XActivityGroup{

	/**
	 * Intent extra key holding the fully qualified name of the activity to embed; buildBundle
	 * writes it and getSubActivityClass reads it.
	 */
	public final static String Extra_SubClass = "extra_subclass";
	
	/**
	 * Matched in onRequestPermissionsResult, where a match retries loading.
	 */
	private final int REQUEST_CODE_RELOAD = 22011;
	
	/**
	 * Key of the embedded child in the local activity manager, set in setChildTab to the intent's
	 * toString.
	 */
	private String mTabActivityId;
	
	private ViewGroup mViewContent;
	
	private AndroidEventManager mEventManager = AndroidEventManager.getInstance();
	
	/**
	 * Extra bundles are merged after the class name, so a bundle that carries extra_subclass
	 * overrides cls.
	 */
	public static void launch(Context context,Class<? extends Activity> cls,Bundle...bundles){
        FileLogger.getInstance("x5").log("X5WebLoadActivityGroup launch");
		Intent i = new Intent(context,X5WebLoadActivityGroup.class);
		Bundle buildBundle = buildBundle(cls);
        for(Bundle b : bundles)
            buildBundle.putAll(b);
		i.putExtras(buildBundle);
		context.startActivity(i);
	}
	
	public X5WebLoadActivityGroup(){
		super(false);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mHasTitle = false;
		ba.mActivityLayoutId = R.layout.web_load_activity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mViewContent = (ViewGroup) findViewById(R.id.viewContent);

		mEventManager.addEventListener("x5_download_progress", this);
		mEventManager.addEventListener("x5_download_complete", this);
		mEventManager.addEventListener("x5_view_init_success", this);
		mEventManager.addEventListener("x5_install_complete", this);
		mEventManager.addEventListener("x5_jump_x5_test_page", this);
		// If either check passes, the core is usable now and the child is embedded without the
		// install path.
		if(QbSdk.isX5Core()||QbSdk.canLoadX5(this)){
			startSubActivity();
		}else{
			checkAndLoad();
		}
	}
	
	private void checkAndLoad() {
		// Keeps repeated triggers such as refresh or a permission result from starting a second
		// install while one is pending; only endCheck resets it.
		if(!checking){
			checking = true;
			showXProgressDialog(getString(R.string.web_initialization));
			XApplication.runOnBackground(new Runnable() {

				@Override
				public void run() {
					X5InstallActivity.install(X5WebLoadActivityGroup.this);
				}
			});
		}
	}
	
	private boolean checking = false;
	/**
	 * May be called off the UI thread, so all work is posted to the UI thread, and success is
	 * copied to a final local for the inner class.
	 */
	public void endCheck(boolean success) {
		final boolean fsuccess = success;
		XApplication.runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				checking = false;
				dismissXProgressDialog();
				if(fsuccess){
					XDialog dlg = new XDialog(X5WebLoadActivityGroup.this);
					dlg.setCancelable(false);
					dlg.setCanceledOnTouchOutside(false);
					dlg.setTitle(getString(R.string.web_x5));
					dlg.setMessage(R.string.web_install_restart);
					dlg.setPositiveButton(getString(R.string.web_restart), 
							new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On the restart click the process exits from a background thread, so
							// a restart can use the installed core.
							XApplication.runOnBackground(new Runnable() {
								
								@Override
								public void run() {
									System.exit(0);
								}
							});
						}
					});
					dlg.show();
					showXProgressDialog();
				}else{
					ToastManager.getInstance().show("x5内核初始化失败");
				}
			}
		});
	}
	
	@Override
	protected void showXProgressDialog(String text) {
		if(mScreen.isXProgressDialogShowing()){
			mScreen.setXProgressText(text);
		}else{
			super.showXProgressDialog(text);
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(REQUEST_CODE_RELOAD == requestCode){
			checkAndLoad();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mEventManager.removeEventListener("x5_download_progress", this);
		mEventManager.removeEventListener("x5_download_complete", this);
		mEventManager.removeEventListener("x5_view_init_success", this);
		mEventManager.removeEventListener("x5_install_complete", this);
		mEventManager.removeEventListener("x5_jump_x5_test_page", this);
	}
	
	/**
	 * Does nothing when the extra is missing or the class cannot be found.
	 */
	private void startSubActivity(){
		Class<?> cls = getSubActivityClass();
		if(cls!=null){
			Intent i = new Intent(this,cls);
			setChildTab(i);
		}
	}
	
	public static Bundle buildBundle(Class<? extends Activity> cls){
		Bundle b = new Bundle();
		b.putString(Extra_SubClass, cls.getName());
		return b;
	}
	
	/**
	 * The child receives all of this activity's extras plus the public ones, and its view is
	 * inserted at index 0 of viewContent.
	 */
	protected void setChildTab(Intent intent){
		intent.putExtras(getIntent());
		addPublicExtras(intent);
		RelativeLayout.LayoutParams laNewPage = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The intent's toString is the child id and is stored so that getCurrentActivity can look
		// the child up.
		View v = startChildActivity(intent.toString(), intent);
		mViewContent.addView(v, 0, laNewPage);
		mTabActivityId = intent.toString();
	}
	
	protected void addPublicExtras(Intent intent){
		intent.putExtra("hastitle", true);
		ActivityValueTransfer.copyContinueTransValue(intent, getIntent());
	}
	
	@Override
	public Activity getCurrentActivity(){
		return getLocalActivityManager().getActivity(mTabActivityId);
	}
	
	/**
	 * Returns null for a missing or empty name or an unknown class; a ClassNotFoundException is
	 * only printed.
	 */
	public Class<?> getSubActivityClass(){
		try {
			String clsName = getIntent().getStringExtra(Extra_SubClass);
			if(!TextUtils.isEmpty(clsName))
				return Class.forName(clsName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		super.onRefresh(refreshView);
		// Pull-to-refresh retries the install only while the web utils report that they are not
		// initialized.
		if(!X5WebUtils.IsInited()){
			checkAndLoad();
		}
	}

	@Override
	public void onEventRunEnd(Event evt) {
		super.onEventRunEnd(evt);
		if (evt.isEventCode("x5_download_progress")){
			// The progress event carries an Integer param that is shown as text, for example 42
			// becomes "42%".
			showXProgressDialog((evt.findParam(Integer.class)).intValue() + "%");
		}else if (evt.isEventCode("x5_download_complete")){
			showXProgressDialog(getString(R.string.web_installing));
		}else if(evt.isEventCode("x5_view_init_success")){
			dismissXProgressDialog();
			startSubActivity();
		} else if (evt.isEventCode("x5_jump_x5_test_page")){
			FileLogger.getInstance("x5").log("launch go  http://debugtbs.qq.com");
			XWebViewActivity.launch(this, "http://debugtbs.qq.com");
			ToastManager.getInstance().show(getString(R.string.web_init_fail));
		}else if (evt.isEventCode("x5_install_complete")){
			showXProgressDialog(getString(R.string.web_initialization));
			ToastManager.getInstance().show(getString(R.string.web_install_ok));
		}
		// Runs after every event, matched or not, to end any pull-to-refresh in progress.
		completeRefresh();
	}
	
}
