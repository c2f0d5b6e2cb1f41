package com.garbenor.waiqing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StubServer;

/**
 * What the start tests share: the stub server, pointed at through the app's own server list (as
 * the debug server switch does: URLUtils.addServer, then selectServer, which is saved as the
 * "servertype" preference), and waiting for the app's background events.
 */
public class StartTestSupport {

	public static final String Company = "测试公司";

	/**
	 * Starts the stub server and makes it the app's selected server; the privacy policy is taken
	 * as agreed and the phone state may be read (the login asks for it).
	 */
	public static String useStubServer() throws Exception {
		forgetEarlierEvents();
		String base = StubServer.start(0);
		URLUtils.addServer(base + "/xz", "本机服务器", new NormalServerHandler(), 0);
		URLUtils.selectServer(0);
		// the company's JSON API (the code names its host) is the stub too
		System.setProperty("waiqing.apiv2", base);
		// and the H5 pages (XWebViewActivity's host)
		System.setProperty("waiqing.h5", base + "/wq_web_h5");
		// the e-cloud channel's code exchange (a host the code names) too
		System.setProperty("waiqing.getapicode", base + "/xz/special/getapicode");
		// the self-diagnosis pings the voice host's address the code names: this machine instead
		System.setProperty("waiqing.sipip", "127.0.0.1");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return base;
	}

	/** The screens built by open (they listen to app-wide events): destroyed by tearDown. */
	private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> sScreens =
			new java.util.ArrayList<org.robolectric.android.controller.ActivityController<?>>();

	public static <T extends Activity> T open(org.robolectric.android.controller.ActivityController<T> c) {
		sScreens.add(c);
		return c.setup().get();
	}

	/** Ends the session a test left open (its user's listeners let go of what they hold). */
	public static void tearDown() {
		for (org.robolectric.android.controller.ActivityController<?> c : sScreens) {
			c.pause().stop().destroy();
		}
		sScreens.clear();
		// the app's database stays open across tests: each test begins with its own
		org.robolectric.util.ReflectionHelpers.setStaticField(com.garbenor.core.db.XDB.class, "sInstance", null);
		if (com.garbenor.im.IMKernel.getInstance().isUserInitial()) {
			com.garbenor.im.IMKernel.getInstance().releaseUserModule();
		}
		// ClickUtil keeps its taps' times (one tap a second) across tests: each test begins with none
		((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
				com.garbenor.waiqing.ui.shopinspection.util.ClickUtil.class, "lastClickTime")).clear();
		// FileProvider keeps the file roots it found first, and each test has files of its own
		try {
			java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			synchronized (cache.get(null)) {
				((java.util.Map<?, ?>) cache.get(null)).clear();
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void agreePrivacyPolicy() {
		SharedPreferenceDefine.setBooleanValue("privacy_policy", false);
	}

	/**
	 * Runs the main looper until the condition holds (at most 20 s).
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The next screen the app started, waiting for it.
	 */
	public static Intent nextStarted() throws Exception {
		// intents without a screen of the app (permission requests) are passed over
		return waitForNext(shadowOf(RuntimeEnvironment.getApplication())::getNextStartedActivity,
				i -> i.getComponent() != null);
	}

	/**
	 * The next start of the app's service cls, waiting for it: at SDK 31+ the app's foreground
	 * starts run through WorkManager's StartForegroundServiceWorker, on WorkManager's threads.
	 */
	public static Intent nextService(final Class<? extends android.app.Service> cls) throws Exception {
		return waitForNext(shadowOf(RuntimeEnvironment.getApplication())::getNextStartedService,
				i -> cls.getName().equals(i.getComponent().getClassName()));
	}

	/**
	 * The first intent from source that is wanted, waiting for it (the others are passed over).
	 */
	private static Intent waitForNext(Supplier<Intent> source, Predicate<Intent> wanted) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> {
			Intent i;
			while ((i = source.get()) != null) {
				if (wanted.test(i)) {
					next[0] = i;
					return true;
				}
			}
			return false;
		});
		return next[0];
	}

	/**
	 * The user's "allow" of the screen's last permission request: a phone grants only what the
	 * manifest declares (it refuses the others at once) and just the permissions asked.
	 */
	public static void allow(Activity a) throws Exception {
		ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		List<String> declared = Arrays.asList(a.getPackageManager().getPackageInfo(a.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		for (String p : r.requestedPermissions) {
			if (!declared.contains(p)) {
				throw new AssertionError(p + " is not in the manifest");
			}
		}
		shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
		// the system's permission dialog, answered
		Intent asked = shadowOf(a).peekNextStartedActivityForResult() == null ? null : shadowOf(a).peekNextStartedActivityForResult().intent;
		if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
			shadowOf(a).getNextStartedActivityForResult();
		}
		a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
	}

	public static boolean isOf(Intent intent, Class<? extends Activity> cls) {
		return intent != null && intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName());
	}

	/**
	 * Logs in through the app's login runner (HTTP_Login, not automatic).
	 */
	public static Event login(String account, String pwd) {
		SharedPreferenceDefine.setStringValue(WQSharedPreferenceDefine.KEY_CompanyName, Company);
		WQApplication.setServerInfo(null);
		return AndroidEventManager.getInstance().runEvent(WQEventCode.HTTP_Login, account, pwd, false);
	}

	/**
	 * Runs the bare XApplication against the in-process stub server and logs the seeded admin in
	 * through a plain /index/login request (no WQApplication login path).
	 */
	public static void loginBareApp() throws Exception {
		forgetEarlierEvents();
		com.garbenor.core.XApplication.SetHttpBaseUrl(stubs.server.StubServer.start(0));
		AndroidEventManager.getInstance().registerEventRunner("/index/login",
				new com.garbenor.core.http.impl.SimpleRunner("/index/login"));
		java.util.HashMap<String, String> login = new java.util.HashMap<String, String>();
		login.put("account", "admin");
		login.put("pwd", com.garbenor.utils.Encrypter.encryptByMD5("123456"));
		if (!AndroidEventManager.getInstance().runEvent("/index/login", login).isSuccess()) {
			throw new AssertionError("login failed");
		}
	}

	/** A request as a screen posts it: its path's runner, with the given keys and values. */
	public static Event post(String path, String... kv) {
		AndroidEventManager.getInstance().registerEventRunner(path, new com.garbenor.core.http.impl.SimpleRunner(path));
		java.util.HashMap<String, String> values = new java.util.HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			values.put(kv[i], kv[i + 1]);
		}
		return AndroidEventManager.getInstance().runEvent(path, values);
	}

	/**
	 * An event of an earlier test whose end was posted to the main looper when that test ended is
	 * never taken off the running list (the looper is reset between tests); an equal push of this
	 * test would wait on it for ever. So with a level slide of an earlier test's screen: its next frame was on that
	 * looper, and while it stays listed the slides of this test get no frames (they never end).
	 */
	private static void forgetEarlierEvents() {
		AndroidEventManager manager = AndroidEventManager.getInstance();
		synchronized (manager) {
			((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(manager, "mRunningEvents")).clear();
		}
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
	}
}
