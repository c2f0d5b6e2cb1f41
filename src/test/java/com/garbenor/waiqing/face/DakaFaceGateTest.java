package com.garbenor.waiqing.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.daka.Daka2Activity;
import com.garbenor.waiqing.ui.daka.DakaDialog;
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
import stubs.server.StubServer;

/**
 * Punches behind the face check (the face function 111 bought, its attendance check on):
 * the punch screen asks a user without a face to enter one; a punch waits for the face check and
 * its dialog opens once the check passes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class DakaFaceGateTest {

	@After
	public void tearDown() {
		FaceApi.setting("attendance_is_use", 0, 0);
		StubServer.get().store().bought.remove("111");
		// other tests take wangwu as a user without a face
		StubServer.get().store().collection("faces").removeIf(f -> "10003".equals(f.get("uid").getAsString()));
		StartTestSupport.tearDown();
	}

	// pictures carry their content in native graphics
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void thePunchWaitsForTheFaceCheck() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		StubServer.get().store().bought.add("111");
		FaceApi.setting("attendance_is_use", 1, System.currentTimeMillis() / 1000);
		assertTrue(StartTestSupport.login("wangwu", "wangwu888").isSuccess());
		Context app = WQApplication.getApplication();
		shadowOf(WQApplication.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		ActivityController<Daka2Activity> c = Robolectric.buildActivity(Daka2Activity.class).setup();
		final Daka2Activity a = c.get();
		StartTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FaceXDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog enrol = ShadowDialog.getLatestDialog();
		assertEquals("管理员已开启人脸识别打卡，请先录入人脸再打卡", ((TextView) enrol.findViewById(R.id.tvMessage)).getText().toString());
		enrol.dismiss();
		// he enrols his face (picture A) with the camera
		String mine = FaceCheckTest.image("mine", "png", false), other = FaceCheckTest.image("other", "png", true);
		FaceCheckTest.enrolWithCamera(mine, 10003);

		StartTestSupport.waitFor(() -> a.findViewById(R.id.llBtns).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.btnWork).performClick();
		Intent verify = shadowOf(a).getNextStartedActivityForResult().intent;
		assertTrue(StartTestSupport.isOf(verify, FaceCameraActivity.class));
		assertTrue(a.getShowingDialog() == null);
		// another face (B) is refused and no punch follows; his own opens the punch
		shadowOf(a).receiveResult(verify, Activity.RESULT_OK, FaceCheckTest.checkWithCamera(verify, other));
		assertTrue(a.getShowingDialog() == null);
		a.findViewById(R.id.btnWork).performClick();
		verify = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(verify, Activity.RESULT_OK, FaceCheckTest.checkWithCamera(verify, mine));
		assertTrue(a.getShowingDialog() instanceof DakaDialog);
		c.pause().stop().destroy();
	}
}
