package com.garbenor.waiqing.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.comment.Comment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * The leader reviews a task summary: 李四's summary shows with its comments, and the
 * leader's comment is added to them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class TaskSummaryCommentTest {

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

	static List<Comment> comments(TaskSummaryLeaderSingleActivity a) {
		List<Comment> out = new ArrayList<Comment>();
		ListAdapter la = a.getListView().getAdapter();
		for (int i = 0; la != null && i < la.getCount(); i++) {
			if (la.getItem(i) instanceof Comment) {
				out.add((Comment) la.getItem(i));
			}
		}
		return out;
	}

	@Test
	public void theLeaderCommentsOnASummary() throws Exception {
		TaskSummaryLeaderSingleActivity a = Robolectric.buildActivity(TaskSummaryLeaderSingleActivity.class,
				new Intent().putExtra("summaid", "8101").putExtra("taskid", "8001").putExtra("name", "李四")).setup().get();
		StartTestSupport.waitFor(() -> comments(a).size() == 1);
		assertEquals("辛苦了", comments(a).get(0).content);

		((EditText) a.findViewById(R.id.etTalk)).setText("继续保持");
		a.findViewById(R.id.btnSend).performClick();
		StartTestSupport.waitFor(() -> comments(a).size() == 2);
		assertEquals("继续保持", comments(a).get(1).content);
		assertEquals("张经理", comments(a).get(1).uname);
	}
}
