package com.garbenor.waiqing.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_core.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.SettingsApi;

/**
 * Settings home (job 18.1) and the update (21.1): the head row shows the user; "check for update"
 * asks the server, which offers its newest release; the update screen downloads its apk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class SettingActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	private static void clickRow(SettingActivity a, int textId) {
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof InfoItemAdapter.InfoItem && ((InfoItemAdapter.InfoItem) item).equalTextId(textId)) {
				lv.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + textId);
	}

	// 18.1, 21.1
	@Test
	public void checkForUpdateOffersTheServersReleaseAndDownloadsIt() throws Exception {
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		byte[] apk = "apk of 9.9.9".getBytes("UTF-8");
		SettingsApi.release("9.9.9", "修复问题", false, apk);
		clickRow(a, R.string.setting_check_update);
		Intent next = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(next, CheckUpdateActivity.class));

		final CheckUpdateActivity u = Robolectric.buildActivity(CheckUpdateActivity.class, next).setup().get();
		assertTrue(((TextView) u.findViewById(R.id.tvContent)).getText().toString().contains("9.9.9"));
		u.findViewById(R.id.btnOK).performClick();
		StartTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DownloadHelper.getInstance().getStatus() == 2;
			}
		});
		assertArrayEquals(apk, Files.readAllBytes(new File(DownloadHelper.getInstance().getFilePath()).toPath()));
		assertEquals(u.getString(R.string.update_now_install), ((TextView) u.findViewById(R.id.btnOK)).getText().toString());
		DownloadHelper.getInstance().setStatus(0);
	}
}
