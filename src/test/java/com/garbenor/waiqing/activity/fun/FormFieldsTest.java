package com.garbenor.waiqing.activity.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.editactivity.EditActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsDataLoader;
import com.garbenor.waiqing.ui.a.fieldsitem.FillNoWhenNoOptionFillItemHandler;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing_core.R;



import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Form fields: a typed field is edited on its own screen; a field's loader holds the
 * values of a draft until it ends; a choice the server offers no options for needn't be filled.
 */
@RunWith(RobolectricTestRunner.class)
public class FormFieldsTest {

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	static boolean sUseLoader;
	static FieldsDataLoader sLoader;

	/** A form with a typed title; with sUseLoader its loader (sLoader) starts when it is built and waits. */
	public static class LoaderFillActivity extends FillActivity {
		@Override
		protected void onAddFieldsItem() {
			sLoader = !sUseLoader ? null : new FieldsDataLoader(this) {
				@Override
				public void onLoadFieldsData() {
				}
			};
			new SimpleFieldsItem("title", "标题").setUseEdit().setCanEmpty(false)
					.setValuesDataContextCreator(new SimpleValuesDataContextCreator("title"))
					.setFieldsDataLoader(sLoader).addToBuild(this);
		}
	}

	/** A form with a required type chosen from the options the server lists under the "url" extra. */
	public static class TypeFillActivity extends FillActivity {
		@Override
		protected void onAddFieldsItem() {
			String url = getIntent().getStringExtra("url");
			new SimpleFieldsItem("type", "类型").setCanEmpty(false).setFillInfoBuilder(new FillInfoBuilder()
					.launchProvider(ChooseItemActivity.buildChooseItemLaunchProvider(url))
					.idPlugin(new FillNoWhenNoOptionFillItemHandler(url))).addToBuild(this);
		}
	}

	static Intent form(Class<? extends Activity> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("fun_id", "3");
	}

	@Test
	public void aTypedFieldIsEditedOnItsOwnScreen() {
		sUseLoader = false;
		LoaderFillActivity a = Robolectric.buildActivity(LoaderFillActivity.class, form(LoaderFillActivity.class)).setup().get();
		a.requestLaunchInfoItem("title", null);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("标题", edit.getStringExtra("id"));
		EditActivity e = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
		((EditText) e.findViewById(R.id.et)).setText("  周报 ");
		e.finish();
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		assertEquals("周报", a.getDataContext("title").showString);
		assertNull(a.findEmptyInfoItemId());
	}

	@Test
	public void theDraftWaitsForTheFieldsLoader() {
		sUseLoader = true;
		BaseItem draft = new BaseItem("d1");
		draft.mPropertys.put("title", "草稿标题");
		Intent i = form(LoaderFillActivity.class).putExtra("draft", draft);
		LoaderFillActivity a = Robolectric.buildActivity(LoaderFillActivity.class, i).setup().get();
		assertEquals(true, sLoader.isLoading());
		assertNull(a.getDataContext("title"));
		sLoader.setLoadFieldsDataEnd();
		assertEquals("草稿标题", a.getDataContext("title").showString);
	}

	@Test
	public void aChoiceWithoutOptionsNeedntBeFilled() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.login("admin", "123456");
		TypeFillActivity a = Robolectric.buildActivity(TypeFillActivity.class,
				form(TypeFillActivity.class).putExtra("url", "/photo/typelist")).setup().get();
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals("type", a.findEmptyInfoItemId());
		// a page past the last lists none
		TypeFillActivity b = Robolectric.buildActivity(TypeFillActivity.class,
				form(TypeFillActivity.class).putExtra("url", "/photo/typelist?page=9")).setup().get();
		StartTestSupport.waitFor(() -> b.findEmptyInfoItemId() == null);
	}

	// the pickers list what the server offers (the warehouses, the photo types)
	@Test
	public void thePickersListTheServersOptions() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.login("admin", "123456");
		ChooseItemActivity types = Robolectric.buildActivity(ChooseItemActivity.class,
				form(ChooseItemActivity.class).putExtra("url", "/photo/typelist")).setup().get();
		com.garbenor.waiqing.ui.report.order.SelectStorehouseActivity houses = Robolectric.buildActivity(
				com.garbenor.waiqing.ui.report.order.SelectStorehouseActivity.class,
				form(com.garbenor.waiqing.ui.report.order.SelectStorehouseActivity.class)).setup().get();
		StartTestSupport.waitFor(() -> types.getListView() != null && types.getListView().getAdapter() != null
				&& types.getListView().getAdapter().getCount() > 0);
		StartTestSupport.waitFor(() -> houses.getListView() != null && houses.getListView().getAdapter() != null
				&& houses.getListView().getAdapter().getCount() > 0);
	}
}
