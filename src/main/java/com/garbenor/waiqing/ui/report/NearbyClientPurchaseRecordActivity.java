/*
 * Lists nearby clients that have orders and routes taps to their purchase records. Pull-to-refresh
 * loads the company list through a runner registered on the nearby-client URL, with request
 * parameters supplied by the location, company and have_order plugins. A search plugin works
 * alongside it, and its result rows are PurchaseRecord items parsed from /report/clistock.
 * onItemClick tells apart a nearby Company, the history heading and a search result by the item's
 * type, and opens a screen for each.
 */
package com.garbenor.waiqing.ui.report;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing.ui.LocationHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.SimpleHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.SearchPlugin;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.clientmanage.CompanyHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.text.DecimalFormat;

public class NearbyClientPurchaseRecordActivity extends PullToRefreshActivity {
	
	private NearbyCompanyAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Search results arrive as PurchaseRecord items, and this runner parses the list from that
		// path into that type.
		mEventManager.registerEventRunner("/report/clistock", 
				new SimpleGetListRunner("/report/clistock", ClientPurchaseRecordsActivity.PurchaseRecord.class));
		
		final String nearbyUrl = ClientManageUtils.getUrlProvider("9").ClientNearby;
		// The load code is the nearby URL plus "_goods". The pull-to-refresh plugin loads by this
		// code, while the runner fetches from the plain URL and parses Company items.
		final String loadEventCode = nearbyUrl + "_goods";
		mEventManager.registerEventRunner(loadEventCode, 
				new SimpleGetListRunner(nearbyUrl, Company.class));
		
		registerPlugin(new LocationHttpParamActivityPlugin());
		registerPlugin(new CompanyHttpParamActivityPlugin(this));
		// Adds the fixed parameter have_order=1 to the load requests.
		registerPlugin(new SimpleHttpParamActivityPlugin("have_order", "1"));
		
		setNoResultText(WUtils.buildNoResultTextByTitle(mTextViewTitle));
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdapter).setLoadEventCode(loadEventCode)
				.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(this)));
		
		// Passing this activity as listener sends taps on search results to onItemClick, where
		// they match the PurchaseRecord branch.
		SearchPlugin searchPlugin = new PurchaseRecordSearchPlugin().setOnItemClickListener(this);
		registerPlugin(searchPlugin);
		searchPlugin.getContentStatusViewProvider()
				.setNoResultText(getString(R.string.search_no_result));
		searchPlugin.getEditText().setHint(R.string.search_client);
		searchPlugin.setFastSearch();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.order_activity_clientpurchaserecords;
		baseAttribute.mTitleTextStringId = R.string.report_order_client_purchase_title;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// Section order: a 10 dp blank spacer, a heading row with the history-client text, then
		// the nearby company list.
		SectionAdapter adapter = new SectionAdapter();
		int xdp10 = WUtils.dipToPixel(10);
		adapter.addSection(new BlankAdapter(xdp10));
		
		adapter.addSection(new ClientPurchaseRecordsActivity.SimpleHeadAdapter(getString(R.string.report_order_history_client)));
		
		mAdapter = new NearbyCompanyAdapter();
		adapter.addSection(mAdapter);
		return adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// 附近 客户:
		if(item instanceof Company) {
			Company company = (Company) item;
			Bundle b = new Bundle();
			// A nearby company has no stock figure, so an empty string is passed where a search
			// result passes its stock_num.
			GoodsPurchaseRecordsActivity.buildLaunchBundle(b, company.getId(), company.getName(),"");
			SystemUtils.launchActivity(this, GoodsPurchaseRecordsActivity.class, b);
		// 历史 客户
		} else if(item instanceof String) {
			// The history screen receives this activity's own launch extras. If the activity was
			// started without extras, the tap does nothing.
			Bundle b = getIntent().getExtras();
			if (null != b) {
				SystemUtils.launchActivity(this, ClientPurchaseRecordsActivity.class, b);
			}
		// 搜索 客户
		} else if(item instanceof ClientPurchaseRecordsActivity.PurchaseRecord) {
			ClientPurchaseRecordsActivity.PurchaseRecord pr = (ClientPurchaseRecordsActivity.PurchaseRecord) item;
			Bundle b = new Bundle();
			GoodsPurchaseRecordsActivity.buildLaunchBundle(b, pr.getId(), pr.name,"" + pr.stock_num);
			SystemUtils.launchActivity(this, GoodsPurchaseRecordsActivity.class, b);
		}
	}
	
	/**
	 * Rows come from Company items, showing the name and a distance line.
	 */
	private static class NearbyCompanyAdapter extends SetBaseAdapter<Company> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row setup happens only when a view is inflated, since recycled views keep it: no
			// drawable on the info text, the code hidden and a grey arrow in place of the check
			// mark. The name and distance below are bound on every call.
			if(convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.company_adapter_list);
				
				TextView tv = (TextView) convertView.findViewById(R.id.tvInfo);
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				convertView.findViewById(R.id.tvCode).setVisibility(View.GONE);
				((ImageView)convertView.findViewById(R.id.ivCheck)).setImageResource(R.drawable.gen2_arrow_gray);
			}
			Company company = (Company) getItem(position);
			
			TextView tvName = (TextView)convertView.findViewById(R.id.tvName);
			TextView tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
			tvName.setText(company.company);
			// Distances under 1000 are shown as metres unchanged, so 999 shows as 999. Larger ones
			// are divided by 1000 and formatted with one decimal, so 1530 becomes "1.5".
			if (company.distance < 1000){
				tvInfo.setText(parent.getContext().getString(R.string.clientmanage_within_metre, company.distance));
			} else {
				tvInfo.setText(parent.getContext().getString(R.string.clientmanage_within_kilometre, 
						new DecimalFormat("0.0").format(company.distance / 1000F)));
			}
			return convertView;
		}
		
	}

}
