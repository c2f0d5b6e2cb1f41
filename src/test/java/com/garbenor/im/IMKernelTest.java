/*
 * Runs IMKernel against StubServer for users "10002" and "10004". setUp points the base url at a
 * fresh server and adds an IMNoticePlugin that collects notices into a thread-safe list. tearDown
 * removes the plugin and releases the user module. The tests check login, delivery of a server
 * notice, logout, a second login for the same user ending the session, and a wrong password. await
 * polls a condition, since login and notices arrive on other threads.
 */
package com.garbenor.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.ImApi;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class IMKernelTest {

	/**
	 * Notices arrive on the IM thread while the test thread reads, hence CopyOnWriteArrayList.
	 */
	private final List<IMNotice> mNotices = new CopyOnWriteArrayList<IMNotice>();
	private final IMNoticePlugin mPlugin = new IMNoticePlugin() {
		@Override
		public void onHandleIMNotice(IMNotice notice) {
			mNotices.add(notice);
		}
	};

	@Before
	public void setUp() throws Exception {
		XApplication.SetHttpBaseUrl(StubServer.start(0));
		XApplication.addManager(mPlugin);
	}

	@After
	public void tearDown() {
		XApplication.removeManager(mPlugin);
		IMKernel.getInstance().releaseUserModule();
	}

	/**
	 * Checks up to 100 times at 100 ms, about 10 s, and returns quietly on timeout; callers assert
	 * afterwards.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void loginCarriesTheServersNoticesAndLogoutForgetsIt() throws Exception {
		// The user module is set up before login for the same user id.
		IMKernel.getInstance().initialUserModule("10002", false);
		IMKernel.login("10002", "lisi888");
		assertTrue(IMKernel.canLogin());
		// The local user's full address has the form "10002@im/android".
		assertTrue(IMKernel.isLocalUser("10002@im/android"));
		await(() -> ImApi.isOnline("10002"));
		assertTrue(ImApi.isOnline("10002"));

		// The server's notice should arrive as one IMNotice from "admin", with type, subtype and
		// content kept as sent.
		ImApi.notice("10002", "fun_changed", "1", "{\"fun_list\":[\"9\"]}");
		await(() -> !mNotices.isEmpty());
		assertEquals(1, mNotices.size());
		IMNotice n = mNotices.get(0);
		assertEquals("admin", n.mFromId);
		assertEquals("系统通知", n.mFromName);
		assertTrue(n.isType("fun_changed"));
		assertEquals("1", n.mSubType);
		assertEquals("{\"fun_list\":[\"9\"]}", n.mContent);

		// Releasing the module logs out, after which canLogin is false and the server drops the
		// user.
		IMKernel.getInstance().releaseUserModule();
		assertFalse(IMKernel.canLogin());
		await(() -> !ImApi.isOnline("10002"));
		assertFalse(ImApi.isOnline("10002"));
	}

	@Test
	public void aLoginElsewhereEndsTheSession() throws Exception {
		final List<Event> ended = new CopyOnWriteArrayList<Event>();
		AndroidEventManager.getInstance().addEventListener(EventCode.IM_LoginOuted, new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				ended.add(event);
			}
		});
		IMKernel.getInstance().initialUserModule("10002", false);
		IMKernel.login("10002", "lisi888");
		await(() -> IMKernel.getInstance().isConnected() && ImApi.isOnline("10002"));
		Thread.sleep(300);
		// A second login for the same user over plain HTTP; the test expects the first session to
		// end with one IM_LoginOuted event.
		HttpURLConnection c = (HttpURLConnection) new URL(XApplication.GetHttpBaseUrl() + "/im/login").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write("uid=10002&pwd=lisi888".getBytes("UTF-8"));
		}
		// Reading the response makes the request complete before the wait starts.
		c.getInputStream().close();
		await(() -> !IMKernel.getInstance().isConnected());
		// The IM_LoginOuted end is posted to the main looper, so it is idled before counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(IMKernel.getInstance().isConnected());
		assertEquals(1, ended.size());
	}

	@Test
	public void aWrongPasswordLeavesTheUserOffline() throws Exception {
		IMKernel.getInstance().initialUserModule("10004", false);
		// With a wrong password the user is expected to stay offline and unconnected after 500 ms.
		IMKernel.login("10004", "wrong");
		Thread.sleep(500);
		assertFalse(ImApi.isOnline("10004"));
		assertFalse(IMKernel.getInstance().isConnected());
	}
}
