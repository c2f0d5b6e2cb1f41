package com.garbenor.waiqing.ui.approval.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing_core.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Batch approve: the check keeps the requests whose turn is the user's, the sheet
 * confirms the selected ones and shows the server's result; a decided request fails a second check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ApprovalBatchTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner(ApprovalBatchURLs.EVENTCODE_BATCH_CHECK, new ApprovalBatchCheckRunner());
		em.registerEventRunner(ApprovalBatchURLs.EVENTCODE_BATCH_APPROVE, new ApprovalBatchApproveRunner());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		// a fresh store for the next test
		StubServer.stop();
	}

	private static ApprovalBatchResult check(String... ids) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("ids", ApprovalBatchUtils.joinIds(Arrays.asList(ids), ApprovalBatchUtils.MAX_BATCH));
		Event e = AndroidEventManager.getInstance().runEvent(ApprovalBatchURLs.EVENTCODE_BATCH_CHECK, p);
		assertTrue(e.isSuccess());
		return e.findReturnParam(ApprovalBatchResult.class);
	}

	@Test
	public void checkedRequestsArePassedInOneBatch() throws Exception {
		ApprovalBatchResult checked = check("7001", "7003");
		assertEquals(1, checked.valid.size());
		assertEquals("7001", checked.valid.get(0).id);
		assertEquals("7003", checked.invalid.get(0).id);
		assertTrue(checked.hasTotalCost);
		assertEquals(320.5, checked.totalCost, 0.001);

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final ApprovalBatchActionSheet[] sheet = new ApprovalBatchActionSheet[1];
		// the approval list's part: it sends the confirmed ids and shows the result on the sheet
		sheet[0] = new ApprovalBatchActionSheet(host, checked, ApprovalBatchActionSheet.TYPE_PASS, "报销",
				new ApprovalBatchActionSheet.Listener() {
					@Override
					public void onBatchConfirm(int type, LinkedHashSet<String> selectedIds, String approveSuggestion,
							String denyScope, String denyReason) {
						HashMap<String, String> p = new HashMap<String, String>();
						p.put("ids", ApprovalBatchUtils.joinIds(selectedIds, ApprovalBatchUtils.MAX_BATCH));
						p.put("type", String.valueOf(type));
						p.put("approve_remark", approveSuggestion);
						Event e = AndroidEventManager.getInstance().runEvent(ApprovalBatchURLs.EVENTCODE_BATCH_APPROVE, p);
						sheet[0].showResult(e.findReturnParam(ApprovalBatchResult.class));
					}

					@Override
					public void onBatchFinish() {
					}
				});
		sheet[0].show();
		sheet[0].findViewById(R.id.btnSheetConfirm).performClick();
		assertEquals("成功1条，失败0条", ((TextView) sheet[0].findViewById(R.id.tvResultSummary)).getText().toString());

		ApprovalBatchResult again = check("7001");
		assertEquals(0, again.valid.size());
		assertEquals("审批单已处理", again.invalid.get(0).reason);
	}

	@Test
	public void aRequestOfAnotherApproverFailsTheBatch() {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("ids", "7003");
		p.put("type", "2");
		p.put("deny_reason", "金额不符");
		Event e = AndroidEventManager.getInstance().runEvent(ApprovalBatchURLs.EVENTCODE_BATCH_APPROVE, p);
		ApprovalBatchResult r = e.findReturnParam(ApprovalBatchResult.class);
		assertEquals(0, r.successCount);
		assertEquals(1, r.failCount);
		assertEquals("7003", r.failReasons.get(0).id);
	}
}
