package com.garbenor.waiqing.activity.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing_core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A form of a function opens with its fields; submitting with a required field empty is refused
 * with the form's own message naming the field, and a filled one lets the submit go on.
 */
@RunWith(RobolectricTestRunner.class)
public class FillActivityTest {

	/** A form with one required text field and one optional. */
	public static class NoteFillActivity extends FillActivity {
		@Override
		protected void onAddFieldsItem() {
			new SimpleFieldsItem("title", "标题").setUseEdit().setCanEmpty(false).addToBuild(this);
			new SimpleFieldsItem("remark", "备注").setUseEdit().setCanEmpty(true).addToBuild(this);
		}
	}

	// 25
	@Test
	public void requiredFieldIsRefusedOnSubmit() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteFillActivity.class)
				.putExtra("fun_id", "3");
		NoteFillActivity activity = Robolectric.buildActivity(NoteFillActivity.class, intent).setup().get();
		assertEquals("title", activity.findEmptyInfoItemId());

		assertFalse(activity.requestSubmit());
		assertEquals(activity.getString(R.string.fill_empty_toast, "标题"), ShadowToast.getTextOfLatestToast());

		activity.setDataContext("title", new DataContext("周报", "周报"));
		assertNull(activity.findEmptyInfoItemId());
		assertTrue(activity.requestSubmit());
	}
}
