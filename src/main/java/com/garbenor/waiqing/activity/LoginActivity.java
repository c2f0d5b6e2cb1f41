/*
 * Drives the login screen: it restores the saved company and user, checks the three inputs on
 * confirm and, once the phone-status permission check passes, stores the company, clears the
 * cached server info and pushes the login HTTP event. Results come back through onEventRunEnd,
 * which shows the server's error text for the login error event, or a troubleshooting dialog when
 * the API or login request fails. After creation the privacy dialog appears until the policy is
 * agreed. Its agree button is locked by a Timer that is kept as an id tag on the activity and
 * cancelled by stopCountDown, which onDestroy also calls. Debug builds add preset test accounts, a
 * logo tap counter that switches the server, and a timeout test runner.
 */
package com.garbenor.waiqing.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.plugin.LoginWithAgreePlugin;
import com.garbenor.waiqing.activity.plugin.LoginWithSwitchChannelPlugin;
import com.garbenor.waiqing.baseui.TranslucentStatusBarManager;
import com.garbenor.waiqing.model.ServerInfo;
import com.garbenor.waiqing.tools.CheckQuestionActivity;
import com.garbenor.waiqing.ui.experience.ExperienceRegisterActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * Runnable is implemented so the activity itself can be posted to the main handler as the
 * one-second reset of the logo tap counter.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,Runnable{
    
	/**
	 * Found through XApplication.getManagers in onCreate. Each one gets the activity and the
	 * experience button, which is hidden before they run, so a plugin must make it visible to show
	 * it.
	 */
	public static interface ExperienceBtnPlugin extends AppBaseListener{
		void onHandleExperienceBtn(BaseActivity activity,View viewBtn);
	}
	
	/**
	 * Plugins of this type, registered on this activity's plugin helper, are called at the start
	 * of onDestroy, before super.onDestroy.
	 */
	public static interface onDestroyPlugin extends ActivityBasePlugin{
		public void onDestroy();
	}
	
	/**
	 * Static and public, so a change applies to every later launch. When false, the intro text
	 * view is hidden in onCreate.
	 */
	public static boolean ShowAdvisoryHotline = true;
	
	/**
	 * Generated once per class load; a runner is registered for it only in debug builds.
	 */
	private static final int TestCode = EventCode.generateEventCode();
	
	/**
	 * Filled by FinalActivity.initInjectedView in onCreate, looked up by id name, and null before
	 * that call.
	 */
	@ViewInject(idString="etUser")
	EditText mEditTextUser;
	@ViewInject(idString="etCompany")
	EditText mEditTextCompany;
	@ViewInject(idString="etPwd")
	EditText mEditTextPwd;
	@ViewInject(idString="btnExperience")
	View 	mViewExperience;
	
	/**
	 * Key under which the countdown Timer is stored with setIdTag; both startCountDown and
	 * stopCountDown read it.
	 */
	private static final String Tag_CountDownTimer = "privacy_count_down_timer";

	/**
	 * The debug flag picks which of these two pages the privacy dialog loads.
	 */
	private static final String ReleasePrivacyUrl = "http://admin.company.example/app/privateInfo/index";
	private static final String TestPrivacyUrl = "http://test.company.example/app/privateInfo/index";
	/**
	 * Shown highlighted in the intro text and dialed when the intro is tapped.
	 */
	private String mPhone = "400-0000000";
	
	/**
	 * Counts logo taps in debug builds. It resets after five taps, or when the delayed run() fires
	 * one second after the last tap.
	 */
	private int mClickLogoTimes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the value is already in place while the base class
		// creation runs.
		mDestroyWhenLoginActivityLaunch = false;
	    super.onCreate(savedInstanceState);

		if (SystemUtils.isDebug()){
			mEventManager.registerEventRunner(TestCode,new TestTimeOutRunner());
		}
		
		setIsXProgressFocusable(true);
	    
	    // Must run before any use of the injected fields, such as mViewExperience below.
	    FinalActivity.initInjectedView(this);
		TranslucentStatusBarManager.getInstance(this).setStatusBarColor(-2);
	    
	    // These event codes deliver their results to onEventRunEnd.
	    addAndManageEventListener(WQEventCode.HTTP_Login);
	    addAndManageEventListener("/special/getapi");
	    addAndManageEventListener(URLUtils.Login);
	    addAndManageEventListener("login_error_event");
		mEventManager.runEvent(EventCode.LoginActivityLaunched);
		
		// Marks login as running and drops any cached server info; onDestroy clears the running
		// flag again.
		WQApplication.setLoginRunning(true);
		WQApplication.setServerInfo(null);
		
		// Gives the three label views the same 54 dp minimum width so that the input fields line
		// up.
		int minWidth = WUtils.dipToPixel(54);
		TextView textView = (TextView) findViewById(R.id.tvCompany);
		textView.setMinimumWidth(minWidth);
		textView.setText(R.string.company);
		textView = (TextView) findViewById(R.id.tvUser);
		textView.setMinimumWidth(minWidth);
		textView.setText(R.string.username);
		textView = (TextView) findViewById(R.id.tvPwd);
		textView.setMinimumWidth(minWidth);
		textView.setText(R.string.password);
		
		findViewById(R.id.btnOK).setOnClickListener(this);
		findViewById(R.id.viewLogo).setOnClickListener(this);
		mViewExperience.setOnClickListener(this);
		mViewExperience.setVisibility(View.GONE);

		for (ExperienceBtnPlugin plugin : XApplication.getManagers(ExperienceBtnPlugin.class)) {
			plugin.onHandleExperienceBtn(this,mViewExperience);
		}
		
		registerPlugin(new LoginFinishPlugin());
		registerPlugin(new LoginWithSwitchChannelPlugin());
		registerPlugin(new LoginWithAgreePlugin());
		
		mIsEditTextClickOutSideSwallowTouch = false;
		registerEditTextForClickOutSideHideIMM(mEditTextUser);
		registerEditTextForClickOutSideHideIMM(mEditTextCompany);
		registerEditTextForClickOutSideHideIMM(mEditTextPwd);
		
		// Prefills from stored values: the company is saved under "com_name" on confirm, and the
		// user comes from "httpuser", which this class does not write.
		mEditTextCompany.setText(WQSharedPreferenceDefine.getStringValue("com_name", ""));
		mEditTextUser.setText(WQSharedPreferenceDefine.getStringValue("httpuser", ""));
		
		TextView tvIntro = (TextView) findViewById(R.id.tvIntro);
		if (ShowAdvisoryHotline) {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(getString(R.string.login_try)).append("  ");
			// startIndex marks where the phone number begins, so only the number gets the blue
			// span. For example, if the intro text plus two spaces is 10 characters long, the span
			// runs from 10 to 10 plus the length of the number.
			int startIndex = builder.length();
			builder.append(mPhone);
			builder.setSpan(WUtils.buildForegroundColorSpan(R.color.blue), startIndex, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvIntro.setText(builder);
			tvIntro.setOnClickListener(this);
		}else {
			tvIntro.setVisibility(View.GONE);
		}
		findViewById(R.id.ivBack).setOnClickListener(this);
		
		if (SystemUtils.isDebug()){
			// Debug only: tapping the company label cycles through preset test accounts
			findViewById(R.id.tvCompany).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index advances before the read, so the first tap shows entry 1 and the
					// index wraps to 0 after the last entry; with two entries, taps give 1, 0, 1
					// and so on.
					if (mClickLoginInfos.size() > 0) {
						mClickLoginInfoIndex++;
						if (mClickLoginInfoIndex >= mClickLoginInfos.size()) {
							mClickLoginInfoIndex = 0;
						}
						LoginInfo info = mClickLoginInfos.get(mClickLoginInfoIndex);
						mEditTextCompany.setText(info.company);
						mEditTextUser.setText(info.name);
						mEditTextPwd.setText(info.pwd);
					}
				}
			});
			
	    	// Reads test accounts from a "list" array in a file on external storage, adding two
	    	// built-in entries when none parse. Any exception thrown before that fallback leaves
	    	// the list empty, and taps then do nothing.
	    	try {
	    		String string = FileHelper.readFileToString(Environment.getExternalStorageDirectory().getAbsolutePath() 
	    				+ File.separator + "xbmods" + File.separator + "logininfos.txt");
	    		JSONObject jsonObject = WUtils.safeToJsonObject(string);
	    		
	    		mClickLoginInfos.addAll(JsonParseUtils.parseArrays(jsonObject, "list", LoginInfo.class));
	    		if (mClickLoginInfos.size() == 0) {
	        		mClickLoginInfos.add(new LoginInfo("demo00001","testuser","PASSWORD_PLACEHOLDER"));
	        		mClickLoginInfos.add(new LoginInfo("demo00001","c1","PASSWORD_PLACEHOLDER"));
	    		}
	    	}catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The flag defaults to true, so a first launch shows the dialog. After agreeing it is
		// false, and permissions are requested straight away.
		if (SharedPreferenceDefine.getBooleanValue("privacy_policy", true)) {
			showPrivacyPolicyDialog(this);
		}else {
			agreePrivacyPolicy(this, null);
		}
	}

	@Override
	protected void onDestroy() {
		for(onDestroyPlugin plugin : getPluginHelper().getManagers(onDestroyPlugin.class)){
			plugin.onDestroy();
		}
		super.onDestroy();
		
		WQApplication.setLoginRunning(false);

		// Cancels a countdown that is still running if the activity closes while the privacy
		// dialog is up.
		stopCountDown(this);
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_login;
		baseAttribute.mHasTitle = false;
	}
	
	@Override
	protected void onHandleXHttpException(Event eventResult, XHttpException e) {
		super.onHandleXHttpException(eventResult, e);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		// This event carries a JSONObject. A non-empty "error" field is shown in a single-button
		// dialog, but only while the activity is resumed.
		if (event.isEventCode("login_error_event")) {
			JSONObject jsonObject = event.findParam(JSONObject.class);
			String error = null;
			if (jsonObject.has("error")) {
				error = jsonObject.optString("error");
			}
			if (!TextUtils.isEmpty(error) && isResume()) {
				showYesNoDialog(WUtils.getString(R.string.sure), null, error, 0, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
		} else if ((event.isEventCode("/special/getapi") || event.isEventCode(URLUtils.Login))
				&& !event.isSuccess() && isResume()){
			// Failed API or login requests open the troubleshooting dialog unless the failure
			// exception is an XHttpException.
			if (!(event.getFailException() instanceof XHttpException)){
				showAbnormalDialog();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Goes back to a guide screen only when the intent allows it and some guide is enabled;
		// the activity finishes in either case.
		if (isBackLaunchGuide()) {
			StartActivity.launchGuideActivity(this);
		}
		finish();
	}

	public boolean isBackLaunchGuide() {
		// A missing extra counts as true.
		return getIntent().getBooleanExtra("isBackLaunchGuide", true) &&
				(Guide2Activity.UseGuide || GuideActivity.UseGuide || GuideActivity3.UseGuide);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnOK) {
			// The trimmed inputs are checked in the order company, user, password; the first empty
			// one shows its toast and stops the login.
			final String comName = SystemUtils.getTrimText(mEditTextCompany);
			final String user = SystemUtils.getTrimText(mEditTextUser);
			final String pwd = SystemUtils.getTrimText(mEditTextPwd);
			if (TextUtils.isEmpty(comName)) {
				mToastManager.show(R.string.login_toast_input_company);
				return;
			}
			if (TextUtils.isEmpty(user)) {
				mToastManager.show(R.string.login_toast_input_user);
				return;
			}
			if (TextUtils.isEmpty(pwd)) {
				mToastManager.show(R.string.login_toast_input_pwd);
				return;
			}
			
			// When isOK is true, the login steps run directly below. The listener runs the same
			// steps on a positive permission result, so both paths must stay in sync.
			boolean isOK = PermissionManager.getInstance().checkPhoneStatus(this, new PermissionManager.SimpleRequestPermissionsListener() {
				@Override
				protected void onRequestPermissionsResultOk(BaseActivity activity, String requestCode) {
					WQSharedPreferenceDefine.setStringValue("com_name", comName);
					WQApplication.setServerInfo(null);
					// Server info is cleared both in memory and through ServerInfo.delete before
					// the login event is pushed.
					ServerInfo.delete();
					
					pushEvent(WQEventCode.HTTP_Login,user,pwd,false);
				}

				@Override
				protected void onRequestPermissionsResultNo(BaseActivity activity, String requestCode) {
					ToastManager.getInstance().show(R.string.phone_status_permission_is_closed);
				}
			});
			if (isOK) {
				WQSharedPreferenceDefine.setStringValue("com_name", comName);
				WQApplication.setServerInfo(null);
				ServerInfo.delete();

				pushEvent(WQEventCode.HTTP_Login,user,pwd,false);
			}
		}else if (id == R.id.viewLogo) {
			if (SystemUtils.isDebug()){
				// Five quick taps on the logo switch the server in debug builds
				mClickLogoTimes++;
				if (mClickLogoTimes >= 5){
					URLUtils.switchServer();
					mClickLogoTimes = 0;
				}
				// Removing and reposting restarts the one-second window on each tap. Five taps,
				// each within a second of the previous one, switch the server; a longer pause
				// resets the count to zero.
				XApplication.getMainThreadHandler().removeCallbacks(this);
				XApplication.getMainThreadHandler().postDelayed(this, 1000);
			}
		}else if (id == R.id.btnExperience) {
			SystemUtils.launchActivity(this, ExperienceRegisterActivity.class);
		}else if (id == R.id.tvIntro){
			SystemUtils.callPhone(this,mPhone);
		}else if (id == R.id.ivBack) {
			onBackPressed();
		}
	}
	
	private void testTimeout(){
		pushEvent(TestCode);
	}
	
	@Override
	public void run() {
		mClickLogoTimes = 0;
	}
	
	/**
	 * Runner for TestCode, registered only in debug builds; it posts empty parameters to a fixed
	 * test address.
	 */
	private static class TestTimeOutRunner extends XHttpRunner {

		@Override
		public void onEventRun(Event event) throws Exception {
			doPost(event, "http://192.168.80.96:88/timeout", new RequestParams());
		}
	}

	/**
	 * A debug test account, built directly for the defaults or from a JSONObject through
	 * JsonParseUtils.parse.
	 */
	protected static class LoginInfo {
		String company;
		String name;
		String pwd;

		public LoginInfo(String company, String name, String pwd) {
			this.company = company;
			this.name = name;
			this.pwd = pwd;
		}
		
		public LoginInfo(JSONObject jsonObject){
			JsonParseUtils.parse(jsonObject, this);
		}
	}
	/**
	 * State for cycling test accounts by tapping the company label; the index starts at 0.
	 */
	private int mClickLoginInfoIndex = 0;
	private List<LoginInfo> mClickLoginInfos = new ArrayList<LoginActivity.LoginInfo>();
	
	
	private void showAbnormalDialog(){
		// The positive button opens CheckQuestionActivity with needCheckConfig set to false;
		// either button then dismisses the dialog.
		showYesNoDialog(R.string.tools_check_now, R.string.cancel, R.string.tools_login_abnormal_tips, R.string.tools_login_abnormal, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE){
					Intent intent = new Intent(LoginActivity.this,CheckQuestionActivity.class);
					intent.putExtra("needCheckConfig",false);
					startActivity(intent);
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * The privacy policy dialog of a login screen (this one or a channel's own).
	 */
	public static void showPrivacyPolicyDialog(final BaseActivity activity) {
		// The dialog can't be closed by back or by an outside touch, so the user must agree or
		// cancel, and cancel finishes the activity.
		final Dialog d = new Dialog(activity, R.style.dialog);
		d.setContentView(R.layout.dialog_privacy_policy);
		d.findViewById(R.id.dialog_privacy_policy_tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				activity.finish();
			}
		});
		TextView tvSure = (TextView) d.findViewById(R.id.dialog_privacy_policy_tv_sure);
		// Stays disabled until the countdown enables it.
		tvSure.setEnabled(false);
		tvSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Storing false makes onPostCreate skip the dialog next time. The agree event is
				// sent before the dialog closes and permissions are requested.
				WQSharedPreferenceDefine.setBooleanValue("privacy_policy",false);
				AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_Privacy_Policy_Agree);
				agreePrivacyPolicy(activity, d);
			}
		});
		final WebView webView = (WebView) d.findViewById(R.id.dialog_privacy_policy_webview);
		final FrameLayout flBack = (FrameLayout) d.findViewById(R.id.fl_back);
		if (SystemUtils.isDebug()) {
			webView.loadUrl(TestPrivacyUrl);
		} else {
			webView.loadUrl(ReleasePrivacyUrl);
		}
		// Links open inside the same WebView and show the back overlay. Back goes one step and
		// hides the overlay, even if more history remains.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				flBack.setVisibility(View.VISIBLE);
				return true;
			}
		});
		flBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
					v.setVisibility(View.GONE);
				}
			}
		});
		d.setCanceledOnTouchOutside(false);
		d.setCancelable(false);
		d.show();

		// Started after show; the timer is tied to the activity, not to the dialog.
		startCountDown(activity, tvSure);
	}

	/**
	 * After the policy is agreed (now, in the given dialog, or before): the dialog closes and the
	 * permissions are asked.
	 */
	public static void agreePrivacyPolicy(BaseActivity activity, Dialog dialog) {
		// The dialog is null when the policy was agreed on an earlier launch.
		if (dialog != null) {
			dialog.dismiss();
		}
		PermissionManager.getInstance().checkAndRequestPermission(activity);
	}

	// Keeps the agree button disabled for a five second countdown
	private static void startCountDown(final BaseActivity activity, final TextView showCountDown) {
		// Any earlier timer is stopped first, so one countdown at most runs per activity.
		stopCountDown(activity);

		Timer countDownTimer = new Timer();
		activity.setIdTag(Tag_CountDownTimer, countDownTimer);
		final TimerTask task =new TimerTask() {
			// The task runs at 0 s, 1 s and so on. The label reads agree(5), then (4) down to (1).
			// On the sixth tick, about five seconds in, count is 0, so the button is enabled, the
			// timer is cancelled and the label shows no number.
			int count = 5;

			@Override
			public void run() {
				// TimerTask runs on the timer thread, so the view changes are posted to the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						StringBuilder builder = new StringBuilder(WUtils.getString(R.string.login_dialog_agree));
						if (count > 0) {
							builder.append("(").append(count).append(")");
							count--;
						} else {
							showCountDown.setEnabled(true);
							stopCountDown(activity);
						}
						showCountDown.setText(builder.toString());
					}
				});
			}
		};

		countDownTimer.schedule(task,0,1000);
	}

	public static void stopCountDown(BaseActivity activity) {
		// Does nothing when no timer is stored. Clearing the tag makes a repeated call a no-op.
		Timer countDownTimer = (Timer) activity.getIdTag(Tag_CountDownTimer);
		if (countDownTimer != null) {
			countDownTimer.cancel();
			activity.setIdTag(Tag_CountDownTimer, null);
		}
	}
}
