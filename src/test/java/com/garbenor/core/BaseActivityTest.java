package com.garbenor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garbenor.core.http.XHttpException;
import com.garbenor.library.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class, qualifiers = "zh-rCN")
public class BaseActivityTest {

	public static class TestActivity extends BaseActivity {
		final List<Event> mEnded = new ArrayList<Event>();

		@Override
		protected void onInitAttribute(BaseAttribute ba) {
			ba.mTitleTextStringId = R.string.app_name;
			ba.mAddBackButton = true;
		}

		@Override
		public void onEventRunEnd(Event event) {
			super.onEventRunEnd(event);
			mEnded.add(event);
		}
	}

	private static void idleUntil(TestActivity a, int count) throws InterruptedException {
		for (int i = 0; i < 200 && a.mEnded.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void serverErrorTextIsShownAndSuccessFinishCloses() throws Exception {
		AndroidEventManager.getInstance().registerEventRunner("/test/add", new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				if ("dup".equals(event.getParamAtIndex(0))) {
					throw new XHttpException(11100, "客户已存在");
				}
				event.setSuccess(true);
			}
		});
		TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
		assertEquals("外勤", a.getTextViewTitle().getText().toString());

		a.pushEvent("/test/add", "dup");
		assertTrue(a.getBaseScreen().isXProgressDialogShowing());
		idleUntil(a, 1);
		assertEquals("客户已存在", ShadowToast.getTextOfLatestToast());
		assertFalse(a.getBaseScreen().isXProgressDialogShowing());
		assertFalse(a.isFinishing());

		a.pushEventSuccessFinish("/test/add", R.string.core_dialog_ok, "new");
		idleUntil(a, 2);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("确定", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launchIntercepterAddsExtrasAndSecondKindMayStopTheStart() {
		TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
		ActivityLaunchManager.LaunchIntercepter addFunId = new ActivityLaunchManager.LaunchIntercepter() {
			@Override
			public void onInterceptLaunchActivity(Intent intent, Activity activity) {
				intent.putExtra("fun_id", "8");
			}
		};
		ActivityLaunchManager.LaunchIntercepter2 stop = new ActivityLaunchManager.LaunchIntercepter2() {
			@Override
			public boolean onInterceptLaunchActivity(Intent intent, Activity activity, int requestCode) {
				return intent.getBooleanExtra("stop", false);
			}
		};
		ActivityLaunchManager.getInstance().registerLaunchIntercepter(addFunId);
		ActivityLaunchManager.getInstance().registerLaunchIntercepter2(stop);
		try {
			a.startActivity(new Intent(a, TestActivity.class));
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals("8", started.getStringExtra("fun_id"));
			a.startActivity(new Intent(a, TestActivity.class).putExtra("stop", true));
			assertNull(shadowOf(a).getNextStartedActivity());
		} finally {
			ActivityLaunchManager.getInstance().unregisterLaunchIntercepter(addFunId);
			ActivityLaunchManager.getInstance().unregisterLaunchIntercepter2(stop);
		}
	}
}
