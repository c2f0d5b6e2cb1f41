package com.garbenor.waiqing.ui.a.report.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.report.table.model.TableRowData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Table-mode reports: a table field's rows come back from the row editor, the table
 * shows a page of them with its page buttons, and the form posts all rows as a JSON array under the
 * table's schema name.
 */
@RunWith(RobolectricTestRunner.class)
public class TableFieldsItemTest {

	public static class GoodsTableFillActivity extends FillActivity {
		@Override
		protected void onAddFieldsItem() {
			// the company's table field, made by the custom fields' creator of its type
			try {
				CustomFields cf = JsonParseUtils.buildObject(CustomFields.class, new JSONObject("{\"name\":\"goods_rows\","
						+ "\"type\":\"table\",\"alias\":\"陈列明细\",\"is_use\":true,\"page_size\":2,\"columns\":["
						+ "{\"col_name\":\"goods\",\"alias\":\"商品\",\"type\":\"input\",\"sort\":1},"
						+ "{\"col_name\":\"qty\",\"alias\":\"数量\",\"type\":\"input\",\"sort\":2}]}"));
				CustomFieldsManager.getInstance().createCustomFieldsItem(cf, "goods_table").addToBuild(this);
			} catch (org.json.JSONException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static View tableView(GoodsTableFillActivity a) {
		ListView lv = a.getListView();
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			if (o instanceof InfoItemAdapter.InfoItem && "goods_table".equals(((InfoItemAdapter.InfoItem) o).getId())) {
				View v = adapter.getView(i, null, lv);
				v.measure(0, 0);
				return v;
			}
		}
		throw new AssertionError("no table row");
	}

	private static int shownRows(View table) {
		HorizontalScrollView sv = (HorizontalScrollView) ((ViewGroup) table).getChildAt(2);
		return ((RecyclerView) sv.getChildAt(0)).getAdapter().getItemCount() - 1;
	}

	@Test
	public void rowsFromTheEditorArePagedAndPostedUnderTheSchemaName() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsTableFillActivity.class).putExtra("fun_id", "22");
		GoodsTableFillActivity a = Robolectric.buildActivity(GoodsTableFillActivity.class, intent).setup().get();
		View table = tableView(a);
		((ViewGroup) table).getChildAt(4).performClick();
		Intent edit = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(edit, TableRowEditActivity.class));

		for (String[] r : new String[][] {{"矿泉水", "12"}, {"橙汁", "6"}, {"可乐", "24"}}) {
			TableRowData row = new TableRowData();
			row.put("goods", r[0]);
			row.put("qty", r[1]);
			Intent result = new Intent().putExtra("result_field_id", "goods_table").putExtra("result_row_index", -1)
					.putExtra("result_row_data", row);
			shadowOf(a).receiveResult(edit, Activity.RESULT_OK, result);
		}

		table = tableView(a);
		assertEquals("陈列明细", ((TextView) ((ViewGroup) table).getChildAt(0)).getText().toString().replace("*", ""));
		assertEquals(2, shownRows(table));
		LinearLayout pages = (LinearLayout) ((HorizontalScrollView) ((ViewGroup) table).getChildAt(3)).getChildAt(0);
		assertEquals(2, pages.getChildCount());
		pages.getChildAt(1).performClick();
		assertEquals("the second page holds the third row", 1, shownRows(table));

		JSONArray posted = new JSONArray(a.buildHttpValues().get("goods_rows"));
		assertEquals(3, posted.length());
		JSONObject last = posted.getJSONObject(2);
		assertEquals("可乐", last.getString("goods"));
		assertEquals("24", last.getString("qty"));
	}

	// a table without page_size is not paged, so all its rows are shown
	@Test
	public void aTableWithoutPagingShowsAllItsRows() {
		TableFieldsItem item = new TableFieldsItem("goods_table").setIsPagination(false);
		for (int i = 0; i < 11; i++) {
			item.addRow(new TableRowData());
		}
		assertEquals(11, item.getCurrentPageRows().size());
	}
}
