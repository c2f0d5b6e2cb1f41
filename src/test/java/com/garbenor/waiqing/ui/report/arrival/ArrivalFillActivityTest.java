package com.garbenor.waiqing.ui.report.arrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garbenor.core.Event;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Reporting goods arrival: the client chosen, its approved orders with goods still to
 * arrive are listed; the order checked, its goods are reported arrived (/reportups/arrivaladd,
 * the order's rows in "data" with the undelivered count) and the order is no longer offered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ArrivalFillActivityTest {

	private String mBase;

	@Before
	public void setUp() throws Exception {
		mBase = StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}


	/** The row of the client's order on the form, or null. */
	private static View orderRow(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			if (o instanceof InfoItemAdapter.InfoItem && ((InfoItemAdapter.InfoItem) o).getId().startsWith("order-")) {
				return adapter.getView(i, null, lv);
			}
		}
		return null;
	}

	private ArrivalFillActivity open() {
		// opened from the client
		Intent intent = new Intent(WQApplication.getApplication(), ArrivalFillActivity.class).putExtra("fun_id", "16")
				.putExtra("cli_id", "501").putExtra("cli_name", "华联超市（朝阳店）");
		ArrivalFillActivity a = Robolectric.buildActivity(ArrivalFillActivity.class, intent).setup().get();
		// the goods received, a picture already on the server
		a.setDataContextUpdateUI("pics", PhotoFieldsItem.buildFindResult(Arrays.asList(mBase + "/files/1/goods.jpg")));
		return a;
	}

	@Test
	public void theCheckedOrdersGoodsArriveAsTypedAndWhatIsLeftStaysListed() throws Exception {
		Event add = StartTestSupport.post("/reportups/orderadd", "cli_id", "501",
				"data", "[{\"mer_id\":\"801\",\"price\":\"72\",\"amount\":\"2\"},{\"mer_id\":\"803\",\"price\":\"45.5\",\"amount\":\"1\"}]");
		String orderId = ((JSONObject) add.getReturnParamAtIndex(0)).getString("id");
		assertTrue(StartTestSupport.post("/report/approveorder", "id", orderId).isSuccess());

		final ArrivalFillActivity a = open();
		final ListView lv = a.getListView();
		StartTestSupport.waitFor(() -> orderRow(lv) != null);
		View row = orderRow(lv);
		row.findViewById(R.id.ivCheck).performClick();
		assertTrue(ArrivalFillActivity.tvSubmit.isEnabled());
		// the row names the order's taker and each goods line its standard
		assertTrue(((TextView) row.findViewById(R.id.tvContactDate)).getText().toString().startsWith("张经理, "));
		row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, 1080, row.getMeasuredHeight());
		View line = ((RecyclerView) row.findViewById(R.id.ryViGoods)).getChildAt(0);
		assertEquals("矿泉水 550ml*24", ((TextView) line.findViewById(R.id.tvName)).getText().toString());
		// one of the two 矿泉水 arrived; the quantity typed outlives the row being drawn again
		((TextView) line.findViewById(R.id.tvInfo)).setText("1");
		orderRow(lv);
		ArrivalFillActivity.tvSubmit.performClick();
		StartTestSupport.waitFor(() -> a.isFinishing());

		Event list = StartTestSupport.post("/reportlist/arrivallist", "cli_id", "501");
		JSONObject report = ((JSONObject) list.getReturnParamAtIndex(0)).getJSONArray("list").getJSONObject(0);
		JSONArray rows = report.getJSONArray("data");
		assertEquals(2, rows.length());
		assertEquals("1", rows.getJSONObject(0).getString("arrival_number"));
		assertFalse(rows.getJSONObject(0).has("deliver_complete"));
		assertEquals("1", rows.getJSONObject(1).getString("arrival_number"));
		assertTrue(rows.getJSONObject(1).getBoolean("deliver_complete"));

		// the order stays offered with what has not arrived
		Event undelivered = StartTestSupport.post("order/report/UndeliveredInfo", "cli_id", "501");
		JSONArray left = ((JSONObject) undelivered.getReturnParamAtIndex(0)).getJSONArray("order_info");
		assertEquals(1, left.length());
		assertEquals(1, left.getJSONObject(0).getJSONArray("goods_info").getJSONObject(0).getInt("delivered_num"));
		assertEquals(1, left.getJSONObject(0).getJSONArray("goods_info").length());
	}
}
