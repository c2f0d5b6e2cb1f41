package com.garbenor.waiqing.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.face.FaceGlobalSetActivity;
import com.garbenor.waiqing.face.http.FaceEnterRunner;
import com.garbenor.waiqing_core.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.ImApi;
import stubs.server.StubServer;

/**
 * The home screen's "more" tab and screen show a bought function's parts only: the face function
 * (111, job 14.8) adds its rows, for an admin with the number of faces awaiting approval.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class MoreActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	@After
	public void tearDown() {
		StubServer.get().store().bought.clear();
		StartTestSupport.tearDown();
	}

	private static ViewGroup moreTab(MainActivity a) {
		ViewGroup tabs = (ViewGroup) a.findViewById(R.id.llTabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
			if ("更多".contentEquals(((TextView) tab.getChildAt(0)).getText())) {
				return tab;
			}
		}
		return null;
	}

	/** The row's position in the more screen's list, -1 when none. */
	private static int row(MoreActivity m, String id) {
		ListView lv = (ListView) m.findViewById(R.id.lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof InfoItemAdapter.InfoItem && id.equals(((InfoItemAdapter.InfoItem) item).getId())) {
				return i;
			}
		}
		return -1;
	}

	private static int awaitingApproval() {
		int n = 0;
		for (JsonElement e : ImApi.records("faces")) {
			JsonObject f = e.getAsJsonObject();
			n += f.get("status").getAsInt() == 0 && !"10004".equals(f.get("uid").getAsString()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void theMoreTabShowsOnlyBoughtFunctionsPartsAndOpensTheMoreScreen() throws Exception {
		// lisi's face awaits approval
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		File picture = File.createTempFile("lisi", ".jpg");
		Files.write(picture.toPath(), "face of lisi".getBytes("UTF-8"));
		AndroidEventManager.getInstance().registerEventRunner("/facerecognition/face/enter", new FaceEnterRunner());
		final Event[] enter = new Event[1];
		new Thread(() -> enter[0] = AndroidEventManager.getInstance().runEvent("/facerecognition/face/enter", picture.getPath(), 10002, false)).start();
		StartTestSupport.waitFor(() -> enter[0] != null);
		assertTrue(enter[0].isSuccess());

		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup tab = moreTab(a);
		assertEquals(View.GONE, tab.getChildAt(1).getVisibility());
		MoreActivity m = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals(-1, row(m, a.getString(R.string.face_person_set)));
		assertTrue(row(m, "设置") >= 0);

		// bought (marked by the test): the admin's face rows, counting the faces awaiting approval
		StubServer.get().store().bought.add("111");
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		moreTab(a).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StartTestSupport.isOf(shadowOf(a).getNextStartedActivity(), MoreActivity.class));
		final MoreActivity admin = m = Robolectric.buildActivity(MoreActivity.class).setup().get();
		final ListView lv = (ListView) m.findViewById(R.id.lv);
		final int manage = row(m, a.getString(R.string.face_manage));
		StartTestSupport.waitFor(() -> Integer.valueOf(awaitingApproval()).equals(((InfoItemAdapter.InfoItem) lv.getAdapter().getItem(manage)).mExtra));
		assertTrue(row(m, a.getString(R.string.face_person_set)) >= 0);
		lv.performItemClick(lv.getAdapter().getView(manage, null, lv), manage, manage);
		assertTrue(StartTestSupport.isOf(shadowOf(admin).getNextStartedActivity(), FaceGlobalSetActivity.class));
	}
}
