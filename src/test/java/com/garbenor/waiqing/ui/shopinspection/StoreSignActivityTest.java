package com.garbenor.waiqing.ui.shopinspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing.ui.common_module.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * Signing in at a planned store and out when leaving: the inspection's sign row opens
 * the sign screen (StoreSignActivity) where the user is, which signs at once (/Patrol/Sign) and
 * hands the sign back to the row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class StoreSignActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() throws Exception {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	/** The sign screen the row opened signs by itself; its result goes back to the row. */
	private void sign(ShopInspectionFillActivity fill, JsonObject plan, String signTime) throws Exception {
		Intent intent = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(intent, StoreSignActivity.class));
		assertTrue("the row's check keeps no sign", !plan.has(signTime));
		final StoreSignActivity s = StartTestSupport.open(Robolectric.buildActivity(StoreSignActivity.class, intent));
		StartTestSupport.waitFor(() -> s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		shadowOf(fill).receiveResult(intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
	}

	@Test
	public void signsInAtThePlannedStoreAndOutWhenLeaving() throws Exception {
		Intent intent = storeForm("701", "501");
		final ShopInspectionFillActivity fill = plannedForm(intent);
		StartTestSupport.waitFor(() -> atTheStore(fill));

		tapSign(fill);
		JsonObject plan = StubServer.get().store().collection("patrol_plans").get(0);
		assertEquals("701", plan.get("id").getAsString());
		sign(fill, plan, "arrive_shop_time");
		assertTrue(plan.get("arrive_shop_time").getAsLong() > 0);
		assertTrue(fill.getDataContext("sign").getItem(SignFieldsItem.SignInfo.class).arrive_shop_time > 0);

		Thread.sleep(1000);
		StartTestSupport.waitFor(() -> fill.findViewById(R.id.viewLeave) != null);
		fill.findViewById(R.id.viewLeave).performClick();
		sign(fill, plan, "leave_shop_time");
		assertEquals("2", plan.get("status").getAsString());
		assertTrue(plan.get("leave_shop_loc").getAsString(), plan.get("leave_shop_loc").getAsString().contains("北京市朝阳区建国路88号"));
		assertTrue(fill.getDataContext("sign").getItem(SignFieldsItem.SignInfo.class).leave_shop_time > 0);
	}

	// out of plan, the sign row asks for the store first, and its button opens the store row's chooser
	@Test
	public void anOutOfPlanInspectionChoosesItsStoreFirst() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), ShopInspectionFillActivity.class).putExtra("fun_id", "25")
				.putExtras(ShopInspectionUtils.buildFillPlanOutBundle(null));
		final ShopInspectionFillActivity fill = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionFillActivity.class, intent));
		fill.requestLaunchInfoItem("sign", null);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(fill.getString(R.string.store_dialog_msg_choose_client), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), CompanyActivity.class));
	}

	/** Still in another store (the server's 11100): the row offers to sign out there first. */
	@Test
	public void signingInWhileInAnotherStoreOffersToSignOutThere() throws Exception {
		JsonObject other = StubServer.get().store().collection("patrol_plans").get(0);
		assertEquals("701", other.get("id").getAsString());
		other.addProperty("arrive_shop_time", System.currentTimeMillis() / 1000);
		Intent intent = storeForm("702", "502");
		final ShopInspectionFillActivity fill = plannedForm(intent);

		tapSign(fill);
		StartTestSupport.waitFor(() -> fill.getShowingDialog() != null);
		assertTrue(shadowOf((AlertDialog) fill.getShowingDialog()).getMessage().toString().contains("华联超市（朝阳店）"));
		((AlertDialog) fill.getShowingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent signOut = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(signOut, ShopInspectionFillActivity.class));
		assertEquals("701", signOut.getStringExtra("id"));
		assertEquals("2", signOut.getStringExtra("sign_type"));
		assertEquals("sign", signOut.getStringExtra("fill_launch_fields_id"));
	}

	/** A sign screen the row opened, its company fields filled on it, signed with its button; its result goes back to the row. */
	private void signWith(ShopInspectionFillActivity fill, String... idShow) throws Exception {
		Intent intent = StartTestSupport.nextStarted();
		final StoreSignActivity s = StartTestSupport.open(Robolectric.buildActivity(StoreSignActivity.class, intent));
		StartTestSupport.waitFor(() -> s.findInfoItem(idShow[0]) != null && atTheStore(s));
		for (int i = 0; i < idShow.length; i += 3) {
			s.setDataContextUpdateUI(idShow[i], new DataContext(idShow[i + 1], idShow[i + 2]));
		}
		assertTrue(s.requestSubmit());
		StartTestSupport.waitFor(() -> s.isFinishing());
		shadowOf(fill).receiveResult(intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
	}

	/** The store form (fun 25) of plan row planId for client, today, in flow 1. */
	static Intent storeForm(String planId, String client) {
		return new Intent(WQApplication.getApplication(), ShopInspectionFillActivity.class).putExtra("fun_id", "25")
				.putExtras(ShopInspectionUtils.buildPatrolSettingId(ShopInspectionUtils.buildFillBundle(planId, System.currentTimeMillis() / 1000, client, "10001"), "1"));
	}

	/** The planned store's form, once its rows are built. */
	private static ShopInspectionFillActivity plannedForm(Intent intent) throws Exception {
		final ShopInspectionFillActivity fill = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionFillActivity.class, intent));
		StartTestSupport.waitFor(() -> fill.findInfoItem("12") != null);
		return fill;
	}

	/** The form's sign row tapped, and its dialog answered with its sign button (the negative one). */
	private static void tapSign(ShopInspectionFillActivity fill) {
		fill.requestLaunchInfoItem("sign", null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/** The screen is located at the store (client 501, GCJ-02 39.9087, 116.4605). */
	private static boolean atTheStore(com.garbenor.waiqing.activity.fun.FillActivity a) {
		return locatedAt(a, 39.9073);
	}

	/** The screen is located north or south of the store (39.9103: about 330 m north of it). */
	private static boolean locatedAt(com.garbenor.waiqing.activity.fun.FillActivity a, double latitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(116.4543);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		return a.getCurrentLocation() != null;
	}

	/** The row's sign detail (its 到店 or 离店 info tapped), once it shows the company's field. */
	private static StoreSignDetailActivity detail(ShopInspectionFillActivity fill, int infoId, String field) throws Exception {
		StartTestSupport.waitFor(() -> fill.findViewById(infoId) != null && fill.findViewById(infoId).isShown());
		fill.findViewById(infoId).performClick();
		Intent intent = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(intent, StoreSignDetailActivity.class));
		final StoreSignDetailActivity d = StartTestSupport.open(Robolectric.buildActivity(StoreSignDetailActivity.class, intent));
		StartTestSupport.waitFor(() -> d.findInfoItem(field) != null);
		return d;
	}

	// the sign's place and the company's fields of the sign (到店 25, 离店 53) show on its detail, also when the form is opened again
	@Test
	public void aSignsDetailShowsItsPlaceAndItsCompanyValues() throws Exception {
		JsonObject fields = ((JsonObject) ReflectionHelpers.getField(StubServer.get().store(), "seed")).getAsJsonObject("fields");
		fields.add("25", JsonParser.parseString("{\"servertime\": 1766000000, \"list\": [{\"name\": \"ext_1\", \"alias\": \"门店备注\", "
				+ "\"type\": \"input\", \"is_must\": false, \"is_use\": true, \"is_system\": false}]}"));
		fields.add("53", JsonParser.parseString("{\"servertime\": 1766000000, \"list\": [{\"name\": \"ext_1\", \"alias\": \"冷柜检查\", "
				+ "\"type\": \"input\", \"is_must\": true, \"is_use\": true, \"is_system\": false}, {\"name\": \"ext_2\", \"alias\": \"陈列评分\", "
				+ "\"type\": \"select\", \"content\": \"[{\\\"id\\\": \\\"1\\\", \\\"name\\\": \\\"好\\\"}, {\\\"id\\\": \\\"2\\\", \\\"name\\\": \\\"一般\\\"}]\", "
				+ "\"is_must\": false, \"is_use\": true, \"is_system\": false}]}"));
		Intent intent = storeForm("701", "501");
		final ShopInspectionFillActivity fill = plannedForm(intent);
		StartTestSupport.waitFor(() -> atTheStore(fill));
		tapSign(fill);
		signWith(fill, "ext_1", "门头已清洁", "门头已清洁");
		Thread.sleep(1000);
		StartTestSupport.waitFor(() -> fill.findViewById(R.id.viewLeave) != null && fill.findViewById(R.id.viewLeave).isShown());
		fill.findViewById(R.id.viewLeave).performClick();
		signWith(fill, "ext_1", "冷柜正常", "冷柜正常", "ext_2", "2", "一般");

		StoreSignDetailActivity d = detail(fill, R.id.viewLeaveInfo, "ext_2");
		assertTrue(String.valueOf(d.findInfoItem("leave_shop_loc").mInfo), String.valueOf(d.findInfoItem("leave_shop_loc").mInfo).contains("北京市朝阳区建国路88号"));
		assertEquals("冷柜正常", d.findInfoItem("ext_1").mInfo);
		assertEquals("一般", d.findInfoItem("ext_2").mInfo);
		// the store's form opened again
		final ShopInspectionFillActivity again = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionFillActivity.class, intent));
		d = detail(again, R.id.viewArrivalInfo, "ext_1");
		assertTrue(String.valueOf(d.findInfoItem("arrive_shop_loc").mInfo), String.valueOf(d.findInfoItem("arrive_shop_loc").mInfo).contains("北京市朝阳区建国路88号"));
		assertEquals("门头已清洁", d.findInfoItem("ext_1").mInfo);
		assertEquals("一般", detail(again, R.id.viewLeaveInfo, "ext_2").findInfoItem("ext_2").mInfo);
	}

	// out of the store's sign range (the flow's 100 m, the phone about 330 m away) the sign screen's 到店偏差 shows the distance, and the range hint apart from it
	@Test
	public void aSignOutOfTheStoresRangeShowsItsDistanceAndTheRangeHintApart() throws Exception {
		JsonObject set = StubServer.get().store().collection("patrol_sets").get(0);
		assertEquals("1", set.get("id").getAsString());
		set.addProperty("is_sign_in_range", true);
		set.addProperty("sign_in_range", 100);
		Intent intent = storeForm("701", "501");
		final ShopInspectionFillActivity fill = plannedForm(intent);
		StartTestSupport.waitFor(() -> locatedAt(fill, 39.9103));
		tapSign(fill);
		final StoreSignActivity s = StartTestSupport.open(Robolectric.buildActivity(StoreSignActivity.class, StartTestSupport.nextStarted()));
		final String hint = String.format(s.getString(R.string.shop_sign_in_rang_tip), 100.0);
		final ArrayList<View> shown = new ArrayList<View>();
		StartTestSupport.waitFor(() -> {
			shown.clear();
			s.getWindow().getDecorView().findViewsWithText(shown, hint, View.FIND_VIEWS_WITH_TEXT);
			return locatedAt(s, 39.9103) && !shown.isEmpty();
		});
		assertEquals(s.getString(R.string.store_force) + s.getString(R.string.store_sign), ((TextView) s.findViewById(R.id.btnOK)).getText().toString());
		String row = ((TextView) shown.get(0)).getText().toString();
		assertTrue(row, row.matches("3[0-9]{2}" + s.getString(R.string.mi) + "\\n" + Pattern.quote(hint)));
	}

	// a sign's picture, its distance from the store and, forced out of the store's range, its force and explanation
	// show on the sign row and its detail, also when the form is opened again
	@Test
	public void aForcedSignsDetailShowsItsPictureDistanceAndExplanation() throws Exception {
		// the flow's sign range on: 5 m, in and out
		JsonObject set = StubServer.get().store().collection("patrol_sets").get(0);
		for (String side : new String[] {"in", "out"}) {
			set.addProperty("is_sign_" + side + "_range", true);
			set.addProperty("sign_" + side + "_range", 5);
		}
		String pic = StubServer.get().baseUrl() + "/files/1/door.jpg";
		Intent intent = storeForm("701", "501");
		final ShopInspectionFillActivity fill = plannedForm(intent);
		StartTestSupport.waitFor(() -> atTheStore(fill));
		tapSign(fill);
		signWith(fill, "arrive_shop_explain", "门店装修，从后门进", "门店装修，从后门进", "pic", pic, pic);
		String mi = fill.getString(R.string.mi);
		StoreSignDetailActivity d = detail(fill, R.id.viewArrivalInfo, "pic");
		assertEquals("7" + mi, d.findInfoItem("arrive_shop_offset").mInfo);
		Thread.sleep(1000);
		fill.findViewById(R.id.viewLeave).performClick();
		signWith(fill, "leave_shop_explain", "门口修路绕行", "门口修路绕行");

		// the store's form opened again
		final ShopInspectionFillActivity again = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionFillActivity.class, intent));
		d = detail(again, R.id.viewArrivalInfo, "pic");
		assertEquals(Arrays.asList(pic), PhotoFieldsItem.getPhotos(d.findInfoItem("pic").mDataContext));
		assertEquals("7" + mi, d.findInfoItem("arrive_shop_offset").mInfo);
		assertEquals(fill.getString(R.string.yes), d.findInfoItem("is_force_arrive").mInfo);
		assertEquals("门店装修，从后门进", d.findInfoItem("arrive_shop_explain").mInfo);
		d = detail(again, R.id.viewLeaveInfo, "leave_shop_explain");
		assertEquals("7" + mi, d.findInfoItem("leave_shop_offset").mInfo);
		assertEquals(fill.getString(R.string.yes), d.findInfoItem("is_force_leave").mInfo);
		assertEquals("门口修路绕行", d.findInfoItem("leave_shop_explain").mInfo);
		assertEquals(fill.getString(R.string.clientvisit_dis) + "7" + mi, ((TextView) again.findViewById(R.id.tvArrivalOffset)).getText().toString());
	}

	// the sign screen's 到店时间 shows the time as soon as its rows show (they wait for the company's fields)
	@Test
	@Config(qualifiers = "zh-rCN")
	public void theSignScreensTimeRowShowsTheTimeWithItsRows() throws Exception {
		final ShopInspectionFillActivity fill = plannedForm(storeForm("701", "501"));
		StartTestSupport.waitFor(() -> atTheStore(fill));
		tapSign(fill);
		final StoreSignActivity s = StartTestSupport.open(Robolectric.buildActivity(StoreSignActivity.class, StartTestSupport.nextStarted()));
		StartTestSupport.waitFor(() -> s.findInfoItem("arrive_shop_time") != null);
		String time = String.valueOf(s.findInfoItem("arrive_shop_time").mInfo);
		assertTrue(time, time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
	}

	// a sign screen opened without an inspection's values, at the store, sends its sign
	@Test
	public void aSignScreenWithoutInspectionValuesSendsItsSign() throws Exception {
		HashMap<String, String> here = new HashMap<String, String>();
		here.put("lat", "39.9087");
		here.put("lng", "116.4605");
		Intent intent = new Intent(WQApplication.getApplication(), StoreSignActivity.class).putExtra("location_values", here)
				.putExtras(StoreSignActivity.buildLaunchBudle("1", new SerializableLatLng(39.9087, 116.4605, ""), null));
		final StoreSignActivity s = StartTestSupport.open(Robolectric.buildActivity(StoreSignActivity.class, intent));
		StartTestSupport.waitFor(() -> s.findInfoItem("arrive_shop_explain") != null && s.getCurrentLocation() != null);
		s.setDataContextUpdateUI("arrive_shop_explain", new DataContext("门店装修", "门店装修"));
		assertTrue(s.requestSubmit());
		StartTestSupport.waitFor(() -> s.isFinishing());
	}

	// a sign check without the server's answer (the server gone) leaves the form as it was
	@Test
	public void aSignCheckWithoutAnswerLeavesTheForm() throws Exception {
		final ShopInspectionFillActivity fill = plannedForm(storeForm("701", "501"));
		StartTestSupport.waitFor(() -> atTheStore(fill));
		final boolean[] ended = new boolean[1];
		AndroidEventManager.getInstance().addEventListenerOnce("event_check_can_sign", e -> ended[0] = true);
		StubServer.stop();
		tapSign(fill);
		StartTestSupport.waitFor(() -> ended[0]);
		assertTrue(!fill.isFinishing() && fill.getShowingDialog() == null);
	}
}
