package com.garbenor.waiqing.activity.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.clientmanage.ClientManageDistributionTabActivity;
import com.garbenor.waiqing.ui.clientmanage.ClientManageFunctionConfiguration;
import com.garbenor.waiqing.ui.locus.TeamLocationTest;
import com.garbenor.waiqing_core.R;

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
 * Filter a list from its perspective tab (the nearby clients of fun 9): the title's
 * find button shows the find screen beside the list; an add-time range chosen there and confirmed,
 * the list asks the server again with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class PerspectiveTab2ActivityTest {

	Find2Activity mFind;

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		WQApplication.registerFunctionInfo(R.string.fun_clientmanage, 0, 0, new ClientManageFunctionConfiguration("9").setTemplateId("1"));
		TeamLocationTest.hostChildScreens();
		WQApplication.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (activity instanceof Find2Activity) {
					mFind = (Find2Activity) activity;
				}
			}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	@After
	public void tearDown() {
		com.garbenor.map.XLocationManager.mLastLocation = null;
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	@Test
	public void aTimeRangeChosenInTheFindScreenFiltersTheList() throws Exception {
		com.garbenor.map.XLocationManager.mLastLocation = new com.garbenor.web.map.SimpleLocation(39.9073, 116.4543);
		ActivityController<ClientManageDistributionTabActivity> c = Robolectric.buildActivity(ClientManageDistributionTabActivity.class,
				new Intent().putExtra("fun_id", "9")).setup();
		ClientManageDistributionTabActivity a = c.get();
		ListView list = (ListView) a.getCurrentActivity().findViewById(R.id.lvClient);
		StartTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		a.getBaseScreen().getViewTitleRight().performClick();
		StartTestSupport.waitFor(() -> mFind != null && time(mFind) != null);
		FilterItem time = time(mFind);
		// what the date range screen answers: a range long before the client was added
		time.activityResult(time.getActivityRequestCode(), Activity.RESULT_OK,
				new Intent().putExtra("result", new DataContext("range", 1000L, 2000L, "range")));
		mFind.getBaseScreen().getViewTitleRight().performClick();
		StartTestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, list.getAdapter().getCount());
		c.pause().stop().destroy();
	}

	@Test
	public void clientTabsFilterOpensTheLevelChooser() throws Exception {
		ActivityController<com.garbenor.waiqing.ui.clientmanage.ClientManageTabActivity> c = Robolectric.buildActivity(
				com.garbenor.waiqing.ui.clientmanage.ClientManageTabActivity.class, new Intent().putExtra("fun_id", "9")).setup();
		StartTestSupport.waitFor(() -> c.get().getActivity(0) != null);
		((android.view.View) org.robolectric.util.ReflectionHelpers.getField(c.get(), "mViewTitleRight")).performClick();
		StartTestSupport.waitFor(() -> mFind != null && filter(mFind, "cli_level_id") != null
				&& filter(mFind, "cli_level_id").getInfoItemAdapter() != null);
		// the client level's 选择 row, as the find screen's list shows it, opens the level chooser
		com.garbenor.waiqing.adapter.InfoItemAdapter rows = filter(mFind, "cli_level_id").getInfoItemAdapter();
		Object select = rows.getItem(rows.getCount() - 1);
		assertEquals(mFind.getString(R.string.select), ((com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem) select).mName);
		com.linearlistview.LinearListView list = (com.linearlistview.LinearListView) mFind.findViewById(R.id.llv);
		// the row is looked for in the same check that finds the list laid out (its rows may come again)
		int[] at = new int[1];
		StartTestSupport.waitFor(() -> {
			at[0] = 0;
			while (at[0] < list.getAdapter().getCount() && list.getAdapter().getItem(at[0]) != select) {
				at[0]++;
			}
			return list.getChildCount() == list.getAdapter().getCount() && at[0] < list.getChildCount();
		});
		list.getChildAt(at[0]).performClick();
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), com.garbenor.waiqing.ui.clientmanage.ClientManageMultiLevelActivity.class));
		c.pause().stop().destroy();
	}

	static FilterItem filter(Find2Activity find, String id) {
		for (FilterItem fi : find.getAllFilterItems()) {
			if (id.equals(fi.getId())) {
				return fi;
			}
		}
		return null;
	}

	static FilterItem time(Find2Activity find) {
		for (FilterItem fi : find.getAllFilterItems()) {
			if ("time".equals(fi.getId())) {
				return fi;
			}
		}
		return null;
	}
}
