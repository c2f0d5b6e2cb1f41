package com.garbenor.waiqing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.map.XMap;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MoreActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.locate.LocateService;
import com.garbenor.waiqing_core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * General settings from the more screen: with their functions bought, the world map is
 * switched on for the maps, and the work-time auto-locate is switched off after a warning, which
 * restarts the locate service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class GeneralSettingActivityTest {

	@After
	public void tearDown() {
		StubServer.get().store().bought.clear();
		XMap.setUseWorldMap(false);
		StartTestSupport.tearDown();
	}

	@Test
	public void theWorldMapAndTheAutoLocateSwitchesAreKept() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		StubServer.get().store().bought.add("4");
		StubServer.get().store().bought.add("123");
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		MoreActivity m = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals(m.getString(R.string.more), m.getTextViewTitle().getText().toString());
		ListView lv = (ListView) m.findViewById(R.id.lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof InfoItemAdapter.InfoItem && m.getString(R.string.setting_general).equals(((InfoItemAdapter.InfoItem) item).getId())) {
				lv.performItemClick(null, i, i);
			}
		}
		Intent next = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(next, GeneralSettingActivity.class));
		GeneralSettingActivity g = Robolectric.buildActivity(GeneralSettingActivity.class, next).setup().get();
		assertEquals(g.getString(R.string.setting_general), g.getTextViewTitle().getText().toString());

		g.findViewById(R.id.flWorldMap).performClick();
		assertTrue(XMap.isUseWorldMap());
		assertTrue(SharedPreferenceDefine.getBooleanValue("use_world_map", false));

		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		g.findViewById(R.id.flAutoLocate).performClick();
		// still on until the warning is confirmed
		assertTrue(SharedPreferenceDefine.getBooleanValue("locate_auto_start_on_worktime", true));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		assertFalse(SharedPreferenceDefine.getBooleanValue("locate_auto_start_on_worktime", true));
		Intent service = StartTestSupport.nextService(LocateService.class);
		// the restarted service asks for the company's locate settings (the user agreed to locating),
		// and stops instead of locating
		AndroidEventManager.getInstance().registerEventRunner("/locus/agree", new SimpleRunner("/locus/agree"));
		assertTrue(AndroidEventManager.getInstance().runEvent("/locus/agree").isSuccess());
		ServiceController<LocateService> c = Robolectric.buildService(LocateService.class, service).create().startCommand(0, 1);
		StartTestSupport.waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
	}
}
