package com.garbenor.waiqing.ui.clientvisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.a.common_modules.CommonModulesPlugin;
import com.garbenor.waiqing_core.R;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Pick users and departments on the multi-level tree of the visit setup (fun 8):
 * the head office opened, one of its departments chosen and saved (/visit/setuser).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ClientVisitSetupActivityTest {

	@Before
	public void setUp() throws Exception {
		// the seeded tree, whatever an earlier test left in the store
		StubServer.stop();
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		Class.forName(CommonModulesPlugin.class.getName());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	static ActivityController<ClientVisitSetupActivity> open() {
		return Robolectric.buildActivity(ClientVisitSetupActivity.class, new Intent().putExtra("fun_id", "8")).setup();
	}

	/** The row of the named user or department on the tree's last level, once it shows. */
	static View row(BaseUserMultiLevelActivity a, String name) throws Exception {
		View[] row = new View[1];
		StartTestSupport.waitFor(() -> {
			// the clock goes on (a level comes in with a slide)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			List<BaseUserMultiLevelActivity.LevelInfo> levels = a.getLevelInfos();
			ListView lv = levels.isEmpty() ? null : levels.get(levels.size() - 1).getListView();
			ListAdapter ad = lv == null ? null : lv.getAdapter();
			for (int i = 0; ad != null && i < ad.getCount(); i++) {
				if (ad.getItem(i) instanceof BaseUser && name.equals(((BaseUser) ad.getItem(i)).getName())) {
					row[0] = ad.getView(i, null, lv);
					return true;
				}
			}
			return false;
		});
		return row[0];
	}

	@Test
	public void aDepartmentChosenOnTheTreeIsSaved() throws Exception {
		ActivityController<ClientVisitSetupActivity> c = open();
		ClientVisitSetupActivity a = c.get();
		// the head office opened, its first department chosen (the department's check box)
		row(a, "总部");
		StartTestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return !a.isAnimating();
		});
		ListView lv = a.getLevelInfos().get(0).getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof BaseUser && "总部".equals(((BaseUser) lv.getAdapter().getItem(i)).getName())) {
				lv.performItemClick(null, i, 0);
			}
		}
		row(a, "销售一部").findViewById(R.id.viewForClick).performClick();
		assertEquals(1, a.getChooseItemCount());
		a.findViewById(R.id.btnOK).performClick();
		StartTestSupport.waitFor(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		c.pause().stop().destroy();
	}
}
