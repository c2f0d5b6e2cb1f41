package com.garbenor.waiqing.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.EditActivity;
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
import stubs.server.StubServer;

/**
 * Settings home and the update: the head row shows the user; "check for update"
 * asks the server, which offers its newest release; the update screen downloads its apk; the
 * feedback row (where the build shows it) sends the text written in the editor.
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

	@Test
	public void feedbackWrittenInTheEditorReachesTheServer() throws Exception {
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		// the build's switch, read while the list is made
		SettingActivity.ShowFeedback = true;
		SettingActivity a;
		try {
			a = StartTestSupport.open(Robolectric.buildActivity(SettingActivity.class));
		} finally {
			SettingActivity.ShowFeedback = false;
		}
		clickRow(a, R.string.s3_feedback);
		Intent edit = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(edit, EditActivity.class));
		EditActivity e = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
		((EditText) e.findViewById(R.id.et)).setText(" 希望加上夜间模式 ");
		e.finish();
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		StartTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !StubServer.get().store().collection("feedbacks").isEmpty();
			}
		});
		assertEquals("希望加上夜间模式", StubServer.get().store().collection("feedbacks").get(0).get("content").getAsString());
	}
}
