/*
 * Lists the clients with purchase records in a pull-to-refresh list loaded through
 * "/report/clistock", where each load's params come from onAddHttpParam, so the search box's
 * trimmed text narrows the list by "name". The activity registers itself as a plugin and is then
 * handed to the pull-to-refresh plugin's param provider, which ties the list loads to that method.
 * A tapped client opens GoodsPurchaseRecordsActivity with its id, name, record count and the
 * current offline flag. Both nested adapters inflate the same row layout.
 */
package com.garbenor.waiqing.ui.report;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.ui.offline.OfflineUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

/**
 * The clients with purchase records (/report/clistock): each with how many records it has; a
 * client opens its records (GoodsPurchaseRecordsActivity). The search bar filters by client name.
 * Offline, the list comes from the downloaded records (/offline/downclientorder), and without them
 * the screen offers to download them.
 */
public class ClientPurchaseRecordsActivity extends PullToRefreshActivity implements HttpParamActivityPlugin {

	protected PurchaseRecordAdapter	mAdapter;
	private EditText				mEditTextSearch;

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.order_activity_clientpurchaserecords;
		ba.mTitleTextStringId = R.string.report_order_client_purchase_title;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner("/report/clistock",
				new SimpleGetListRunner<PurchaseRecord>("/report/clistock", PurchaseRecord.class));
		// The activity is registered before the pull-to-refresh plugin that names it as its param
		// source.
		registerPlugin(this);
		// mAdapter is passed as it stands at this point; it is assigned only in onCreateAdapter.
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdapter).setLoadEventCode("/report/clistock")
				.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(this)));
		mEditTextSearch = (EditText) findViewById(R.id.etSearch);
		mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a refresh and consumes the event; any
				// other action returns false and is left to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					startRefresh();
					return true;
				}
				return false;
			}
		});
		// The prompt needs both conditions: online, or offline with "/offline/downclientorder"
		// already downloaded, shows nothing.
		if (WUtils.isOfflineMode(this) && !OfflineManager.getInstance().isOfflineDataDownloaded("/offline/downclientorder")) {
			showNoDownloadDialog();
		}
	}

	/**
	 * Offline without downloaded purchase records: offers to download them.
	 */
	protected void showNoDownloadDialog() {
		OfflineUtils.showNoDownloadDialog(this, getString(R.string.report_purchase_records), true);
	}

	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		// mEditTextSearch is assigned only after both plugins are registered in onCreate, so an
		// earlier call finds it null and adds no filter. Trimming means a box holding only spaces
		// sends no "name" either, and the list loads unfiltered.
		String name = mEditTextSearch == null ? null : mEditTextSearch.getText().toString().trim();
		if (!TextUtils.isEmpty(name)) {
			params.put("name", name);
		}
	}

	@Override
	public ListAdapter onCreateAdapter() {
		mAdapter = new PurchaseRecordAdapter();
		return mAdapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// Any item that is not a PurchaseRecord opens nothing.
		if (item instanceof PurchaseRecord) {
			PurchaseRecord pr = (PurchaseRecord) item;
			Bundle b = new Bundle();
			b.putBoolean("offline", WUtils.isOfflineMode(this));
			// The count goes over as text, e.g. stock_num 12 becomes "12".
			GoodsPurchaseRecordsActivity.buildLaunchBundle(b, pr.getId(), pr.name, String.valueOf(pr.stock_num));
			SystemUtils.launchActivity(this, GoodsPurchaseRecordsActivity.class, b);
		}
	}

	/**
	 * A client with the number of its purchase records.
	 */
	public static class PurchaseRecord extends IDObject {
		private static final long serialVersionUID = 1L;

		public String	name;
		public int		stock_num;

		public PurchaseRecord(String id) {
			super(id);
		}
	}

	public static class PurchaseRecordAdapter extends SetBaseAdapter<PurchaseRecord> {

		/**
		 * When false, the arrow is set to GONE, so it takes no room in the row.
		 */
		public boolean mShowArrow = true;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A reused row is refilled in full below, so nothing from its previous client
				// stays on screen.
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.order_adapter_purchase_record);
			}
			PurchaseRecord pr = (PurchaseRecord) getItem(position);
			((TextView) convertView.findViewById(R.id.tvName)).setText(pr.name);
			((TextView) convertView.findViewById(R.id.tvNumber)).setText(String.valueOf(pr.stock_num));
			convertView.findViewById(R.id.ivArrow).setVisibility(mShowArrow ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	/**
	 * One row with a text; the row's item is the text itself.
	 */
	public static class SimpleHeadAdapter extends BaseAdapter {

		private final String mText;

		public SimpleHeadAdapter(String text) {
			mText = text;
		}

		@Override
		public int getCount() {
			// Always one row, whatever the text; getItem returns that text for any position.
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return mText;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.order_adapter_purchase_record);
				// tvNumber is hidden only when the row is inflated; a reused row keeps it hidden
				// because nothing here shows it again.
				convertView.findViewById(R.id.tvNumber).setVisibility(View.GONE);
			}
			((TextView) convertView.findViewById(R.id.tvName)).setText(mText);
			return convertView;
		}
	}
}
