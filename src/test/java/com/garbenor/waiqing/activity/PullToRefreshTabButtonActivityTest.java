package com.garbenor.waiqing.activity;

import static org.junit.Assert.assertTrue;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.clientvisit.CommentMessageActivity;
import com.garbenor.waiqing.ui.clientvisit2.ClientVisitActivity;
import com.garbenor.waiqing.ui.clientvisit2.ClientVisitUserViewPagerTabActivity;
import com.garbenor.waiqing.ui.clientvisit2.VisitTeamTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * A list screen's tab buttons reach the screen's tab-click plugins (the list base):
 * the comment button that a member's visit page gets from its group opens the latest comments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class PullToRefreshTabButtonActivityTest {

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

	// 25
	@Test
	public void theCommentButtonOfAMembersVisitsOpensTheComments() throws Exception {
		ClientVisitUserViewPagerTabActivity a = VisitTeamTest.openMembersVisits();
		TabButtonAdapter tabs = ((ClientVisitActivity) a.getCurrentActivity()).getTabButtonAdapter();
		int pos = tabs.getVisibleItems().indexOf(tabs.findTabButtonInfo("最新评论"));
		// the button's own view, as the bar shows it
		tabs.getView(pos, null, tabs.getListView()).performClick();
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), CommentMessageActivity.class));
	}
}
