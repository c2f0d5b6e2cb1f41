package com.garbenor.waiqing.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.StartActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.settings.MoreTabBasePlugin;
import com.garbenor.waiqing.settings.MoreTabLoadPlugin;
import com.garbenor.waiqing_core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class MoreActivityTest {

	/** A function of the login's tree (111) with its parts on the "more" tab and screen. */
	static class MoreFunction extends FunctionConfiguration {
		MoreFunction() {
			super("111", StartActivity.class);
		}

		@Override
		protected void onLoad() {
			manageFunIdPlugin("111", new MoreTabBasePlugin() {
				@Override
				public void onMainTabLoadFinish(MoreTabLoadPlugin plugin) {
					plugin.addUnreadNumberTipItem("tip");
					plugin.setUnreadNumber("tip", 3);
				}
			});
			manageFunIdPlugin("111", new MoreActivityAddInfoItemPlugin() {
				@Override
				public void onConfig(SectionAdapter adapter, MoreActivity activity) {
					MoreActivity.MoreAdapter more = new MoreActivity.MoreAdapter();
					more.addItem(InfoItemAdapter.InfoItem.build("fun_row", "功能设置"));
					adapter.addSection(more);
				}
			});
		}
	}

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		// in the place of the app's own function 111 (the home screen's registry), given back after
		mOwn = WQApplication.getFunctionInfo("111");
		WQApplication.registerFunctionInfo(R.string.more, 0, 0, new MoreFunction());
	}

	private com.garbenor.waiqing.function.FunctionInfo mOwn;

	@After
	public void tearDown() {
		if (mOwn != null) {
			WQApplication.registerFunctionInfo(mOwn.mNameResId, mOwn.mResId, mOwn.mFolderIcon, mOwn.getFunctionConfiguration());
		}
		StubServer.get().store().bought.clear();
		StartTestSupport.tearDown();
	}

	private static ViewGroup moreTab(MainActivity a) {
		ViewGroup tabs = (ViewGroup) a.findViewById(R.id.llTabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
			if ("更多".contentEquals(((TextView) tab.getChildAt(0)).getText())) {
				return tab;
			}
		}
		return null;
	}

	private static Object row(MoreActivity m, String id) {
		ListView lv = (ListView) m.findViewById(R.id.lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof InfoItemAdapter.InfoItem && id.equals(((InfoItemAdapter.InfoItem) item).getId())) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void theMoreTabShowsOnlyBoughtFunctionsPartsAndOpensTheMoreScreen() throws Exception {
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup tab = moreTab(a);
		assertEquals(View.GONE, tab.getChildAt(1).getVisibility());
		MoreActivity m = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertNull(row(m, "fun_row"));
		assertNotNull(row(m, "设置"));

		// bought (marked by the test): its unread number on the tab, its row on the screen
		StubServer.get().store().bought.add("111");
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		tab = moreTab(a);
		assertEquals("3", ((TextView) tab.getChildAt(1)).getText().toString());
		tab.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StartTestSupport.isOf(shadowOf(a).getNextStartedActivity(), MoreActivity.class));
		m = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertNotNull(row(m, "fun_row"));
	}
}
