/*
 * Puts two entries in a MenuAdapter and wraps it in a TitleMenuViewShower. A
 * SubNameMenuInfoSelectListener writes the chosen entry's sub name into tvSort, a visibility
 * listener records whether the menu is open, and a MenuInfoActivityPlugin puts the selected id
 * under "sort". The test shows the menu and clicks position 1, which must close it, update the
 * text and change the parameter.
 */
package com.garbenor.waiqing.ui.a.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A list's sort menu: the chosen entry is selected, its short name shows where the menu opens,
 * the menu closes, and the entry's id goes with the list's requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class TitleMenuViewShowerTest {

	@Test
	public void choosingAnEntrySelectsShowsAndSendsIt() {
		BaseActivity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
		MenuAdapter adapter = new MenuAdapter();
		MenuInfo newest = new MenuInfo("1").setName("按创建时间").setSubName("最新");
		// The three-argument form gives id, name and sub name together, like the setName and
		// setSubName chain used on newest.
		MenuInfo nearest = new MenuInfo("2", "按距离", "距离");
		adapter.addItem(newest);
		adapter.addItem(nearest);
		adapter.setSelectItem(newest);
		TextView tvSort = new TextView(a);
		TitleMenuViewShower shower = new TitleMenuViewShower(adapter);
		// The listener starts from newest, so tvSort shows its sub name before any click.
		shower.addOnMenuInfoSelectListener(new SubNameMenuInfoSelectListener(tvSort, newest));
		// An array, so the anonymous listener can write the flag.
		final boolean[] visible = new boolean[1];
		shower.addMenuViewVisibleListener(new TitleMenuViewShower.MenuViewVisibleListener() {
			@Override
			public void onMenuViewVisibleChanged(boolean v) {
				visible[0] = v;
			}
		});
		MenuInfoActivityPlugin sortParam = new MenuInfoActivityPlugin("sort", shower);
		assertEquals("最新", tvSort.getText().toString());

		// The decor view is the anchor the menu opens from.
		shower.showOrHide(a.getWindow().getDecorView());
		assertTrue(shower.isMenuShowing());
		assertTrue(visible[0]);
		// Position 1 is nearest, the second entry added; the views are not needed and are passed
		// as null.
		shower.onItemClick(null, null, 1, 1);
		assertFalse(shower.isMenuShowing());
		assertFalse(visible[0]);
		assertEquals("距离", tvSort.getText().toString());
		HashMap<String, String> params = new HashMap<String, String>();
		// The plugin reads the shower's current selection and sends nearest's id "2".
		sortParam.onAddHttpParam(params);
		assertEquals("2", params.get("sort"));
	}
}
