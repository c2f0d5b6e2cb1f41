package com.garbenor.waiqing.ui.a.extention.customfields;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A custom field's options are listed and the one tapped comes back as the field's value. */
@RunWith(RobolectricTestRunner.class)
public class CustomFieldsSelectActivityTest {

	@Test
	public void theTappedOptionIsReturned() {
		CustomFields cf = new CustomFields();
		cf.name = "level";
		cf.type = "select";
		cf.content = "[{\"id\":\"1\",\"name\":\"大客户\"},{\"id\":\"2\",\"name\":\"小客户\"}]";
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomFieldsSelectActivity.class).putExtra("custom_fields", cf);
		CustomFieldsSelectActivity a = Robolectric.buildActivity(CustomFieldsSelectActivity.class, i).setup().get();
		ListView lv = a.getLevelInfos().get(0).getListView();
		int first = lv.getHeaderViewsCount();
		assertEquals(2, lv.getAdapter().getCount() - first - lv.getFooterViewsCount());
		lv.performItemClick(null, first + 1, 0);
		DataContext result = (DataContext) shadowOf(a).getResultIntent().getSerializableExtra("result");
		assertEquals("2", result.getId());
		assertEquals("小客户", result.showString);
	}
}
