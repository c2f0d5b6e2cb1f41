package com.garbenor.waiqing.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.activity.LoginFinishPlugin;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.template.TempletListActivity;
import com.garbenor.waiqing_core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.FaceApi;

/**
 * Photos behind the face check: the photo function's (114) template is handed on while
 * the company's photo face check is off; with it on, a user without a face is asked to enter one
 * and gets no template. The same for a trip started from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class PhotoFaceGateTest {

	@After
	public void tearDown() {
		FaceApi.setting("take_pictures_is_use", 0, 0);
		FaceApi.setting("driving_is_use", 0, 0);
		StartTestSupport.tearDown();
	}

	/** The template list of the new photo function (114), whose one template (type 6) is taken at once. */
	private static ActivityController<TempletListActivity> open() {
		Intent intent = new Intent(WQApplication.getApplication(), TempletListActivity.class);
		intent.putExtra("fun_id", "114");
		return Robolectric.buildActivity(TempletListActivity.class, intent).setup();
	}

	@Test
	public void theTemplateWaitsForTheFaceCheck() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("wangwu", "wangwu888").isSuccess());
		final ActivityController<TempletListActivity> off = open();
		StartTestSupport.waitFor(() -> off.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(off.get()).getResultCode());
		off.pause().stop().destroy();

		FaceApi.setting("take_pictures_is_use", 1, System.currentTimeMillis() / 1000);
		final ActivityController<TempletListActivity> on = open();
		StartTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FaceXDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("管理员已启用拍照需人脸识别，请先录入人脸再添加拍照",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
		assertFalse(on.get().isFinishing());
		on.pause().stop().destroy();
	}

	@Test
	public void theTripWaitsForTheFaceCheck() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("wangwu", "wangwu888").isSuccess());
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		final boolean[] pass = new boolean[1];
		AndroidEventManager.getInstance().addEventListenerOnce(LoginFinishPlugin.TRACK_JUDGE_STATUS_PASS, e -> pass[0] = true);
		AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.getTrackFaceConfigEventCode());
		StartTestSupport.waitFor(() -> pass[0]);
		home.pause().stop().destroy();

		FaceApi.setting("driving_is_use", 1, System.currentTimeMillis() / 1000);
		home = Robolectric.buildActivity(MainActivity.class).setup();
		AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.getTrackFaceConfigEventCode());
		StartTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FaceXDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("管理员已启用行程需人脸识别，请先录入人脸再开启行程",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
		home.pause().stop().destroy();
	}
}
