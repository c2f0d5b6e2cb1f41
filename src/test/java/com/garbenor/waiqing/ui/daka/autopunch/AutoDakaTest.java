package com.garbenor.waiqing.ui.daka.autopunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.daka.DakaClassPunch;
import com.garbenor.daka.DakaInfo;
import com.garbenor.daka.http.AutoDakaSummaryRunner;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.daka.CheckInRecordDetailActivity;
import com.garbenor.waiqing.ui.daka.autopunch.message.AutoDakaMessageListActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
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
 * The automatic punch: in its window (from half an hour before the shift's start)
 * and inside the punch place, the app punches in by itself; the punch is listed among the
 * auto-punch messages, whose row opens the day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class AutoDakaTest {

	private ActivityController<AutoDakaMessageListActivity> mController;

	@Before
	public void setUp() throws Exception {
		// the standard shift starts in five minutes, with the automatic punch in on
		String start = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 5 * 60000L));
		String seed = new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8)
				.replace("\"times\": [[\"09:00\", \"18:00\"]], \"auto_clock_type\": 0}",
						"\"times\": [[\"" + start + "\", \"23:59\"]], \"auto_clock_type\": 1, \"auto_clock_morning_start\": -30, \"auto_clock_morning_end\": 0}");
		File f = File.createTempFile("seed", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), seed.getBytes(StandardCharsets.UTF_8));
		System.setProperty("stubs.server.seed", f.getPath());
		StartTestSupport.useStubServer();
		System.clearProperty("stubs.server.seed");
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		AutoDakaRecordStore.clear();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		AutoDakaRecordStore.clear();
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	/** The list position of the auto punch's message, or -1. */
	private static int row(ListView lv) {
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (lv.getItemAtPosition(i) instanceof AutoDakaRecord) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void punchesInByItselfInTheWindowAndThePlace() throws Exception {
		AutoDakaManager m = AutoDakaManager.getInstance();
		m.requestRefresh(true);
		StartTestSupport.waitFor(() -> m.hasActiveWindow());
		// a fix inside the seeded punch place
		m.onLocationUpdated(new AutoDakaManager.LocationSnapshot(39.9088, 116.4606, "北京市朝阳区建国路88号", System.currentTimeMillis()));
		StartTestSupport.waitFor(() -> !AutoDakaRecordStore.getAll().isEmpty());

		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner("summary", new AutoDakaSummaryRunner());
		DakaClassPunch punched = em.runEvent("summary").findReturnParam(DakaInfo.class)
				.getPunchGroupList().get(0).getOnDutyPunch();
		assertTrue(punched.hasPunched());
		assertEquals(0, punched.getLocationError());

		mController = Robolectric.buildActivity(AutoDakaMessageListActivity.class).setup();
		ListView lv = mController.get().getListView();
		StartTestSupport.waitFor(() -> row(lv) >= 0);
		AutoDakaRecord record = (AutoDakaRecord) lv.getItemAtPosition(row(lv));
		assertEquals(1, record.type);
		assertEquals("北京市朝阳区建国路88号", record.address);
		lv.performItemClick(null, row(lv), 0);
		Intent day = StartTestSupport.nextStarted();
		assertEquals(CheckInRecordDetailActivity.class.getName(), day.getComponent().getClassName());
	}
}
