package com.garbenor.waiqing.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.StartActivity;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.locate.LocateInfo;
import com.garbenor.waiqing.locate.LocateService;
import com.garbenor.waiqing_core.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ImApi;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	private MainActivity open() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		StartTestSupport.waitFor(() -> a.findViewById(R.id.tvNoFunction).getVisibility() == View.VISIBLE
				|| ((LinearLayout) a.findViewById(R.id.llFunctions)).getChildCount() > 0);
		return a;
	}

	private static TextView row(MainActivity a, String name) {
		LinearLayout functions = (LinearLayout) a.findViewById(R.id.llFunctions);
		for (int i = 0; i < functions.getChildCount(); i++) {
			TextView tv = (TextView) functions.getChildAt(i);
			if (name.contentEquals(tv.getText())) {
				return tv;
			}
		}
		return null;
	}

	@Test
	public void homeShowsTheLoginsFunctionsAndOnlyBoughtOnesOpen() throws Exception {
		if (WQApplication.getFunctionInfo("1") == null) {
			WQApplication.registerFunctionInfo(R.string.fun_daka, 0, 0, new FunctionConfiguration("1", StartActivity.class));
		}
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		MainActivity a = open();
		TextView daka = row(a, "考勤打卡");
		assertFalse(FunctionManager.getInstance().isBuy("1"));
		daka.performClick();
		assertNull(shadowOf(a).getNextStartedActivity());

		// bought (marked by the test): the same row opens the function
		StubServer.get().store().bought.add("1");
		try {
			assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
			a = open();
			assertTrue(FunctionManager.getInstance().isBuy("1"));
			assertFalse(FunctionManager.getInstance().isBuy("9"));
			row(a, "考勤打卡").performClick();
			assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("fun_id"));
		} finally {
			StubServer.get().store().bought.clear();
		}
	}

	@Test
	public void aBoughtFunctionsCardButtonsOpenItsScreen() throws Exception {
		StubServer.get().store().bought.add("1");
		try {
			assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
			MainActivity a = open();
			row(a, "上班打卡").performClick();
			Intent punch = shadowOf(a).getNextStartedActivity();
			assertEquals(com.garbenor.waiqing.ui.daka.Daka2Activity.class.getName(), punch.getComponent().getClassName());
			assertEquals(1, punch.getIntExtra("auto_punch_type", 0));
		} finally {
			StubServer.get().store().bought.clear();
		}
	}

	// a new login after a logout shows the cards' buttons again
	@Test
	public void theCardsButtonsComeBackAfterALogout() throws Exception {
		StubServer.get().store().bought.addAll(java.util.Arrays.asList("9", "108"));
		try {
			for (int i = 0; i < 2; i++) {
				assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
				MainActivity a = open();
				assertTrue(row(a, "客户填写") != null && row(a, "客户分布") != null && row(a, "查看申请") != null);
				a.findViewById(R.id.btnLogout).performClick();
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			StubServer.get().store().bought.clear();
		}
	}

	// at SDK 31+ the start goes through WorkManager's StartForegroundServiceWorker
	@Test
	public void theHomeScreenStartsTheLocateServiceOfTheLoggedInUser() throws Exception {
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		open();
		StartTestSupport.nextService(LocateService.class);
		StartTestSupport.waitFor(() -> {
			java.util.List<androidx.work.WorkInfo> works = androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication())
					.getWorkInfosByTag(com.garbenor.compat.StartForegroundServiceWorker.class.getName()).get();
			return !works.isEmpty() && works.stream().allMatch(w -> w.getState() == androidx.work.WorkInfo.State.SUCCEEDED);
		});
	}

	private static AlertDialog consentDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && text(R.string.home_common_dialog_agree_title)
					.contentEquals(shadowOf((AlertDialog) d).getTitle())) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	@Test
	public void theHomeScreenAsksConsentToBeTrackedAndAgreeingTellsTheServer() throws Exception {
		assertTrue(StartTestSupport.login("wangwu", "wangwu888").isSuccess());
		// locating is in use and the GPS is off: the GPS tip shows, and its 关闭 hides it
		org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		shadowOf((LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		LocateService.UseLocate = true;
		MainActivity a = c.start().postCreate(null).resume().visible().get();
		LocateService.UseLocate = false;
		assertTrue(a.findViewById(R.id.viewGPS).isShown() && a.findViewById(R.id.btnClose).isShown());
		a.findViewById(R.id.btnClose).performClick();
		assertFalse(a.findViewById(R.id.viewGPS).isShown());
		StartTestSupport.waitFor(() -> consentDialog() != null);
		consentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTestSupport.waitFor(() -> AndroidEventManager.getInstance()
				.runEvent(WQEventCode.HTTP_GetLocateInfo).findReturnParam(LocateInfo.class).islocation == 1);
		assertEquals(View.GONE, a.findViewById(R.id.viewLocus).getVisibility());
	}

	@Test
	public void theWeatherCardShowsTheWeatherWhereTheUserIsAndOpensIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		MainActivity a = open();
		// the device's fix near the seeded client in Beijing
		StartTestSupport.waitFor(() -> {
			// the card asks for a fix a moment after the screen opens
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(39.9073);
			fix.setLongitude(116.4543);
			fix.setAccuracy(20);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
			return ((TextView) a.findViewById(R.id.tvWeather)).length() > 0;
		});
		assertEquals("多云转晴", ((TextView) a.findViewById(R.id.tvWeather)).getText().toString());
		assertTrue(a.findViewById(R.id.tvWeather).isShown());
		a.findViewById(R.id.llWeather).performClick();
		Intent weather = shadowOf(a).getNextStartedActivity();
		assertEquals(WeatherActivity.class.getName(), weather.getComponent().getClassName());
		assertEquals("北京市", weather.getStringExtra("city_name"));
	}

	@Test
	public void logoutEndsTheSessionAndOpensTheLogin() throws Exception {
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		assertTrue(IMKernel.canLogin());
		MainActivity a = open();
		a.findViewById(R.id.btnLogout).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), LoginActivity.class));
		assertFalse(IMKernel.canLogin());
		assertFalse(IMKernel.getInstance().isUserInitial());
		assertTrue(a.isFinishing());
	}

	// a function's news notification goes with the logout as the chats' do
	@Test
	public void logoutTakesAFunctionsNewsNotificationAway() throws Exception {
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		StartTestSupport.waitFor(() -> ImApi.isOnline("10002"));
		MainActivity a = open();
		ImApi.notice("10002", "visit_add", "", "{}");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		StartTestSupport.waitFor(() -> shadowOf(nm).size() > 0);
		assertEquals("客户拜访有1条新记录", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
		a.findViewById(R.id.btnLogout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void declaringTheBatteryStepOfTheStartChecksLogsOut() throws Exception {
		// the start-up checks are the platform's (BuildConfig.APP_PLATFORM) that needs them: a build for it
		String platform = com.garbenor.waiqing.BuildConfig.APP_PLATFORM;
		com.garbenor.waiqing.BuildConfig.APP_PLATFORM = "阳光守护";
		try {
			assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
			MainActivity a = open();
			String ask = a.getString(R.string.config_check_ignore_battery, a.getString(R.string.app_name));
			AlertDialog battery = null;
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && ask.contentEquals(shadowOf((AlertDialog) d).getMessage())) {
					battery = (AlertDialog) d;
				}
			}
			battery.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), LoginActivity.class));
			assertFalse(IMKernel.canLogin());
		} finally {
			com.garbenor.waiqing.BuildConfig.APP_PLATFORM = platform;
		}
	}

	@Test
	public void theCheatCentreOpensTheAntiCheatingPage() throws Exception {
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		// the login's is_show_prevention_cheat_center as LocateMockManager keeps it
		com.garbenor.waiqing.WQSharedPreferenceDefine.setBooleanValue("showpreventioncheatcenter", true);
		// created only: its rings turn for ever, the looper is not run
		org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		try {
			assertEquals(View.VISIBLE, c.get().findViewById(R.id.cheatCenter).getVisibility());
			c.get().findViewById(R.id.cheatCenter).performClick();
			Intent web = shadowOf(c.get()).getNextStartedActivity();
			assertEquals(com.garbenor.web.XWebViewActivity.class.getName(), web.getComponent().getClassName());
			assertEquals("/antiCheating", web.getStringExtra("url"));
			// the page opens under its title
			com.garbenor.web.XWebViewActivity page = StartTestSupport.open(Robolectric.buildActivity(com.garbenor.web.XWebViewActivity.class, web));
			assertEquals(View.VISIBLE, page.getViewTitle().getVisibility());
		} finally {
			c.destroy();
		}
	}
}
