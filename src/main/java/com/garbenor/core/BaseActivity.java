package com.garbenor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garbenor.core.http.XHttpException;
import com.garbenor.core.module.ActivityCreateListener;
import com.garbenor.core.module.ActivityPauseListener;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.library.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of the app's screens. It builds the screen from its BaseAttribute (layout, title bar,
 * back button), hands its lifecycle to its plugins (ActivityPlugin, and the plugin interfaces
 * below), pushes events for the screen (with a progress dialog unless asked not to) and handles
 * their end: failures are shown (the server's error text, through onHandleXHttpException),
 * ActivityEventHandlers and OnActivityEventEndPlugins are told.
 */
public class BaseActivity extends FragmentActivity implements EventManager.OnEventListener, OnEventProgressListener {

	/**
	 * How the screen is built; set in onInitAttribute.
	 */
	public static class BaseAttribute {
		public int		mActivityLayoutId;
		public int		mTitleTextStringId;
		public String	mTitleText;
		public boolean	mHasTitle = true;
		public boolean	mAddBackButton;
		public boolean	mSetContentView = true;
	}

	/** Told of the end of every event the screen listens to. */
	public interface OnActivityEventEndPlugin extends ActivityBasePlugin {
		public void onActivityEventEnd(Event event);
	}

	/** Told when an event pushed with pushEventSuccessFinish succeeded, before the screen closes. */
	public interface OnActivityEventSuccessFinishPlugin extends ActivityBasePlugin {
		public void onSuccessEventFinish(Event event);
	}

	/** Handles the end of the events of one code (registerActivityEventHandler). */
	public interface ActivityEventHandler {
		public void onHandleEventEnd(Event event, BaseActivity activity);
	}

	/** May take the failure of an event; true: handled, nothing more is shown. */
	public interface OnHandleXExceptionPlugin extends ActivityBasePlugin {
		public boolean onHandleXException(Event event, XException exception);
	}

	/** Adds http values to the HashMap param of every event the screen pushes. */
	public interface OnEventHttpParamInterceptActivityPlugin extends ActivityBasePlugin {
		public HashMap<String, String> onBuildAdditionalEventHttpParam(Event event);
	}

	/** Told of the permission results the screen gets. */
	public interface RequestPermissionsListener extends ActivityBasePlugin {
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	/** Asked first on the back key; true: it took it. */
	public interface BackKeyPriorityProvider extends ActivityBasePlugin {
		public boolean priorHandleBackPressed();
	}

	/** Told when a button on the right of the title is clicked. */
	public interface TitleRightButtonClickActivityPlugin extends ActivityBasePlugin {
		public void onHandleTitleRightButtonClick(View v);
	}

	/** Changes the BaseAttribute after the screen set it. */
	public interface InitAttributePlugin extends ActivityBasePlugin {
		public void onInitAttribute(BaseAttribute attr);
	}

	protected AndroidEventManager	mEventManager = AndroidEventManager.getInstance();
	protected ToastManager			mToastManager;

	protected RelativeLayout		mRelativeLayoutTitle;
	protected TextView				mTextViewTitle;
	protected ImageView				mImageViewBack;
	protected View					mViewBack;

	private BaseScreen				mBaseScreen;
	private final PluginHelper<ActivityBasePlugin> mPluginHelper = new PluginHelper<ActivityBasePlugin>();
	private final Map<String, Object> mMapIdToTag = new HashMap<String, Object>();
	private final Map<String, List<ActivityEventHandler>> mMapCodeToHandlers = new HashMap<String, List<ActivityEventHandler>>();
	private final List<String>		mManagedEventCodes = new ArrayList<String>();
	private final Map<Event, Boolean> mProgressEvents = new IdentityHashMap<Event, Boolean>();
	private final Map<Event, Integer> mSuccessFinishEvents = new IdentityHashMap<Event, Integer>();
	private final Handler			mHandler = new Handler(Looper.getMainLooper());
	private boolean					mIsResume;
	private boolean					mIsDestroyed;
	private int						mRequestCodeInc = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mToastManager = ToastManager.getInstance(this);
		registerPluginsFromIntent();

		BaseAttribute ba = new BaseAttribute();
		onInitAttribute(ba);
		for (InitAttributePlugin p : getPlugins(InitAttributePlugin.class)) {
			p.onInitAttribute(ba);
		}
		mBaseScreen = new BaseScreen(this, ba.mHasTitle);
		if (ba.mSetContentView && (ba.mActivityLayoutId != 0 || ba.mHasTitle)) {
			setContentView(mBaseScreen.createContentView(ba.mActivityLayoutId));
		}
		mRelativeLayoutTitle = mBaseScreen.mRelativeLayoutTitle;
		mTextViewTitle = mBaseScreen.mTextViewTitle;
		mImageViewBack = mBaseScreen.mImageViewBack;
		if (ba.mAddBackButton) {
			mBaseScreen.addBackButton();
			mViewBack = mImageViewBack;
		}
		if (mTextViewTitle != null) {
			if (ba.mTitleText != null) {
				mTextViewTitle.setText(ba.mTitleText);
			} else if (ba.mTitleTextStringId != 0) {
				mTextViewTitle.setText(ba.mTitleTextStringId);
			}
		}

		for (ActivityCreateListener l : XApplication.getManagers(ActivityCreateListener.class)) {
			l.onActivityCreate(this);
		}
		for (ActivityPlugin<?> p : getPlugins(ActivityPlugin.class)) {
			p.onCreate(savedInstanceState);
		}
	}

	/**
	 * The screen's layout and title; subclasses set them here.
	 */
	protected void onInitAttribute(BaseAttribute ba) {
	}

	/**
	 * Plugins named in the intent (SystemUtils.addPluginClassName) are made and registered first.
	 */
	private void registerPluginsFromIntent() {
		ArrayList<String> names = getIntent() == null ? null : getIntent().getStringArrayListExtra("plugin_class_names");
		if (names == null) {
			return;
		}
		for (String name : names) {
			try {
				Constructor<?> c = Class.forName(name).getDeclaredConstructor();
				c.setAccessible(true);
				registerPlugin((ActivityBasePlugin) c.newInstance());
			} catch (Exception e) {
				XApplication.getLogger().warning("plugin " + name + " fail:" + e);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		for (ActivityPlugin<?> p : getPlugins(ActivityPlugin.class)) {
			p.onPostCreate(savedInstanceState);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (ActivityPlugin<?> p : getPlugins(ActivityPlugin.class)) {
			p.onStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResume = true;
		for (ActivityResumeListener l : XApplication.getManagers(ActivityResumeListener.class)) {
			l.onActivityResume(this);
		}
		for (ActivityPlugin<?> p : getPlugins(ActivityPlugin.class)) {
			p.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsResume = false;
		for (ActivityPauseListener l : XApplication.getManagers(ActivityPauseListener.class)) {
			l.onActivityPause(this);
		}
		for (ActivityPlugin<?> p : getPlugins(ActivityPlugin.class)) {
			p.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (ActivityPlugin<?> p : getPlugins(ActivityPlugin.class)) {
			p.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mIsDestroyed = true;
		for (String code : mManagedEventCodes) {
			mEventManager.removeEventListener(code, this);
		}
		mManagedEventCodes.clear();
		mHandler.removeCallbacksAndMessages(null);
		if (mBaseScreen != null) {
			mBaseScreen.dismissAllXProgressDialog();
		}
		for (ActivityPlugin<?> p : getPlugins(ActivityPlugin.class)) {
			p.onDestroy();
		}
		mPluginHelper.clear();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (ActivityPlugin<?> p : getPlugins(ActivityPlugin.class)) {
			p.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (RequestPermissionsListener l : getPlugins(RequestPermissionsListener.class)) {
			l.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onBackPressed() {
		for (BackKeyPriorityProvider p : getPlugins(BackKeyPriorityProvider.class)) {
			if (p.priorHandleBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (mTextViewTitle != null) {
			mTextViewTitle.setText(title);
		}
	}

	public boolean isResume() {
		return mIsResume;
	}

	@Override
	public boolean isDestroyed() {
		return mIsDestroyed || super.isDestroyed();
	}

	// plugins

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void registerPlugin(ActivityBasePlugin plugin) {
		mPluginHelper.addManager(plugin);
		if (plugin instanceof ActivityPlugin) {
			((ActivityPlugin) plugin).onAttachActivity(this);
		}
	}

	public void removePlugin(ActivityBasePlugin plugin) {
		mPluginHelper.removeManager(plugin);
	}

	public <T> Collection<T> getPlugins(Class<T> cls) {
		return mPluginHelper.getManagers(cls);
	}

	public PluginHelper<ActivityBasePlugin> getPluginHelper() {
		return mPluginHelper;
	}

	public Object getIdTag(String id) {
		return mMapIdToTag.get(id);
	}

	public void setIdTag(String id, Object tag) {
		mMapIdToTag.put(id, tag);
	}

	// events

	/**
	 * Pushes the event with the progress dialog showing until it ends.
	 */
	public Event pushEvent(String code, Object... params) {
		Event e = pushEventNoProgress(code, params);
		if (!mProgressEvents.containsKey(e)) {
			mProgressEvents.put(e, Boolean.TRUE);
			showXProgressDialog();
		}
		return e;
	}

	public Event pushEvent(int code, Object... params) {
		return pushEvent(String.valueOf(code), params);
	}

	/**
	 * Pushes the event for this screen (its end comes to onEventRunEnd) without progress dialog.
	 */
	@SuppressWarnings("unchecked")
	public Event pushEventNoProgress(String code, Object... params) {
		Collection<OnEventHttpParamInterceptActivityPlugin> intercepters = getPlugins(OnEventHttpParamInterceptActivityPlugin.class);
		if (!intercepters.isEmpty() && params != null) {
			for (Object o : params) {
				if (o instanceof HashMap) {
					Event e = new Event(code, params);
					HashMap<String, String> values = (HashMap<String, String>) o;
					for (OnEventHttpParamInterceptActivityPlugin p : intercepters) {
						HashMap<String, String> add = p.onBuildAdditionalEventHttpParam(e);
						if (add != null) {
							for (Map.Entry<String, String> entry : add.entrySet()) {
								if (!values.containsKey(entry.getKey())) {
									values.put(entry.getKey(), entry.getValue());
								}
							}
						}
					}
					break;
				}
			}
		}
		return mEventManager.pushEventEx(code, this, params);
	}

	public Event pushEventNoProgress(int code, Object... params) {
		return pushEventNoProgress(String.valueOf(code), params);
	}

	/**
	 * Pushes the event with progress; on success the toast is shown and the screen closes with
	 * RESULT_OK.
	 */
	public Event pushEventSuccessFinish(String code, int toastId, Object... params) {
		Event e = pushEvent(code, params);
		mSuccessFinishEvents.put(e, toastId);
		return e;
	}

	/**
	 * The screen listens to the code (events pushed anywhere) until it is destroyed.
	 */
	public void addAndManageEventListener(String code) {
		if (!mManagedEventCodes.contains(code)) {
			mManagedEventCodes.add(code);
			mEventManager.addEventListener(code, this);
		}
	}

	public void addAndManageEventListener(int code) {
		addAndManageEventListener(String.valueOf(code));
	}

	public void registerActivityEventHandler(String code, ActivityEventHandler handler) {
		List<ActivityEventHandler> list = mMapCodeToHandlers.get(code);
		if (list == null) {
			list = new ArrayList<ActivityEventHandler>();
			mMapCodeToHandlers.put(code, list);
		}
		if (!list.contains(handler)) {
			list.add(handler);
		}
	}

	public void registerActivityEventHandler(int code, ActivityEventHandler handler) {
		registerActivityEventHandler(String.valueOf(code), handler);
	}

	/**
	 * As registerActivityEventHandler, and the screen listens to the code's events pushed
	 * anywhere.
	 */
	public void registerActivityEventHandlerEx(String code, ActivityEventHandler handler) {
		registerActivityEventHandler(code, handler);
		addAndManageEventListener(code);
	}

	public void registerActivityEventHandlerEx(int code, ActivityEventHandler handler) {
		registerActivityEventHandlerEx(String.valueOf(code), handler);
	}

	public void unregisterActivityEventHandler(String code, ActivityEventHandler handler) {
		List<ActivityEventHandler> list = mMapCodeToHandlers.get(code);
		if (list != null) {
			list.remove(handler);
		}
	}

	public void unregisterActivityEventHandler(int code, ActivityEventHandler handler) {
		unregisterActivityEventHandler(String.valueOf(code), handler);
	}

	@Override
	public void onEventRunEnd(Event event) {
		if (mProgressEvents.remove(event) != null) {
			dismissXProgressDialog();
		}
		Integer successToast = mSuccessFinishEvents.remove(event);
		boolean pushedHere = event.getEventListeners().contains(this);
		if (!event.isSuccess() && !event.isCancel() && pushedHere) {
			onHandleEventFail(event);
		}
		List<ActivityEventHandler> handlers = mMapCodeToHandlers.get(event.getStringCode());
		if (handlers != null) {
			for (ActivityEventHandler h : new ArrayList<ActivityEventHandler>(handlers)) {
				h.onHandleEventEnd(event, this);
			}
		}
		for (OnActivityEventEndPlugin p : getPlugins(OnActivityEventEndPlugin.class)) {
			p.onActivityEventEnd(event);
		}
		if (successToast != null && event.isSuccess()) {
			if (successToast != 0) {
				mToastManager.show(successToast);
			}
			for (OnActivityEventSuccessFinishPlugin p : getPlugins(OnActivityEventSuccessFinishPlugin.class)) {
				p.onSuccessEventFinish(event);
			}
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * A failed event this screen pushed: the server's refusal goes to onHandleXHttpException, a
	 * message for the user is shown, anything else shows the network error.
	 */
	protected void onHandleEventFail(Event event) {
		Exception e = event.getFailException();
		if (e instanceof XHttpException) {
			onHandleXHttpException(event, (XHttpException) e);
		} else if (e instanceof XException) {
			if (!handleByPlugins(event, (XException) e)) {
				mToastManager.show(e.getMessage());
			}
		} else if (e != null) {
			mBaseScreen.showNetworkErrorTip();
		}
	}

	protected void onHandleXHttpException(Event event, XHttpException e) {
		if (!handleByPlugins(event, e) && e.getMessage() != null && e.getMessage().length() > 0) {
			mToastManager.show(e.getMessage());
		}
	}

	private boolean handleByPlugins(Event event, XException e) {
		for (OnHandleXExceptionPlugin p : getPlugins(OnHandleXExceptionPlugin.class)) {
			if (p.onHandleXException(event, e)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onEventProgress(Event event, int progress) {
	}

	// screen

	public BaseScreen getBaseScreen() {
		return mBaseScreen;
	}

	public View addTextButtonInTitleRight(int textId) {
		return mBaseScreen.addTextButtonInTitleRight(textId);
	}

	public View addImageButtonInTitleRight(int resId) {
		return mBaseScreen.addImageButtonInTitleRight(resId);
	}

	public View getViewTitle() {
		return mBaseScreen.getViewTitle();
	}

	public TextView getTextViewTitle() {
		return mTextViewTitle;
	}

	public TextView getTitleTextView() {
		return mTextViewTitle;
	}

	/**
	 * A button on the right of the title was clicked.
	 */
	protected void onTitleRightButtonClicked(View v) {
		for (TitleRightButtonClickActivityPlugin p : getPlugins(TitleRightButtonClickActivityPlugin.class)) {
			p.onHandleTitleRightButtonClick(v);
		}
	}

	public void showXProgressDialog() {
		mBaseScreen.showXProgressDialog();
	}

	public void showXProgressDialog(String text) {
		mBaseScreen.showXProgressDialog(text);
	}

	public void dismissXProgressDialog() {
		mBaseScreen.dismissXProgressDialog();
	}

	public void setXProgressText(String text) {
		mBaseScreen.setXProgressText(text);
	}

	public void setIsXProgressFocusable(boolean focusable) {
		mBaseScreen.setIsXProgressFocusable(focusable);
	}

	public Activity getDialogContext() {
		return this;
	}

	public int generateRequestCode() {
		return ++mRequestCodeInc;
	}

	public void post(Runnable r) {
		mHandler.post(r);
	}

	public void postDelayed(Runnable r, long delayMillis) {
		mHandler.postDelayed(r, delayMillis);
	}

	public void removeCallbacks(Runnable r) {
		mHandler.removeCallbacks(r);
	}

	// dialogs: a text or string id 0/null leaves that part out

	public Dialog showYesNoDialog(int messageId, DialogInterface.OnClickListener listener) {
		return showYesNoDialog(R.string.core_dialog_ok, R.string.core_dialog_cancel, messageId, listener);
	}

	public Dialog showYesNoDialog(String message, DialogInterface.OnClickListener listener) {
		return showYesNoDialog(getString(R.string.core_dialog_ok), getString(R.string.core_dialog_cancel), message, 0, null, listener);
	}

	public Dialog showYesNoDialog(int yesId, int messageId, DialogInterface.OnClickListener listener) {
		return showYesNoDialog(yesId, R.string.core_dialog_cancel, messageId, listener);
	}

	public Dialog showYesNoDialog(int yesId, int noId, int messageId, DialogInterface.OnClickListener listener) {
		return showYesNoDialog(yesId, noId, messageId, 0, listener);
	}

	public Dialog showYesNoDialog(int yesId, int noId, String message, DialogInterface.OnClickListener listener) {
		return showYesNoDialog(textOf(yesId), textOf(noId), message, 0, null, listener);
	}

	public Dialog showYesNoDialog(int yesId, int noId, int messageId, int titleId, DialogInterface.OnClickListener listener) {
		return showYesNoDialog(textOf(yesId), textOf(noId), textOf(messageId), titleId, null, listener);
	}

	public Dialog showYesNoDialog(String yes, String no, String message, DialogInterface.OnClickListener listener) {
		return showYesNoDialog(yes, no, message, 0, null, listener);
	}

	public Dialog showYesNoDialog(String yes, String no, String message, int titleId, String title,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(message);
		if (title != null) {
			b.setTitle(title);
		} else if (titleId != 0) {
			b.setTitle(titleId);
		}
		if (yes != null) {
			b.setPositiveButton(yes, listener);
		}
		if (no != null) {
			b.setNegativeButton(no, listener);
		}
		return b.show();
	}

	private String textOf(int id) {
		return id == 0 ? null : getString(id);
	}
}
