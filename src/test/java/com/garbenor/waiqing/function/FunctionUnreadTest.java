/*
 * Registers a handler for one notice type of function "7" and a status-bar text provider for that
 * function. It then passes three notices through every IMNoticePlugin manager the app has. Two of
 * the notices carry the registered type, so the unread count becomes 2 and one notification is
 * shown. clearFunctionSubUnread then zeroes the count and removes the notification.
 */
package com.garbenor.waiqing.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMNotice;
import com.garbenor.im.IMNoticePlugin;
import com.garbenor.waiqing.NewNoticeNotificationManager;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.jivesoftware.smack.packet.MessageEvent;

/**
 * A function's "new record" notices (the IM host's, handed by type to the handler the function
 * registered): each counts one, the status bar tells it, and loading the list clears both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class FunctionUnreadTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	private static IMNotice notice(String type) {
		MessageEvent me = new MessageEvent();
		// The attributes mark the message as a notice and set the type that handlers are matched
		// by. The content is an empty JSON object, so no field beyond the type is supplied.
		me.mAttris.setAttributeValue("kind", "notice");
		me.mAttris.setAttributeValue("type", type);
		me.setContent("{}");
		return new IMNotice("admin", "系统通知", me);
	}

	@Test
	public void newRecordNoticesCountUntilTheListIsLoaded() throws Exception {
		assertTrue(StartTestSupport.login("wangwu", "wangwu888").isSuccess());
		// The handler and the text provider are both keyed by "7", the same id the count and the
		// clear use below.
		FunctionManager.getInstance().registerFunIMNoticeHandler("s3_test_add", new AddFunctionSubUnreadIMNoticeProvider("7", null));
		NewNoticeNotificationManager.getInstance().registerSubUnreadChangeHandler("7",
				new NewNoticeNotificationManager.FunNameNotifyTextProvider("7"));
		// as IMKernel hands the host's notices to the app's notice managers
		for (String type : new String[] { "s3_test_add", "s3_test_comment", "s3_test_add" }) {
			for (IMNoticePlugin p : XApplication.getManagers(IMNoticePlugin.class)) {
				p.onHandleIMNotice(notice(type));
			}
		}
		// Both "s3_test_add" notices count. "s3_test_comment" has no registered handler, so the
		// total is 2, not 3.
		assertEquals(2, WQApplication.getFunctionSubUnread("7"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Two counted notices still show as one notification, not one per notice.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		WQApplication.clearFunctionSubUnread("7");
		assertEquals(0, WQApplication.getFunctionSubUnread("7"));
		// Clearing also cancels the notification, so the count and the status bar both return to
		// zero.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
