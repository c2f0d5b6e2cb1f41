package com.garbenor.waiqing.ui.clientvisit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.NameObject;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.clientvisit2.entity.ClientVisit2;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.locus.TeamLocationTest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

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
 * The team's visits (fun 112): a member opened from the team overview gets a page of
 * the function's records asked for him, titled with his name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class VisitTeamTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	@Test
	public void aMembersPageListsHisVisits() throws Exception {
		ClientVisitUserViewPagerTabActivity a = openMembersVisits();
		assertEquals("李四的拜访记录", a.getBaseScreen().getTextViewTitle().getText().toString());
		ClientVisitActivity page = (ClientVisitActivity) a.getCurrentActivity();
		// the page is the function's list of the member's records
		assertEquals("112", page.getIntent().getStringExtra("fun_id"));
		assertEquals("10002", page.buildHttpValues().get("followerUserId"));
		// the server's row of his visit shows in the list
		ListView lv = page.getListView();
		StartTestSupport.waitFor(() -> row(lv) >= 0);
		View v = lv.getAdapter().getView(row(lv), null, lv);
		assertEquals("华联超市（朝阳店）", ((TextView) v.findViewById(R.id.tvName)).getText().toString());
	}

	/**
	 * A manager's page of 李四's visits (function 112), once its list page is up; tearDown destroys it.
	 */
	public static ClientVisitUserViewPagerTabActivity openMembersVisits() throws Exception {
		TeamLocationTest.hostChildScreens();
		ArrayList<NameObject> users = new ArrayList<NameObject>();
		users.add(new NameObject("10002", "李四"));
		ClientVisitUserViewPagerTabActivity a = StartTestSupport.open(Robolectric.buildActivity(
				ClientVisitUserViewPagerTabActivity.class,
				new Intent().putExtra("fun_id", "112").putExtra("users", users)));
		StartTestSupport.waitFor(() -> a.getCurrentActivity() instanceof ClientVisitActivity);
		return a;
	}

	@Test
	public void theMembersChosenAreFollowed() throws Exception {
		ActivityController<ClientVisitSetupActivity> c = Robolectric.buildActivity(ClientVisitSetupActivity.class,
				new Intent().putExtra("fun_id", "112")).setup();
		ClientVisitSetupActivity a = c.get();
		StartTestSupport.waitFor(() -> a.getLevelInfos().size() > 0 && a.getLevelInfos().get(0).mAdapter.getCount() > 0);
		a.addAllChoose(java.util.Arrays.asList(a.buildUser("10002", "李四", false)));
		a.findViewById(com.garbenor.waiqing_core.R.id.btnOK).performClick();
		StartTestSupport.waitFor(() -> a.isFinishing());
		c.pause().stop().destroy();
		// opened again, the member followed is chosen
		c = Robolectric.buildActivity(ClientVisitSetupActivity.class, new Intent().putExtra("fun_id", "112")).setup();
		ClientVisitSetupActivity again = c.get();
		StartTestSupport.waitFor(() -> again.getChooseItemCount() > 0);
		assertEquals("10002", again.getChooseItems().iterator().next().getId());
		c.pause().stop().destroy();
	}

	@Test
	public void aPersonFoundByNameOpensHisVisits() throws Exception {
		ActivityController<SearchPeopleActivity> c = Robolectric.buildActivity(SearchPeopleActivity.class,
				new Intent().putExtra("fun_id", "112")).setup();
		SearchPeopleActivity a = c.get();
		EditText et = (EditText) a.findViewById(R.id.etSearch);
		et.setText("李");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView lv = a.getListView();
		StartTestSupport.waitFor(() -> user(lv) >= 0);
		int pos = user(lv);
		assertEquals("李四", ((PlanSearchActivity.User2) lv.getAdapter().getItem(pos)).name);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Intent it = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(it, ClientVisitActivity.class));
		assertEquals("10002", it.getStringExtra("uid"));
		c.pause().stop().destroy();
	}

	static int user(ListView lv) {
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof PlanSearchActivity.User2) {
				return i;
			}
		}
		return -1;
	}

	static int row(ListView lv) {
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof ClientVisit2) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void aVisitsRowAndItsClientsHistoryShowItsDayAndTimes() throws Exception {
		ListView lv = ((ClientVisitActivity) openMembersVisits().getCurrentActivity()).getListView();
		StartTestSupport.waitFor(() -> row(lv) >= 0);
		View v = lv.getAdapter().getView(row(lv), null, lv);
		// the seeded visit of today, signed in at 9:00 and out 40 minutes later
		String day = new SimpleDateFormat("M月d日").format(new Date());
		String times = "签到 09:00 ~ 签退 09:40(用时 40 分钟)";
		assertTrue(((TextView) v.findViewById(R.id.tvSubmitInfo)).getText().toString().contains(day + " 09:00提交"));
		assertTrue(((TextView) v.findViewById(R.id.tvSummary)).getText().toString().startsWith(times));
		// its client line opens the client's visits, which show the same
		v.findViewById(R.id.ll_top).performClick();
		ListView h = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionRecordClientActivity.class,
				StartTestSupport.nextStarted())).getListView();
		StartTestSupport.waitFor(() -> row(h) >= 0);
		View r = h.getAdapter().getView(row(h), null, h);
		assertEquals("李四,  " + day + "拜访", ((TextView) r.findViewById(R.id.tvName)).getText().toString());
		// and, with one order, its order count on the next line
		String summary = ((TextView) r.findViewById(R.id.tvSummary)).getText().toString();
		assertEquals(times + "\n订单 1 个", summary.substring(0, summary.indexOf('，')));
	}
}
