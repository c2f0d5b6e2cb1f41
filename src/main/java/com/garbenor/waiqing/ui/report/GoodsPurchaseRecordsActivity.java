/*
 * Loads one client's records from "/report/goodsrecord" into a pull-to-refresh list. The client
 * comes from the intent: buildLaunchBundle's keys first, else "cli_id" and "cli_name" (see extra).
 * Since the activity is registered as a plugin and given to the pull-to-refresh plugin's param
 * provider, onAddHttpParam supplies the client id, data type and sort for the list loads.
 */
package com.garbenor.waiqing.ui.report;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

/**
 * The purchase records of one client (/report/goodsrecord), newest first: each goods with its
 * number, price and time.
 */
public class GoodsPurchaseRecordsActivity extends PullToRefreshActivity implements HttpParamActivityPlugin {

	private RecordAdapter mAdapter;

	/**
	 * The client (id, name) and how many records it has (stock_num, may be "").
	 */
	public static Bundle buildLaunchBundle(Bundle b, String cliId, String name, String stockNum) {
		// extra() reads "id" and "name" before their fallback keys, so these win when both are
		// present.
		b.putString("id", cliId);
		b.putString("name", name);
		b.putString("stock_num", stockNum);
		return b;
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
		// The title is null when the intent carries neither "name" nor "cli_name".
		ba.mTitleText = extra("name", "cli_name");
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner("/report/goodsrecord",
				new SimpleGetListRunner<GoodsPurchaseRecords>("/report/goodsrecord", GoodsPurchaseRecords.class));
		registerPlugin(this);
		// mAdapter is passed as it stands at this point; it is assigned only in onCreateAdapter.
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdapter).setLoadEventCode("/report/goodsrecord")
				.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(this)));
	}

	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		// Sent as null if the intent has neither "id" nor "cli_id".
		params.put("cli_id", extra("id", "cli_id"));
		String type = getIntent().getStringExtra("data_type");
		// The intent's "data_type" is sent as given, else "1"; "sort" is always "1".
		params.put("data_type", type == null ? "1" : type);
		params.put("sort", "1");
	}

	/**
	 * The client's id or name: by buildLaunchBundle's key, or as a store inspection hands it
	 * (cli_id, cli_name).
	 */
	private String extra(String key, String inspectionKey) {
		String v = getIntent().getStringExtra(key);
		// Only a missing (null) value falls back; an empty string under the first key is returned
		// as is.
		return v == null ? getIntent().getStringExtra(inspectionKey) : v;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		mAdapter = new RecordAdapter();
		return mAdapter;
	}

	/**
	 * A purchase record of a client: the goods (mer_id, name), its number and price, and when.
	 */
	public static class GoodsPurchaseRecords extends IDObject {
		private static final long serialVersionUID = 1L;

		public String	cli_id;
		public String	mer_id;
		public String	name;
		public String	num;
		public String	price;
		/**
		 * Shown by the adapter through DateFormatUtils.formatBarsYMdHm.
		 */
		public long		time;

		public GoodsPurchaseRecords(String id) {
			super(id);
		}
	}

	private static class RecordAdapter extends SetBaseAdapter<GoodsPurchaseRecords> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.order_adapter_purchase_goods);
			}
			GoodsPurchaseRecords r = (GoodsPurchaseRecords) getItem(position);
			((TextView) convertView.findViewById(R.id.tvName)).setText(r.name);
			((TextView) convertView.findViewById(R.id.tvNumber)).setText(parent.getContext().getString(
					R.string.report_purchase_number_price, r.num, r.price));
			((TextView) convertView.findViewById(R.id.tvTime)).setText(DateFormatUtils.formatBarsYMdHm(r.time));
			return convertView;
		}
	}
}
