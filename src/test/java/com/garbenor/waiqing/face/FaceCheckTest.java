package com.garbenor.waiqing.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing_core.R;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.face.http.CompareFaceAdvanceRunner;
import com.garbenor.waiqing.face.http.FaceEnterRunner;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.ImApi;
import stubs.server.StubServer;

/**
 * Face enrolment and verification with the runners the camera screen registers:
 * the enrolled picture awaits approval; the same picture then passes the check, another fails. The
 * admin's library counts who has none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class FaceCheckTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		AndroidEventManager.getInstance().registerEventRunner("/facerecognition/face/enter", new FaceEnterRunner());
		AndroidEventManager.getInstance().registerEventRunner("/facerecognition/face/CompareFaceAdvance", new CompareFaceAdvanceRunner());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	private static String picture(String name, String content) throws Exception {
		File f = File.createTempFile(name, ".jpg");
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f.getPath();
	}

	/** Runs the event on a worker thread (as the app's pushes do), the main looper going on meanwhile. */
	private static Event run(final String code, final Object... params) throws Exception {
		final Event[] done = new Event[1];
		new Thread(() -> done[0] = AndroidEventManager.getInstance().runEvent(code, params)).start();
		StartTestSupport.waitFor(() -> done[0] != null);
		return done[0];
	}

	@Test
	public void theEnrolledFacePassesAndAnotherFails() throws Exception {
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		String mine = picture("mine", "face of lisi");
		Event enter = run("/facerecognition/face/enter", mine, 10002, false);
		assertTrue(enter.isSuccess());
		// judged after the enrolment: awaiting approval (0) while face login is off (4)
		int status = enter.findReturnParam(JSONObject.class).getJSONObject("data").getInt("judge_status");
		assertTrue(String.valueOf(status), status == 0 || status == 4);
		assertTrue(ImApi.records("faces").toString().contains("\"uid\":\"10002\""));

		Event same = run("/facerecognition/face/CompareFaceAdvance", mine, "login");
		assertTrue(same.isSuccess());
		assertEquals(1, ((Integer) same.getReturnParamAtIndex(0)).intValue());

		Event other = run("/facerecognition/face/CompareFaceAdvance",
				picture("other", "face of someone else"), "login");
		assertEquals(0, ((Integer) other.getReturnParamAtIndex(0)).intValue());
		assertFalse(ImApi.records("face_ops").size() == 0);

		// the camera's enrolment photo and a check frame are encoded differently: the same face passes, another fails
		assertTrue(run("/facerecognition/face/enter", image("shot", "png", false), 10002, true).isSuccess());
		assertEquals(1, ((Integer) run("/facerecognition/face/CompareFaceAdvance", image("again", "jpg", false), "login")
				.getReturnParamAtIndex(0)).intValue());
		assertEquals(0, ((Integer) run("/facerecognition/face/CompareFaceAdvance", image("other", "jpg", true), "login")
				.getReturnParamAtIndex(0)).intValue());
	}

	/** A face-like picture, 480x640 (a dark oval on light ground; another's: a light oval on dark ground, set aside). */
	static String image(String name, String format, boolean other) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(480, 640, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.scale(4, 4);
		g.setColor(other ? java.awt.Color.DARK_GRAY : java.awt.Color.LIGHT_GRAY);
		g.fillRect(0, 0, 120, 160);
		g.setColor(other ? java.awt.Color.WHITE : new java.awt.Color(90, 60, 40));
		g.fillOval(other ? 0 : 25, 30, 70, 100);
		g.dispose();
		File f = File.createTempFile(name, "." + format);
		javax.imageio.ImageIO.write(img, format, f);
		return f.getPath();
	}

	/** The user (logged in) enrols the camera's picture on the camera screen: photograph, then upload. */
	static void enrolWithCamera(String picture, int uid) throws Exception {
		System.setProperty(io.fotoapparat.Fotoapparat.PICTURE_PROPERTY, picture);
		ActivityController<FaceCameraActivity> c = Robolectric.buildActivity(FaceCameraActivity.class,
				new Intent().putExtra("name", "").putExtra("id", uid).putExtra("is_edit", false)).setup();
		final FaceCameraActivity a = c.get();
		a.findViewById(R.id.right_view).performClick();
		StartTestSupport.waitFor(() -> a.getString(R.string.face_up_face).contentEquals(((TextView) a.findViewById(R.id.right_btn)).getText()));
		a.findViewById(R.id.right_view).performClick();
		StartTestSupport.waitFor(() -> a.getString(R.string.complete).contentEquals(((TextView) a.findViewById(R.id.right_btn)).getText()));
		c.pause().stop().destroy();
		System.clearProperty(io.fotoapparat.Fotoapparat.PICTURE_PROPERTY);
	}

	/** The face check screen the app started (its intent), the camera showing the picture: its answer (is_pass). */
	static Intent checkWithCamera(Intent check, String picture) throws Exception {
		System.setProperty(io.fotoapparat.Fotoapparat.PICTURE_PROPERTY, picture);
		ActivityController<FaceCameraActivity> c = Robolectric.buildActivity(FaceCameraActivity.class, check).setup();
		StartTestSupport.waitFor(() -> org.robolectric.Shadows.shadowOf(c.get()).getResultIntent() != null);
		Intent answer = org.robolectric.Shadows.shadowOf(c.get()).getResultIntent();
		c.pause().stop().destroy();
		System.clearProperty(io.fotoapparat.Fotoapparat.PICTURE_PROPERTY);
		return answer;
	}

	/** A page's face check (xb_wq_face_verify) opens the camera's check. */
	@Test
	public void aPagesFaceCheckOpensTheCamera() throws Exception {
		StubServer.get().store().bought.add("111");
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		Intent page = new Intent().putExtra(com.garbenor.web.XWebViewActivity.Extra_Url, StubServer.get().baseUrl() + "/files/bridge.html");
		ActivityController<com.garbenor.web.XWebViewActivity> c = Robolectric.buildActivity(com.garbenor.web.XWebViewActivity.class, page).setup();
		new com.garbenor.jsbridge.BridgePage(StubServer.get().baseUrl(), com.garbenor.waiqing.ui.daka.DakaPunchRecordTest.webView(
				c.get().getWindow().getDecorView()), "xb_wq_face_verify", "{\"type\":\"shibie\",\"for\":\"h5\"}");
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), FaceCameraActivity.class));
		StubServer.get().store().bought.clear();
		c.pause().stop().destroy();
	}

	/** The admin's face library: the active users, and how many have no face yet. */
	@Test
	public void theLibraryCountsTheUsersWithoutAFace() throws Exception {
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		assertTrue(run("/facerecognition/face/enter", picture("mine", "face of zhang"), 10001, false).isSuccess());
		ActivityController<FaceLibraryActivity> c = Robolectric.buildActivity(FaceLibraryActivity.class).setup();
		final FaceLibraryActivity a = c.get();
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() == 3);
		ListView lv = a.getListView();
		TextView tip = (TextView) lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv).findViewById(R.id.tip);
		// the three active users less those with a face (this one, and any another test enrolled)
		assertEquals(a.getString(R.string.face_library_unluru, 3 - ImApi.records("faces").size()), tip.getText().toString());
		c.destroy();
	}

	/** The admin's pending review: a waiting face is opened and approved, and the change log shows it; the library deletes it. */
	@Test
	public void anApprovedFaceShowsInTheChangeLog() throws Exception {
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		// the other tests' faces and their log left out: one face waits
		StubServer.get().store().collection("faces").clear();
		StubServer.get().store().collection("face_ops").clear();
		com.google.gson.JsonObject face = new com.google.gson.JsonObject();
		face.addProperty("uid", "10002");
		face.addProperty("status", 0);
		face.addProperty("pic_url", "face.jpg");
		StubServer.get().store().add("faces", face);
		final FaceVerifyActivity list = Robolectric.buildActivity(FaceVerifyActivity.class).setup().get();
		StartTestSupport.waitFor(() -> list.getSetAdapter().getCount() == 1);
		ListView lv = list.getListView();
		ViewGroup row = (ViewGroup) lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		row.getChildAt(0).performClick();
		Intent next = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(next, FaceVerifyDetailActivity.class));
		final FaceVerifyDetailActivity d = Robolectric.buildActivity(FaceVerifyDetailActivity.class, next).setup().get();
		StartTestSupport.waitFor(() -> d.ly_btns.getVisibility() == View.VISIBLE);
		d.right_view.performClick();
		StartTestSupport.waitFor(d::isFinishing);
		assertEquals(1, face.get("status").getAsInt());

		final FaceChangeRecordActivity log = Robolectric.buildActivity(FaceChangeRecordActivity.class).setup().get();
		StartTestSupport.waitFor(() -> log.getSetAdapter().getCount() == 1);
		// the approver named is the session's user, not the face's owner the request names
		assertEquals("审核通过（张经理）", ((FaceChangeRecord) log.getSetAdapter().getItem(0)).op_str);

		// the library's detail deletes the face, once confirmed
		final FaceLibraryDetailActivity lib = Robolectric.buildActivity(FaceLibraryDetailActivity.class,
				new Intent().putExtra("id", "10002")).setup().get();
		StartTestSupport.waitFor(() -> lib.left_btn.getText().toString().equals(lib.getString(R.string.delete)));
		lib.left_view.performClick();
		((android.app.AlertDialog) lib.getShowingDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		StartTestSupport.waitFor(() -> ImApi.records("faces").size() == 0);
	}
}
