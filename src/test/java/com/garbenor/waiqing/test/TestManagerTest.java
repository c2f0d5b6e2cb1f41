package com.garbenor.waiqing.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpProviderParams;
import com.garbenor.im.IMConfigManager;
import com.garbenor.im.IMDataPlugin;
import com.garbenor.im.IMDataStatistic;
import com.garbenor.im.IMKernel;
import com.garbenor.map.XLocationManager;
import com.garbenor.waiqing.DBStringVersion;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.locus.LocusActivity;
import com.garbenor.waiqing_core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestManagerTest.DebugApp.class)
public class TestManagerTest {

	/** The app as a debug build (debuggable) runs it. */
	public static class DebugApp extends WQApplication {
		@Override
		public void onCreate() {
			getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
			super.onCreate();
		}
	}

	@After
	public void tearDown() {
		IMConfigManager.getInstance().setConfig("mock_locus", "0");
		IMConfigManager.getInstance().setConfig("no_location", "0");
		IMConfigManager.getInstance().setConfig("force_http", "0");
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	private static TextView findText(View v, String prefix) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView tv = findText(((ViewGroup) v).getChildAt(i), prefix);
				if (tv != null) {
					return tv;
				}
			}
		}
		return null;
	}

	/**
	 * The IM config's test switches take effect as they change; with mock_locus on and the
	 * fake track chosen, the track screen shows the fake day instead of the server's, and offers to
	 * keep the day as a mock track.
	 */
	@Test
	public void switchesFollowTheImConfigAndMockLocusFakesTheTrack() throws Exception {
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		if (!IMKernel.getInstance().isUserInitial()) {
			IMKernel.getInstance().initialUserModule(XApplication.GetLocalUser(), false);
		}
		// a debug build's start makes it, and with it the IM traffic statistics
		assertTrue(XApplication.getLastManager(TestManager.class) != null);
		assertTrue(XApplication.getManagers(IMDataPlugin.class).contains(IMDataStatistic.getInstance()));

		IMConfigManager.getInstance().setConfig("no_location", "1");
		IMConfigManager.getInstance().setConfig("force_http", "1");
		assertTrue(XLocationManager.TestNoLocation);
		assertTrue(XHttpProviderParams.ForceHttp);
		IMConfigManager.getInstance().setConfig("force_http", "0");
		assertFalse(XHttpProviderParams.ForceHttp);

		IMConfigManager.getInstance().setConfig("mock_locus", "1");
		DBStringVersion.saveVersionCode("model_select_locus", "0");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocusActivity.class)
				.putExtra("id", XApplication.GetLocalUser()).putExtra("name", "李四");
		LocusActivity act = Robolectric.buildActivity(LocusActivity.class, intent).setup().get();
		final TextView info = (TextView) act.findViewById(R.id.tvInfo);
		StartTestSupport.waitFor(() -> info.getText().toString().contains("位置点"));
		assertTrue(info.getText().toString(), info.getText().toString().contains("共8个位置点"));
		TextView pop = findText(act.getWindow().getDecorView(), "存到模拟轨迹");
		assertEquals("存到模拟轨迹\n假1", pop.getText().toString());
	}
}
