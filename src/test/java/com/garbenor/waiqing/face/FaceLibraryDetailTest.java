package com.garbenor.waiqing.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.face.http.FaceEnterRunner;
import com.garbenor.waiqing_core.R;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * My face record from the settings: without a face it offers the enrolment (the camera,
 * not as an edit); once enrolled it shows the change record and offers a change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class FaceLibraryDetailTest {

	@After
	public void tearDown() {
		// the face goes again (other tests take wangwu as a user without one)
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", "10003");
		AndroidEventManager.getInstance().runEvent(FaceURLs.FaceDelete, map);
		StartTestSupport.tearDown();
	}

	@Test
	public void myRecordOffersTheEnrolmentThenTheChange() throws Exception {
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("wangwu", "wangwu888").isSuccess());
		shadowOf(WQApplication.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Intent open = new Intent(WQApplication.getApplication(), FaceLibraryDetailActivity.class).putExtra("from", "set");
		ActivityController<FaceLibraryDetailActivity> c = Robolectric.buildActivity(FaceLibraryDetailActivity.class, open).setup();
		final FaceLibraryDetailActivity a = c.get();
		final TextView right = (TextView) a.findViewById(R.id.right_btn);
		StartTestSupport.waitFor(() -> a.findViewById(R.id.ly_btns).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.face_luru), right.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.left_view).getVisibility());
		a.findViewById(R.id.right_view).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertTrue(StartTestSupport.isOf(camera, FaceCameraActivity.class));
		assertFalse(camera.getBooleanExtra("is_edit", true));

		// what the camera does with the picture taken
		File picture = File.createTempFile("wangwu", ".jpg");
		Files.write(picture.toPath(), "face of wangwu".getBytes("UTF-8"));
		AndroidEventManager.getInstance().registerEventRunner(FaceURLs.FaceEnter, new FaceEnterRunner());
		final Event[] enter = new Event[1];
		new Thread(() -> enter[0] = AndroidEventManager.getInstance().runEvent(FaceURLs.FaceEnter, picture.getPath(), 10003, false)).start();
		StartTestSupport.waitFor(() -> enter[0] != null);
		assertTrue(enter[0].isSuccess());
		AndroidEventManager.getInstance().runEvent(FaceEventCode.FACE_LURU_OK);

		StartTestSupport.waitFor(() -> a.getString(R.string.face_xiugai).contentEquals(right.getText()));
		ViewGroup records = (ViewGroup) a.findViewById(R.id.records);
		assertEquals(1, records.getChildCount());
		assertEquals("录入人脸（王五）", ((TextView) records.getChildAt(0).findViewById(R.id.t_desc)).getText().toString());
		c.pause().stop().destroy();
	}
}
