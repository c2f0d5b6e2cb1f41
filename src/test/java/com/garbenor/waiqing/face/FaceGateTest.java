package com.garbenor.waiqing.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing_core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.FaceApi;
import stubs.server.ImApi;

/**
 * The admin's face settings and the face-gated login: the admin switches face
 * login on; a user without a face then logs in during the week's grace, and is stopped after it; with his face
 * enrolled by the camera, the login's check refuses another face and lets his own in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class FaceGateTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	@After
	public void tearDown() {
		FaceApi.setting("login_is_use", 0, 0);
		// other tests take wangwu as a user without a face
		stubs.server.StubServer.get().store().collection("faces").removeIf(f -> "10003".equals(f.get("uid").getAsString()));
		StartTestSupport.tearDown();
	}

	private static LoginActivity login(String user, String pwd) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.etCompany)).setText(StartTestSupport.Company);
		((EditText) a.findViewById(R.id.etUser)).setText(user);
		((EditText) a.findViewById(R.id.etPwd)).setText(pwd);
		a.findViewById(R.id.img_agree).performClick();
		a.findViewById(R.id.btnOK).performClick();
		return a;
	}

	// pictures carry their content in native graphics
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void theAdminSwitchesFaceLoginOnAndTheWeeksGraceLetsAUserWithoutAFaceIn() throws Exception {
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		ActivityController<FaceGlobalSetActivity> c = Robolectric.buildActivity(FaceGlobalSetActivity.class).setup();
		final FaceGlobalSetActivity set = c.get();
		final TextView unluru = (TextView) set.findViewById(R.id.unluru_count);
		StartTestSupport.waitFor(() -> unluru.getVisibility() == View.VISIBLE);
		// the three active users less those with a face
		assertEquals(set.getString(R.string.face_global_set_unluru, 3 - ImApi.records("faces").size()), unluru.getText().toString());
		final View loginSwitch = set.findViewById(R.id.switch_btn_login);
		assertFalse(loginSwitch.isSelected());
		final boolean[] saved = new boolean[1];
		AndroidEventManager.getInstance().addEventListenerOnce("/facerecognition/setting/index", e -> saved[0] = e.isSuccess());
		loginSwitch.performClick();
		StartTestSupport.waitFor(() -> saved[0]);
		// the server's answer keeps it on, attendance still off
		assertTrue(loginSwitch.isSelected());
		assertFalse(set.findViewById(R.id.switch_btn_daka).isSelected());
		c.pause().stop().destroy();
		StartTestSupport.tearDown();

		// wangwu has no face: let in during the first week
		login("wangwu", "wangwu888");
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), MainActivity.class));
		StartTestSupport.tearDown();

		// eight days after face login was switched on: asked to enter the face instead
		FaceApi.setting("login_is_use", 1, System.currentTimeMillis() / 1000 - 8 * 24 * 3600);
		LoginActivity a = login("wangwu", "wangwu888");
		StartTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FaceXDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("管理员已开启人脸识别登录，请先录入人脸再登录", ((TextView) d.findViewById(R.id.tvMessage)).getText().toString());
		assertFalse(a.isFinishing());
		d.dismiss();
		StartTestSupport.tearDown();

		// wangwu enrols his face (picture A) with the camera and it is approved: the login opens the face check,
		// which refuses another face (B) and lets his own in (event 7007)
		String mine = FaceCheckTest.image("mine", "png", false), other = FaceCheckTest.image("other", "png", true);
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		assertTrue(StartTestSupport.login("wangwu", "wangwu888").isSuccess());
		FaceCheckTest.enrolWithCamera(mine, 10003);
		StartTestSupport.tearDown();
		stubs.server.StubServer.get().store().collection("faces").stream().filter(f -> "10003".equals(f.get("uid").getAsString()))
				.forEach(f -> f.addProperty("status", 1));
		login("wangwu", "wangwu888");
		android.content.Intent check = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(check, FaceCameraActivity.class));
		assertEquals(7007, check.getIntExtra("eventCode", 0));
		assertFalse(FaceCheckTest.checkWithCamera(check, other).getBooleanExtra("is_pass", true));
		assertTrue(FaceCheckTest.checkWithCamera(check, mine).getBooleanExtra("is_pass", false));
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), MainActivity.class));
	}
}
