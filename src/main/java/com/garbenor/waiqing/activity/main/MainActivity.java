package com.garbenor.waiqing.activity.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the workbench (weather, tips, the functions the login gave, each opened only
 * when bought), the tabs plugins add, and the "more" part with the user, settings and log out.
 */
public class MainActivity extends Function2Activity implements View.OnClickListener{

	public static interface onDestroyPlugin extends ActivityBasePlugin{
		public void onDestroy();
	}

	private View mViewWorkBench;
	private LinearLayout mLayoutFunctions;

	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_main;
		baseAttribute.mHasTitle = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mViewWorkBench = findViewById(R.id.viewWorkBench);
		mLayoutFunctions = (LinearLayout) findViewById(R.id.llFunctions);

		String homeName = WQSharedPreferenceDefine.getStringValue(WQSharedPreferenceDefine.KEY_HomeName, "");
		if(!TextUtils.isEmpty(homeName)){
			((TextView) findViewById(R.id.tvTitle)).setText(homeName);
		}
		((TextView) findViewById(R.id.tvName)).setText(WUtils.getSelfName());
		findViewById(R.id.btnSetting).setOnClickListener(this);
		findViewById(R.id.btnLogout).setOnClickListener(this);

		registerPlugin(new ConfigCheckPlugin());
		registerPlugin(new MainTipActivityPlugin());
		registerPlugin(new MainWeatherActivityPlugin2(mViewWorkBench, this));
		registerPlugin(new MainCheatCenterActivityPlugin(mViewWorkBench));

		for(MainActivityOnCreateUIPlugin plugin : XApplication.getManagers(MainActivityOnCreateUIPlugin.class)){
			plugin.onCreate(this);
		}
		ViewGroup tabs = (ViewGroup) findViewById(R.id.llTabs);
		for(MainActivityTabPlugin plugin : XApplication.getManagers(MainActivityTabPlugin.class)){
			MainTabInfo info = plugin.onLoadTab(this);
			if(info != null && info.mView != null){
				tabs.addView(info.mView);
			}
		}

