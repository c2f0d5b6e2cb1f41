package com.garbenor.waiqing.ui.locus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Looper;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.IMNotice;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing_core.R;
import com.garbenor.waiqing.ui.locus.realtimereview.LocationSubordinateActivity;
import com.garbenor.waiqing.ui.locus.realtimereview.RealtimeReviewLocusTabActivity;
import com.garbenor.waiqing.ui.locus.subordinatedistribute.SubordinateDistributeLocusTabActivity;
import com.garbenor.waiqing.ui.shopinspection.ShopInspectionAddPlanActivityTest;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;

import stubs.server.ImApi;
import stubs.server.StubServer;

/**
 * The team's location: the manager's look at the subordinates, who are asked
 * where they are and sorted by their answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class TeamLocationTest {

	@Before
	public void setUp() throws Exception {
		// the IM host is the app's server (a base URL left by an earlier run would be taken first)
		XApplication.SetHttpBaseUrl(StartTestSupport.useStubServer());
		hostChildScreens();
		// the team's location functions (4, 5) bought (only test code may)
		stubs.server.StubServer.get().store().bought.add("4");
		stubs.server.StubServer.get().store().bought.add("5");
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		// the manager's phone is on the IM host, where the subordinates' answers come
		StartTestSupport.tearDown();
		IMKernel.getInstance().initialUserModule(XApplication.GetLocalUser(), false);
		IMKernel.login(XApplication.GetLocalUser(), "123456");
		StartTestSupport.waitFor(() -> ImApi.isOnline("10001"));
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	/**
	 * The tab screens host their pages in a LocalActivityManager, whose launch asks the process's
	 * system context for the SDK sandbox's package (Robolectric sets neither): the app's context
	 * stands in, its package manager answering that there is none. A page's getParent is the group
	 * the framework attached it to (Robolectric's only knows a parent set by hand).
	 */
	public static void hostChildScreens() throws Exception {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
				Activity parent = ReflectionHelpers.getField(activity, "mParent");
				if (parent != null) {
					shadowOf(activity).setParent(parent);
				}
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", base);
		PackageManager pm = base.getPackageManager();
		final Object ipm = ReflectionHelpers.getField(pm, "mPM");
		Class<?> type = Class.forName("android.content.pm.IPackageManager");
		ReflectionHelpers.setField(pm, "mPM", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
				(proxy, m, args) -> "getSdkSandboxPackageName".equals(m.getName()) ? "" : m.invoke(ipm, args)));
	}

	/** lisi's phone uploads work-time fixes (as the locate service does), then the manager is back. */
	private static void lisiUploads(long time, double... lats) {
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		AndroidEventManager.getInstance().registerEventRunner("test_upload", new SimpleRunner(URLUtils.UploadLocation));
		for (double lat : lats) {
			HashMap<String, String> p = new HashMap<String, String>();
			p.put("lat", String.valueOf(lat));
			p.put("lng", "116.4605");
			p.put("loc_time", String.valueOf(time));
			assertTrue(AndroidEventManager.getInstance().runEvent("test_upload", p).isSuccess());
		}
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	/** The home screen's row or card button of that text is clicked: the screen it starts. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T openFromHome(String text, Class<T> cls) throws Exception {
		com.garbenor.waiqing.activity.main.MainActivity home = Robolectric.buildActivity(
				com.garbenor.waiqing.activity.main.MainActivity.class).setup().get();
		android.widget.LinearLayout functions = (android.widget.LinearLayout) home.findViewById(R.id.llFunctions);
		StartTestSupport.waitFor(() -> functions.getChildCount() > 0);
		for (int i = 0; i < functions.getChildCount(); i++) {
			if (text.contentEquals(((TextView) functions.getChildAt(i)).getText())) {
				functions.getChildAt(i).performClick();
				Intent next = shadowOf(home).getNextStartedActivity();
				assertEquals(cls.getName(), next.getComponent().getClassName());
				return (T) Robolectric.buildActivity(cls, next).setup().get();
			}
		}
		throw new AssertionError(text + " not on the home screen");
	}

	private static void passSeconds(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(30);
		}
	}

	@Test
	public void realtimeReviewSortsTheSubordinatesByTheirAnswers() throws Exception {
		final boolean[] asked = new boolean[1];
		AndroidEventManager.getInstance().addEventListenerOnce(WQEventCode.HTTP_SendLocateRequst, e -> asked[0] = e.isSuccess());
		// the function's row on the home screen (fun 4)
		final RealtimeReviewLocusTabActivity a = openFromHome("在岗查询", RealtimeReviewLocusTabActivity.class);
		StartTestSupport.waitFor(() -> asked[0]);
		// lisi's phone answers over IM where it is; wangwu's stays silent
		final boolean[] answered = new boolean[1];
		AndroidEventManager.getInstance().addEventListener(WQEventCode.IM_Notice,
				e -> answered[0] |= "locatereply".equals(e.findParam(IMNotice.class).mType));
		ImApi.notice("10001", "locatereply", "", new JSONObject().put("uid", "10002")
				.put("lat", 39.9087).put("lng", 116.4605).put("acc", 20).toString());
		StartTestSupport.waitFor(() -> answered[0]);
		passSeconds(5);
		StartTestSupport.waitFor(() -> a.getTitleTextViewByIndex(0).getText().toString().startsWith("1"));
		// the look ends after its longest wait (60 s) with the state of the silent ones
		passSeconds(60);
		StartTestSupport.waitFor(() -> a.getTitleTextViewByIndex(2).getText().toString().startsWith("1"));
		assertEquals("1\n在岗", a.getTitleTextViewByIndex(0).getText().toString());
		assertEquals("0\n离岗", a.getTitleTextViewByIndex(1).getText().toString());
	}

	@Test
	public void staffDistributionGoesByTheUploadedFixes() throws Exception {
		// lisi's phone uploads a work-time fix; wangwu's none
		lisiUploads(System.currentTimeMillis() / 1000 - 60, 39.9087);

		// the button of the functions' card on the home screen
		final SubordinateDistributeLocusTabActivity a = openFromHome("员工分布", SubordinateDistributeLocusTabActivity.class);
		passSeconds(61);
		StartTestSupport.waitFor(() -> a.getTitleTextViewByIndex(2).getText().toString().startsWith("1"));
		assertEquals("1\n在线", a.getTitleTextViewByIndex(0).getText().toString());
		assertEquals("0\n离线", a.getTitleTextViewByIndex(1).getText().toString());
	}

	// the title's search icon opens the people search; the person picked is looked for alone
	@Test
	public void theSearchIconLooksForThePersonPicked() throws Exception {
		final RealtimeReviewLocusTabActivity a = openFromHome("在岗查询", RealtimeReviewLocusTabActivity.class);
		// the look at lisi and wangwu ends (both silent)
		passSeconds(61);
		StartTestSupport.waitFor(() -> a.getTitleTextViewByIndex(2).getText().toString().startsWith("2"));
		// the screens started before (the pages) passed over
		while (shadowOf(a).getNextStartedActivityForResult() != null) {}
		((View) ReflectionHelpers.getField(a, "mViewTitleRight")).performClick();
		ShadowActivity.IntentForResult search = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LocationSubordinateActivity.class.getName(), search.intent.getComponent().getClassName());
		// lisi picked in his department
		LocationSubordinateActivity pick = Robolectric.buildActivity(LocationSubordinateActivity.class, search.intent).setup().get();
		ShopInspectionAddPlanActivityTest.tap(pick, "2");
		ShopInspectionAddPlanActivityTest.tap(pick, "10002");
		assertTrue(pick.isFinishing());
		shadowOf(a).receiveResult(search.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		passSeconds(61);
		StartTestSupport.waitFor(() -> a.getTitleTextViewByIndex(2).getText().toString().startsWith("1"));
		ListView lv = ((PullToRefreshActivity) a.getActivity(2)).getListView();
		String rows = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			TextView name = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.name);
			rows += name == null ? "" : name.getText() + ";";
		}
		assertEquals("李四;", rows);
	}

	/** Yesterday's tracks of the subordinates, sorted by how complete they are. */
	@Test
	public void trackAnalysisSortsYesterdaysTracks() throws Exception {
		// yesterday lisi moved at 10:10 and then stayed an hour
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DAY_OF_MONTH, -1);
		c.set(java.util.Calendar.HOUR_OF_DAY, 10);
		long t0 = c.getTimeInMillis() / 1000;
		lisiUploads(t0, 39.9087);
		lisiUploads(t0 + 600, 39.9187);
		lisiUploads(t0 + 4200, 39.9187);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserTrackAnalysisTabActivity.class).putExtra("page", 1);
		final UserTrackAnalysisTabActivity a = Robolectric.buildActivity(UserTrackAnalysisTabActivity.class, intent).setup().get();
		// the page's groups come in before their rows
		StartTestSupport.waitFor(() -> a.getActivity(1) != null && rowNames((PullToRefreshActivity) a.getActivity(1)).contains("李四"));
		// the stay computed from the day's fixes
		ListView lv = ((PullToRefreshActivity) a.getActivity(1)).getListView();
		String info = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (row.findViewById(R.id.tvName) != null && ((TextView) row.findViewById(R.id.tvName)).getText().toString().startsWith("李四")) {
				info = ((TextView) row.findViewById(R.id.tvInfo)).getText().toString();
			}
		}
		assertTrue(info, info.endsWith("停留:1小时"));
	}

	private static String rowNames(PullToRefreshActivity page) {
		ListView lv = page.getListView();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView name = (TextView) row.findViewById(R.id.tvName);
			rows.append(name == null ? "" : name.getText()).append(';');
		}
		return rows.toString();
	}
}
