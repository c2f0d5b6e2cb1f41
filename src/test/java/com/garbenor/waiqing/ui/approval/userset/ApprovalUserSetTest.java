package com.garbenor.waiqing.ui.approval.userset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * The per-user approval preference: a saved value is read back for its key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ApprovalUserSetTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		AndroidEventManager.getInstance().registerEventRunner("userset.get", new ApprovalUserSetGetRunner());
		AndroidEventManager.getInstance().registerEventRunner("userset.save", new ApprovalUserSetSaveRunner());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		// a fresh store for the next test
		StubServer.stop();
	}

	@Test
	public void aSavedPreferenceIsReadBack() {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("set_key", "batch_default_type");
		p.put("value", "2");
		assertTrue(AndroidEventManager.getInstance().runEvent("userset.save", p).isSuccess());

		HashMap<String, String> q = new HashMap<String, String>();
		q.put("set_key", "batch_default_type");
		Event e = AndroidEventManager.getInstance().runEvent("userset.get", q);
		ApprovalUserSetResponse r = e.findReturnParam(ApprovalUserSetResponse.class);
		assertEquals("batch_default_type", r.set_key);
		assertEquals("2", r.value);
		assertTrue(r.update_time > 0);
	}
}