		FunctionManager.getInstance().asyncLoadFunFolders(new FunctionManager.FunFolderLoadListener() {
			@Override
			public void onFunFolderLoaded(final List<LoginResult.FunItem> folders) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showFunctions(folders);
					}
				});
			}
		});
		handleNewIntent(getIntent());
	}

	/**
	 * One row a function; a folder shows its name over its functions.
	 */
	private void showFunctions(List<LoginResult.FunItem> folders){
		mLayoutFunctions.removeAllViews();
		int count = 0;
		for(LoginResult.FunItem item : folders){
			List<LoginResult.FunItem> childs = item.getFilterChilds();
			if(item.childs.isEmpty()){
				if(!WQApplication.filterFunction(item.fun_id)){
					addFunction(item);
					count++;
				}
			}else if(!childs.isEmpty()){
				TextView tvFolder = new TextView(this);
				tvFolder.setText(item.name);
				tvFolder.setPadding(0, WUtils.dipToPixel(10), 0, 0);
				mLayoutFunctions.addView(tvFolder);
				for(LoginResult.FunItem child : childs){
					addFunction(child);
					count++;
				}
			}
		}
		findViewById(R.id.tvNoFunction).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
	}

	private void addFunction(LoginResult.FunItem item){
		TextView tv = new TextView(this);
		tv.setText(TextUtils.isEmpty(item.name) ? FunctionManager.getInstance().getFunName(item.fun_id, "") : item.name);
		tv.setTextSize(17);
		tv.setMinHeight(WUtils.dipToPixel(45));
		tv.setTag(item);
		tv.setOnClickListener(this);
		mLayoutFunctions.addView(tv);
		if(!FunctionManager.getInstance().isBuy(item.fun_id)){
			return;
		}
		// the function's card: its quick buttons, and its own name where it gives one
		List<FunctionCardButtonInfo> buttons = new ArrayList<FunctionCardButtonInfo>();
		for(FunctionCardProvider provider : FunctionManager.getFunIdPlugins(item.fun_id, FunctionCardProvider.class)){
			if(!TextUtils.isEmpty(provider.getFunName())){
				tv.setText(provider.getFunName());
			}
			provider.onCreateFunctionCardButtonInfo(item.fun_id, this, buttons);
		}
		for(FunctionCardButtonInfo info : buttons){
			Button btn = new Button(this);
			btn.setText(info.mText);
			btn.setOnClickListener(info.mOnClickListener);
			mLayoutFunctions.addView(btn);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(v.getTag() instanceof LoginResult.FunItem){
			launchFunction((LoginResult.FunItem) v.getTag());
		}else if(id == R.id.btnSetting){
			Intent intent = new Intent();
			intent.setClassName(this, "com.garbenor.waiqing.settings.SettingActivity");
			startActivity(intent);
		}else if(id == R.id.btnLogout){
			showYesNoDialog(R.string.ok, R.string.cancel, getString(R.string.setting_login_out_dialog_msg), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						logout(MainActivity.this);
					}
				}
			});
		}
	}

	/**
	 * Opens a function's first screen, behind the purchase check.
	 */
	private void launchFunction(LoginResult.FunItem item){
		launchFunction(item.fun_id, item.part_id);
	}

	private void launchFunction(String funId, String partId){
		launchFunction(this, funId, partId);
	}

	/** As the home screen opens a function (an H5 page's xb_jump_activity by fun id too). */
	public static void launchFunction(BaseActivity activity, String funId, String partId, Bundle... extras){
		FunctionInfo info = WQApplication.getFunctionInfo(funId);
		if(info == null || !FunctionManager.getInstance().isBuy(funId)){
			return;
		}
		for(FunctionCardLaunchInterrupt interrupt : FunctionManager.getFunIdPlugins(funId, FunctionCardLaunchInterrupt.class)){
			if(interrupt.launchFunctionActivityInterrupt(funId, activity)){
				return;
			}
		}
		if(info.getStartActivityClass() == null){
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("fun_id", funId);
		bundle.putString("part_id", partId);
		for(Bundle extra : extras){
			bundle.putAll(extra);
		}
		SystemUtils.launchActivity(activity, info.getStartActivityClass(), bundle);
	}

	/**
	 * Tells the server, ends the session and opens the login screen.
	 */
	public static void logout(Activity activity){
		AndroidEventManager.getInstance().pushEvent(URLUtils.Logout);
		WQApplication.logout();
		AndroidEventManager.getInstance().runEvent(EventCode.LoginActivityLaunched);
		SystemUtils.launchActivity(activity, WQApplication.getLoginClass());
		activity.finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleNewIntent(intent);
	}

	private void handleNewIntent(Intent intent){
		// A function's shortcut on the location notification (RemoteUIBuilder) opens it from here.
		String jumpFunId = intent.getStringExtra("jump_fun_id");
		if(!TextUtils.isEmpty(jumpFunId)){
			launchFunction(jumpFunId, null);
			return;
		}
		for(MainActivityNewIntentHandler handler : XApplication.getManagers(MainActivityNewIntentHandler.class)){
			if(handler.onHandleMainActivityNewIntent(this, intent)){
				return;
			}
		}
		// a message notification's conversation that no handler takes opens as its recent chat does,
		// a colleague's in the chat screen of its activity type
		Bundle jump = intent.getBundleExtra("jump");
		RecentChat recentChat = jump == null ? null : RecentChatManager.getInstance().getRecentChat(jump.getString("id"));
		if(recentChat != null && !RecentChatManager.getInstance().launchRecentChat(this, recentChat)){
			ActivityType.launchChatActivity(this, jump.getInt("activity_type"), jump.getString("id"), jump.getString("name"));
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		if(child instanceof MainActivityFinishFromChildIntercepter
				&& ((MainActivityFinishFromChildIntercepter) child).onInterceptFinishFromChild(this)){
			return;
		}
		super.finishFromChild(child);
	}

	@Override
	protected void onDestroy() {
		for(onDestroyPlugin plugin : getPluginHelper().getManagers(onDestroyPlugin.class)){
			plugin.onDestroy();
		}
		super.onDestroy();
	}
}
