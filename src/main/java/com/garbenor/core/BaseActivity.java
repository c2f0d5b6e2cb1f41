package com.garbenor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.app.FragmentActivity;

import com.garbenor.core.locale.LocaleManager;
import com.garbenor.common.choose.ChooseCallbackInterface;
import com.garbenor.common.choose.ChooseFileProvider;
import com.garbenor.common.choose.ChooseProvider;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.module.ActivityCreateListener;
import com.garbenor.core.module.ActivityPauseListener;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.library.R;

import java.io.FileOutputStream;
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

	/** May take the result of the camera (true: taken, the screen does nothing more with it). */
	public interface CameraResultIntercepter extends ActivityBasePlugin {
		public boolean onInterceptCameraResult(int requestCode, int resultCode, Intent data);
	}

	/** Told of the picture the screen got (from the camera, or chosen). */
	public interface ChoosePictureEndPlugin extends ActivityBasePlugin {
		public void onPictureChoosed(String path, String key);
	}

	/** Changes the BaseAttribute after the screen set it. */
	public interface InitAttributePlugin extends ActivityBasePlugin {
		public void onInitAttribute(BaseAttribute attr);
	}

	/** Sets up the screen's frame (its interfaces) before the content view is made. */
	public interface BaseScreenPreCreatePlugin extends ActivityBasePlugin {
		public void onBaseScreenPreCreate(BaseScreen baseScreen);
	}

	protected AndroidEventManager	mEventManager = AndroidEventManager.getInstance();
	protected ToastManager			mToastManager;
	private boolean					mForbidPushEvent;

	protected RelativeLayout		mRelativeLayoutTitle;
	protected TextView				mTextViewTitle;
	protected ImageView				mImageViewBack;
	protected View					mViewBack;

	protected BaseScreen			mBaseScreen;
	/** The attribute being set in onInitAttribute (subclasses may set it there through this field too). */
	protected BaseAttribute			mBaseAttribute;
	/** Whether the IM chat room bar may show on this screen (screens set it before onCreate). */
	protected boolean				mIsShowChatRoomBar = true;
	private final PluginHelper<ActivityBasePlugin> mPluginHelper = new PluginHelper<ActivityBasePlugin>();
	private final Map<String, Object> mMapIdToTag = new HashMap<String, Object>();
	private final Map<String, List<ActivityEventHandler>> mMapCodeToHandlers = new HashMap<String, List<ActivityEventHandler>>();
	private final List<String>		mManagedEventCodes = new ArrayList<String>();
	/** Codes listened to only while the screen is in front (addAndManageEventListener(code, false)). */
	private final List<String>		mFrontOnlyEventCodes = new ArrayList<String>();
	private final Map<Event, Boolean> mProgressEvents = new IdentityHashMap<Event, Boolean>();
	private final Map<Event, Boolean> mPushedEvents = new IdentityHashMap<Event, Boolean>();
	private final Map<Event, Integer> mSuccessFinishEvents = new IdentityHashMap<Event, Integer>();
	private final Handler			mHandler = new Handler(Looper.getMainLooper());
	private boolean					mIsResume;
	private boolean					mIsDestroyed;
	protected int						mRequestCodeInc = 1000;
	private Dialog					mShowingDialog;
	private final Map<Event, List<EventManager.OnEventListener>> mManagedEventListeners = new IdentityHashMap<Event, List<EventManager.OnEventListener>>();
	private final List<View>		mHideIMMViews = new ArrayList<View>();
	protected boolean				mIsEditTextClickOutSideSwallowTouch = true;
	/**
	 * Whether the screen closes when the login screen opens (logout); the login screens keep
	 * themselves (they set it false before super.onCreate).
	 */
	protected boolean				mDestroyWhenLoginActivityLaunch = true;
	private boolean					mChoosePhotoCrop;
	private boolean					mCompressPhoto = true;

	protected static final int		RequestCode_LaunchCamera = 15000;
	protected static final int		RequestCode_ChoosePicture = 15002;

	/** The language chosen in the settings holds on every screen (LocaleManager). */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater.Factory factory = XUIProvider.getInstance().createLayoutInflateFactory(this);
		if (factory != null && getLayoutInflater().getFactory() == null) {
			getLayoutInflater().setFactory(factory);
		}
		super.onCreate(savedInstanceState);
		mToastManager = ToastManager.getInstance(this);
		registerPluginsFromIntent();
		if (mDestroyWhenLoginActivityLaunch) {
			addAndManageEventListener(EventCode.LoginActivityLaunched);
		}

		BaseAttribute ba = mBaseAttribute = new BaseAttribute();
		onInitAttribute(ba);
		for (InitAttributePlugin p : getPlugins(InitAttributePlugin.class)) {
			p.onInitAttribute(ba);
		}
		mBaseScreen = new BaseScreen(this, ba.mHasTitle);
		for (BaseScreenPreCreatePlugin p : getPlugins(BaseScreenPreCreatePlugin.class)) {
			p.onBaseScreenPreCreate(mBaseScreen);
		}
		if (ba.mSetContentView && (ba.mActivityLayoutId != 0 || ba.mHasTitle)) {
			setContentView(mBaseScreen.createContentView(ba.mActivityLayoutId));
		} else if (!ba.mSetContentView && ba.mActivityLayoutId != 0) {
			// The layout is set as it is, with its own title bar (if it holds one).
			setContentView(mBaseScreen.bindContentView(ba.mActivityLayoutId));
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
		// the events still running end without telling this screen
		for (Event e : mPushedEvents.keySet()) {
			e.removeEventListener(this);
		}
		mPushedEvents.clear();
		mHandler.removeCallbacksAndMessages(null);
		for (Map.Entry<Event, List<EventManager.OnEventListener>> e : mManagedEventListeners.entrySet()) {
			for (EventManager.OnEventListener l : e.getValue()) {
				e.getKey().removeEventListener(l);
			}
		}
		mManagedEventListeners.clear();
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
		if (requestCode == RequestCode_LaunchCamera) {
			boolean intercepted = false;
			for (CameraResultIntercepter i : getPlugins(CameraResultIntercepter.class)) {
				if (i.onInterceptCameraResult(requestCode, resultCode, data)) {
					intercepted = true;
					break;
				}
			}
			if (!intercepted && resultCode == RESULT_OK) {
				onCameraResult(data);
			}
		} else if (requestCode == RequestCode_ChoosePicture && resultCode == RESULT_OK) {
			onPictureChooseResult(data);
		}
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

	/**
	 * Plugins that take the back key come first, then onXBackPressed.
	 */
	@Override
	public void onBackPressed() {
		for (BackKeyPriorityProvider p : getPlugins(BackKeyPriorityProvider.class)) {
			if (p.priorHandleBackPressed()) {
				return;
			}
		}
		for (ActivityPlugin<?> p : getPlugins(ActivityPlugin.class)) {
			if (p.onBackPressed()) {
				return;
			}
		}
		onXBackPressed();
	}

	/**
	 * What the back key does for the screen (subclasses override this, not onBackPressed): closes
	 * it.
	 */
	public void onXBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (mTextViewTitle != null) {
			mTextViewTitle.setText(title);
		}
	}

	/**
	 * Every start of an activity (startActivity too) goes past the ActivityLaunchManager's
	 * intercepters first.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		if (ActivityLaunchManager.getInstance().onStartActivity(intent, this, requestCode)) {
			return;
		}
		super.startActivityForResult(intent, requestCode, options);
	}

	@Override
	public Resources getResources() {
		return XUIProvider.getInstance().createResources(super.getResources());
	}

	/**
	 * A touch outside the registered views hides the soft keyboard (and is swallowed, unless set
	 * otherwise).
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		for (ActivityPlugin<?> p : getPlugins(ActivityPlugin.class)) {
			if (p.dispatchTouchEvent(ev)) {
				return true;
			}
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN && !mHideIMMViews.isEmpty()) {
			View focus = getCurrentFocus();
			if (focus != null && mHideIMMViews.contains(focus) && !isTouchInViews(ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null && imm.hideSoftInputFromWindow(focus.getWindowToken(), 0)
						&& mIsEditTextClickOutSideSwallowTouch) {
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isTouchInViews(MotionEvent ev) {
		int[] location = new int[2];
		for (View v : mHideIMMViews) {
			if (v.isShown()) {
				v.getLocationOnScreen(location);
				if (ev.getRawX() >= location[0] && ev.getRawX() < location[0] + v.getWidth()
						&& ev.getRawY() >= location[1] && ev.getRawY() < location[1] + v.getHeight()) {
					return true;
				}
			}
		}
		return false;
	}

	public void registerEditTextForClickOutSideHideIMM(View v) {
		if (v != null && !mHideIMMViews.contains(v)) {
			mHideIMMViews.add(v);
		}
	}

	public void setIsEditTextClickOutSideSwallowTouch(boolean swallow) {
		mIsEditTextClickOutSideSwallowTouch = swallow;
	}

	/**
	 * The scene a location request of this screen is made in (sent with the reverse geocoding):
	 * the screen's title, or its class name when it has none.
	 */
	public String getSceneName() {
		if (mTextViewTitle != null && mTextViewTitle.getText().length() > 0) {
			return mTextViewTitle.getText().toString();
		}
		return getClass().getSimpleName();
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
		// a plugin already registered (one registering itself while it attaches) is attached once
		if (plugin == null || mPluginHelper.getManagers(ActivityBasePlugin.class).contains(plugin)) {
			return;
		}
		mPluginHelper.addManager(plugin);
		if (plugin instanceof ActivityPlugin) {
			((ActivityPlugin) plugin).onAttachActivity(this);
		}
	}

	/**
	 * Registers the plugin before those registered already (a submit intercepter that must run
	 * first, say).
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void registerPluginAtHead(ActivityBasePlugin plugin) {
		if (plugin == null || mPluginHelper.getManagers(ActivityBasePlugin.class).contains(plugin)) {
			return;
		}
		mPluginHelper.addManagerAtHead(plugin);
		if (plugin instanceof ActivityPlugin) {
			((ActivityPlugin) plugin).onAttachActivity(this);
		}
	}

	/**
	 * Registers a provider that chooses for this screen (photos, a video, a file); chooseProvider
	 * finds it by its request code.
	 */
	public void registerChooseProvider(ChooseProvider<?> provider) {
		registerPlugin(provider);
	}

	public void chooseProvider(int requestCode, ChooseCallbackInterface callback) {
		chooseProvider(requestCode, null, callback);
	}

	/**
	 * Starts choosing with the registered provider of the request code, for the callback; nothing
	 * when no provider has that code.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void chooseProvider(int requestCode, Bundle bundle, ChooseCallbackInterface callback) {
		for (ChooseProvider p : getPlugins(ChooseProvider.class)) {
			if (p.getRequestCode() == requestCode) {
				p.choose(this, callback, bundle, requestCode);
				return;
			}
		}
	}

	/**
	 * Lets the user pick a file with the screen's ChooseFileProvider (registered now if it has none).
	 */
	public void launchFileChoose(ChooseFileProvider.ChooseFileCallback callback) {
		ChooseFileProvider provider = null;
		for (ChooseFileProvider p : getPlugins(ChooseFileProvider.class)) {
			provider = p;
			break;
		}
		if (provider == null) {
			provider = new ChooseFileProvider();
			registerChooseProvider(provider);
		}
		provider.choose(this, callback, null, provider.getRequestCode());
	}

	public void removePlugin(ActivityBasePlugin plugin) {
		mPluginHelper.removeManager(plugin);
	}

	public <T> Collection<T> getPlugins(Class<T> cls) {
		return mPluginHelper.getManagers(cls);
	}

	/**
	 * The screen's plugin of type cls: a registered one, else one the XUIProvider's interface
	 * creator makes for cls (registered from then on); null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getInterface(Class<T> cls) {
		for (T t : getPlugins(cls)) {
			return t;
		}
		Creator<ActivityBasePlugin, Class<?>> creator = XUIProvider.getInstance().getActivityInterfaceCreator();
		if (creator != null) {
			ActivityBasePlugin plugin = creator.createObject(cls);
			if (cls.isInstance(plugin)) {
				registerPlugin(plugin);
				return (T) plugin;
			}
		}
		return null;
	}

	public PluginHelper<ActivityBasePlugin> getPluginHelper() {
		return mPluginHelper;
	}

	public Object getIdTag(String id) {
		return mMapIdToTag.get(id);
	}

	/**
	 * Tags the screen under the id; answers the tag it had before (null for none).
	 */
	public Object setIdTag(String id, Object tag) {
		return mMapIdToTag.put(id, tag);
	}

	// events

	/**
	 * Pushes the event with the progress dialog showing until it ends.
	 */
	public Event pushEvent(String code, Object... params) {
		if (mForbidPushEvent) {
			return pushEventNoProgress(code, params);
		}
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
		if (mForbidPushEvent) {
			// not sent: the screen pushes nothing more
			return new Event(code, params);
		}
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
		Event e = mEventManager.pushEventEx(code, this, params);
		mPushedEvents.put(e, Boolean.TRUE);
		return e;
	}

	/**
	 * Whether the screen sends no more requests (one it must not send twice was accepted); what it
	 * pushes then is not run.
	 */
	public void setIsForbidPushEvent(boolean forbid) {
		mForbidPushEvent = forbid;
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
	 * The listener (added to the event by the caller) is taken off the event when the screen is
	 * destroyed.
	 */
	public void manageEventListener(Event event, EventManager.OnEventListener listener) {
		if (event == null || listener == null) {
			return;
		}
		List<EventManager.OnEventListener> list = mManagedEventListeners.get(event);
		if (list == null) {
			list = new ArrayList<EventManager.OnEventListener>();
			mManagedEventListeners.put(event, list);
		}
		list.add(listener);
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

	/**
	 * As addAndManageEventListener(code); with bInBackground false, the code's events pushed
	 * elsewhere reach the screen only while it is in front.
	 */
	public void addAndManageEventListener(String code, boolean bInBackground) {
		addAndManageEventListener(code);
		if (bInBackground) {
			mFrontOnlyEventCodes.remove(code);
		} else if (!mFrontOnlyEventCodes.contains(code)) {
			mFrontOnlyEventCodes.add(code);
		}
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
		mPushedEvents.remove(event);
		if (mDestroyWhenLoginActivityLaunch && event.isEventCode(EventCode.LoginActivityLaunched)) {
			finish();
		}
		if (mProgressEvents.remove(event) != null) {
			dismissXProgressDialog();
		}
		Integer successToast = mSuccessFinishEvents.remove(event);
		boolean pushedHere = event.getEventListeners().contains(this);
		if (!mIsResume && !pushedHere && mFrontOnlyEventCodes.contains(event.getStringCode())) {
			return;
		}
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
			onSuccessFinishEventEnd(event);
		}
	}

	/**
	 * An event pushed with pushEventSuccessFinish succeeded: the screen closes with RESULT_OK.
	 */
	protected void onSuccessFinishEventEnd(Event event) {
		setResult(RESULT_OK);
		finish();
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

	// pictures

	/**
	 * Starts the camera for a photo saved at getCameraSaveFilePath(); the result comes to
	 * onCameraResult (unless a CameraResultIntercepter takes it).
	 */
	public void launchCameraPhoto(boolean crop) {
		mChoosePhotoCrop = crop;
		mCompressPhoto = true;
		XUIProvider.getInstance().launchCameraPhoto(this, getCameraSaveFilePath(), RequestCode_LaunchCamera);
	}

	public String getCameraSaveFilePath() {
		return FilePaths.getCameraTempFolderPath() + "camera_photo.jpg";
	}

	public boolean isChoosePhotoCrop() {
		return mChoosePhotoCrop;
	}

	public void setCompressPhoto(boolean compress) {
		mCompressPhoto = compress;
	}

	protected void onCameraResult(Intent data) {
		handleCameraPhotoResult(mCompressPhoto);
	}

	/**
	 * The photo at getCameraSaveFilePath() is ready: made no larger than the screen when asked,
	 * then handed to onPictureChoosed.
	 */
	public void handleCameraPhotoResult(boolean compress) {
		String path = getCameraSaveFilePath();
		if (compress) {
			compressPicture(path, Math.max(XApplication.getScreenWidth(), XApplication.getScreenHeight()));
		}
		onPictureChoosed(path, null);
	}

	/**
	 * A picture chosen from the gallery (the intent's data).
	 */
	protected void onPictureChooseResult(Intent data) {
		if (data == null || data.getData() == null) {
			return;
		}
		Uri uri = data.getData();
		String path = uri.getPath();
		Cursor c = null;
		try {
			c = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (c != null && c.moveToFirst()) {
				path = c.getString(0);
			}
		} catch (Exception e) {
			XApplication.getLogger().warning("choose picture:" + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		onPictureChoosed(path, null);
	}

	protected void onPictureChoosed(String path, String key) {
		for (ChoosePictureEndPlugin p : getPlugins(ChoosePictureEndPlugin.class)) {
			p.onPictureChoosed(path, key);
		}
	}

	private static void compressPicture(String path, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || Math.max(options.outWidth, options.outHeight) <= maxSize) {
			return;
		}
		Bitmap bmp = XApplication.decodeSampledBitmap(path, maxSize);
		if (bmp == null) {
			return;
		}
		float scale = (float) maxSize / Math.max(bmp.getWidth(), bmp.getHeight());
		Bitmap scaled = scale < 1 ? Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale),
				Math.round(bmp.getHeight() * scale), true) : bmp;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			scaled.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch (Exception e) {
			XApplication.getLogger().warning("compress picture:" + e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	// dialogs: a text or string id 0/null leaves that part out

	/**
	 * The dialog of showYesNoDialog still showing, or null.
	 */
	public Dialog getShowingDialog() {
		return mShowingDialog != null && mShowingDialog.isShowing() ? mShowingDialog : null;
	}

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
		mShowingDialog = b.show();
		return mShowingDialog;
	}

	/**
	 * As above; cancelable false keeps the dialog until a button is pressed.
	 */
	public Dialog showYesNoDialog(String yes, String no, String message, int titleId, String title,
			DialogInterface.OnClickListener listener, boolean cancelable) {
		Dialog d = showYesNoDialog(yes, no, message, titleId, title, listener);
		d.setCancelable(cancelable);
		d.setCanceledOnTouchOutside(cancelable);
		return d;
	}

	private String textOf(int id) {
		return id == 0 ? null : getString(id);
	}
}
