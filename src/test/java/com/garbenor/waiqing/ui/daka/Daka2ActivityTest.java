package com.garbenor.waiqing.ui.daka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.approval.abnormal.AbnormalFillActivity;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.core.BaseActivity;
import com.garbenor.daka.DakaClassPunch;
import com.garbenor.daka.DakaInfo;
import com.garbenor.daka.http.AutoDakaSummaryRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * Punch in on the punch screen: the class summary shows the day's groups, the
 * device's fix (the location stand-in) is the place, the punch dialog sends it with its photo and
 * the screen shows the punch done; a fix from a mock location is named so; an abnormal punch offers its request; the floating button's abnormal
 * request opens the month's first abnormal day; switching the shift; the home
 * card's go-on-work button opens the punch dialog by itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class Daka2ActivityTest {

	private ActivityController<Daka2Activity> mController;

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	/** A GPS fix (WGS-84) of the device. */
	public static void deviceFix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
	}

	/** Opens the punch screen and punches in where the device is, with the photo given (or none). */
	private Daka2Activity punchIn(double lat, double lng, String photo) throws Exception {
		mController = Robolectric.buildActivity(Daka2Activity.class).setup();
		final Daka2Activity a = mController.get();
		final View work = a.findViewById(R.id.btnWork);
		StartTestSupport.waitFor(() -> a.findViewById(R.id.llBtns).getVisibility() == View.VISIBLE);
		assertTrue(work.isEnabled());
		assertEquals("0/2", ((TextView) a.findViewById(R.id.tvSummaryTotal)).getText().toString().replaceAll("[^0-9/]", ""));

		StartTestSupport.waitFor(() -> {
			deviceFix(lat, lng);
			return a.getCurrentLocation() != null;
		});
		work.performClick();
		Dialog dialog = a.getShowingDialog();
		assertNotNull(dialog);
		if (photo != null) {
			a.setDataContextUpdateUI(Daka2Activity.PIC_ITEM_ID, PhotoFieldsItem.buildFindResult(Arrays.asList(photo)));
		}
		dialog.findViewById(R.id.btnOK).performClick();
		StartTestSupport.waitFor(() -> !work.isEnabled());
		return a;
	}

	@Test
	public void punchInAtThePlace() throws Exception {
		// near the seeded punch place (GCJ-02 39.9087, 116.4605)
		String photo = StubServer.get().baseUrl() + "/files/1/door.jpg";
		punchIn(39.9073, 116.4543, photo);

		// the server's day: the on-duty punch made at the device's place (inside the seeded place)
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner("summary", new AutoDakaSummaryRunner());
		DakaClassPunch punched = em.runEvent("summary").findReturnParam(DakaInfo.class)
				.getPunchGroupList().get(0).getOnDutyPunch();
		assertTrue(punched.hasPunched());
		assertEquals(0, punched.getLocationError());
		// the day's record carries the punch's photo
		em.registerEventRunner("day", new SimpleGetListRunner("/attendance/daydet", CheckInRecord.class));
		List<?> day = em.runEvent("day", new HashMap<String, String>()).findReturnParam(List.class);
		assertEquals(Arrays.asList(photo), ((CheckInRecord) day.get(0)).pics);
	}

	@Test
	public void aFixFromAMockLocationIsNamedSo() throws Exception {
		// the login asks for the check (is_check_mock); the device allows mock locations
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
		mController = Robolectric.buildActivity(Daka2Activity.class).setup();
		TextView address = (TextView) mController.get().findViewById(R.id.tvAddress);
		StartTestSupport.waitFor(() -> {
			deviceFix(39.9088, 116.4606);
			return address.getText().toString().startsWith("(模拟定位)");
		});
	}

	@Test
	public void aPunchAwayFromThePlaceOffersTheAbnormalRequest() throws Exception {
		StubServer.get().store().bought.add("108");
		try {
			assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
			// in Shanghai
			Daka2Activity a = punchIn(31.2304, 121.4737, null);
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(a.getString(R.string.daka_dialog_range_error_msg), shadowOf(ask).getMessage().toString());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent fill = shadowOf(a).getNextStartedActivity();
			assertEquals(AbnormalFillActivity.class.getName(), fill.getComponent().getClassName());
			assertEquals("108", fill.getStringExtra("fun_id"));
			assertNotNull(fill.getStringExtra("presence_id"));
		} finally {
			StubServer.get().store().bought.clear();
		}
	}

	@Test
	public void theFloatingButtonOpensTheFirstAbnormalDayOfTheMonth() throws Exception {
		StubServer.get().store().bought.add("108");
		try {
			assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
			mController = Robolectric.buildActivity(Daka2Activity.class).setup();
			Daka2Activity a = mController.get();
			Button apply = (Button) a.findViewById(R.id.daka_activity_bt_spec);
			StartTestSupport.waitFor(() -> apply.getVisibility() == View.VISIBLE);
			assertEquals("异常申报", apply.getText().toString());
			apply.performClick();
			// nothing punched today: today is the month's first abnormal day
			Intent day = StartTestSupport.nextStarted();
			assertEquals(CheckInRecordDetailActivity.class.getName(), day.getComponent().getClassName());
		} finally {
			StubServer.get().store().bought.clear();
		}
	}

	@Test
	public void switchingTheShiftShowsItsPunches() throws Exception {
		mController = Robolectric.buildActivity(Daka2Activity.class).setup();
		Daka2Activity a = mController.get();
		TextView total = (TextView) a.findViewById(R.id.tvSummaryTotal);
		StartTestSupport.waitFor(() -> a.findViewById(R.id.llBtns).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.tvClassSwitch).performClick();
		StartTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DakaClassChooseDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog choose = ShadowDialog.getLatestDialog();
		ListView classes = (ListView) choose.findViewById(R.id.lv);
		// the two-part shift
		classes.performItemClick(null, 1, 0);
		choose.findViewById(R.id.tvOK).performClick();
		StartTestSupport.waitFor(() -> total.getText().toString().replaceAll("[^0-9/]", "").equals("0/4"));
	}

	@Test
	public void theRecordOpensMyMonthUnderMyName() throws Exception {
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		mController = Robolectric.buildActivity(Daka2Activity.class).setup();
		Daka2Activity a = mController.get();
		View record = a.findViewById(R.id.tvRecord);
		StartTestSupport.waitFor(() -> record.getVisibility() == View.VISIBLE);
		record.performClick();
		Intent month = StartTestSupport.nextStarted();
		CheckInRecordUserMonthRecordActivity m = StartTestSupport.open(Robolectric.buildActivity(CheckInRecordUserMonthRecordActivity.class, month));
		String ym = new java.text.SimpleDateFormat("yyyy年MM月").format(new java.util.Date());
		assertEquals("张经理 " + ym + "考勤", m.getTextViewTitle().getText().toString());
	}

	@Test
	public void theHomeCardsGoOnWorkButtonOpensThePunchDialog() throws Exception {
		List<FunctionCardButtonInfo> buttons = new ArrayList<FunctionCardButtonInfo>();
		BaseActivity home = Robolectric.buildActivity(BaseActivity.class).setup().get();
		((DakaFunctionConfiguration) FunctionManager.getFunctionConfiguration("1")).onCreateFunctionCardButtonInfo("1", home, buttons);
		buttons.get(0).mOnClickListener.onClick(null);
		Intent punch = shadowOf(home).getNextStartedActivity();
		mController = Robolectric.buildActivity(Daka2Activity.class, punch).setup();
		Daka2Activity a = mController.get();
		StartTestSupport.waitFor(() -> a.getShowingDialog() != null);
		assertTrue(((DakaDialog) a.getShowingDialog()).getPunch().isOnDuty());
	}
}
