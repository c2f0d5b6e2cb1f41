package com.garbenor.waiqing.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class MoreActivityTest {

	@Before
	public void setUp() throws Exception {
		// a fresh store: the waiting faces are counted
		StubServer.stop();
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
		// the last: each test's application adds its more tab to the app-wide managers
		for (int i = tabs.getChildCount() - 1; i >= 0; i--) {
			ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
			if ("更多".contentEquals(((TextView) tab.getChildAt(0)).getText())) {
				return tab;
			}
		}
		return null;
	}

	private static Object row(MoreActivity m, String id) {
		ListView lv = (ListView) m.findViewById(R.id.lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof InfoItemAdapter.InfoItem && id.equals(((InfoItemAdapter.InfoItem) item).getId())) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void theMoreTabShowsOnlyBoughtFunctionsPartsAndOpensTheMoreScreen() throws Exception {
		// the face function (111) puts its manager's unread faces on the tab and its rows on the screen
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup tab = moreTab(a);
		assertEquals(View.GONE, tab.getChildAt(1).getVisibility());
		MoreActivity m = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertNull(row(m, "人脸管理"));
		assertNotNull(row(m, "设置"));

		// bought (marked by the test), with a face waiting for approval
		StubServer.get().store().bought.add("111");
		com.google.gson.JsonObject face = new com.google.gson.JsonObject();
		face.addProperty("uid", "10002");
		face.addProperty("status", 0);
		face.addProperty("pic_url", "face.jpg");
		StubServer.get().store().add("faces", face);
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		moreTab(a).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StartTestSupport.isOf(shadowOf(a).getNextStartedActivity(), MoreActivity.class));
		m = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// the manager's row counts the face waiting (the tab's number comes from the same count; the
		// tests' applications each add a more tab, so the row is read)
		final Object manage = row(m, "人脸管理");
		assertNotNull(manage);
		StartTestSupport.waitFor(() -> Integer.valueOf(1).equals(((com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem) manage).mExtra));
	}
}
