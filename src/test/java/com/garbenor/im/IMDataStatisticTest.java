package com.garbenor.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.ImApi;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class IMDataStatisticTest {

	@After
	public void tearDown() {
		XApplication.removeManager(IMDataStatistic.getInstance());
		IMKernel.getInstance().releaseUserModule();
	}

	@Test
	public void countsTheDaysImTrafficAndKeepsIt() throws Exception {
		XApplication.SetHttpBaseUrl(StubServer.start(0));
		XApplication.addManager(IMDataStatistic.getInstance());
		IMKernel.getInstance().initialUserModule("10003", false);
		IMKernel.login("10003", "wangwu888");
		IMKernelTest.await(() -> ImApi.isOnline("10003"));
		String content = "{\"islocation\":0}";
		ImApi.notice("10003", "uploadlocation", "", content);
		String day = new SimpleDateFormat("yMMdd").format(new Date());
		Thread.sleep(1500);
		// the counts are saved 2 s after the last traffic
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		IMKernelTest.await(() -> XDB.getInstance().readById(day, IMDataStatistic.IMData.class, false) != null);
		IMDataStatistic.IMData data = XDB.getInstance().readById(day, IMDataStatistic.IMData.class, false);
		// the stanza read: <stream xmlns="jabber:client"><message ...><event ...>content</event></message></stream>
		assertTrue(data.getReadBytes() > content.length());
		assertEquals(0, data.getWriteBytes());
	}
}
