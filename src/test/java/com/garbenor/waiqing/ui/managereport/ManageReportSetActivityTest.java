package com.garbenor.waiqing.ui.managereport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Configure the management report cards: the items the functions register are shown
 * checked as the server's set says (/chart/manage/get); a change is saved (/chart/manage/save),
 * and the last checked item of a group can't be unchecked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ManageReportSetActivityTest {

	/** Stands for the functions' configurations, which register their report items. */
	private final ManageReportSetPlugin mPlugin = new ManageReportSetPlugin() {
		@Override
		public void onAddSetItem(ManageReportSetActivity activity) {
			activity.registerSetItem("presence", 0, "考勤", true);
			activity.registerSetItem("visit", 0, "拜访", true);
			activity.registerSetItem("cli_analyzee", 0, "客户分析", false);
		}
	};

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		XApplication.addManager(mPlugin);
	}

	@After
	public void tearDown() {
		XApplication.removeManager(mPlugin);
		StartTestSupport.tearDown();
		// a fresh store for the next test
		StubServer.stop();
	}

	private static ManageReportSetActivity.SetItem item(ManageReportSetActivity a, String name) {
		ListAdapter adapter = a.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			if (o instanceof ManageReportSetActivity.SetItem && name.equals(((ManageReportSetActivity.SetItem) o).name)) {
				return (ManageReportSetActivity.SetItem) o;
			}
		}
		return null;
	}

	@Test
	public void theSetIsShownChangedAndSaved() throws Exception {
		ManageReportSetActivity a = Robolectric.buildActivity(ManageReportSetActivity.class).setup().get();
		StartTestSupport.waitFor(() -> item(a, "考勤") != null && item(a, "考勤").check);
		assertTrue(item(a, "拜访").check);
		ManageReportSetActivity.SetItem client = item(a, "客户分析");
		assertNotNull(client);
		assertTrue(client.check);

		// the only checked client report stays checked
		a.onItemClick(null, client, null);
		assertTrue(client.check);

		a.onItemClick(null, item(a, "拜访"), null);
		assertFalse(item(a, "拜访").check);
		a.findViewById(com.garbenor.waiqing_core.R.id.tvOK).performClick();
		StartTestSupport.waitFor(() -> a.isFinishing());
		// opened again: the server's set holds the change
		ManageReportSetActivity b = Robolectric.buildActivity(ManageReportSetActivity.class).setup().get();
		StartTestSupport.waitFor(() -> item(b, "考勤") != null && item(b, "考勤").check);
		assertFalse(item(b, "拜访").check);
		assertTrue(item(b, "客户分析").check);
	}
}
