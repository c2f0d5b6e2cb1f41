/*
 * Lists nearby companies with pull-to-refresh so the user can pick them, sharing selection state
 * with CompanyChooseTabActivity through its SelectableProvider. onCreate registers location,
 * company and choose plugins and wires a list runner under the nearby-client code, whose results
 * are parsed into Company objects for NearbyCompanyAdapter. Each row shows the name, an optional
 * template name, the distance and a check icon reflecting the shared selection.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.choose.NotifyAdapterSelectObserver;
import com.garbenor.common.choose.SelectableProvider;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.wrapper.GraySeperatorAutoTopAdapterWrapper;
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing.ui.LocationHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.text.DecimalFormat;

public class CompanyChooseNearbyActivity extends PullToRefreshActivity {
	
	private SelectableProvider<Company> mProvider;
	private NearbyCompanyAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProvider = CompanyChooseTabActivity.getChooseProvider(this);
		// The observer and the refresh plugin below both take mAdapter, which onCreateAdapter
		// assigns; it must have run by this point or they receive null.
		mProvider.addSelectObserver(new NotifyAdapterSelectObserver<Company>(mAdapter));
		
		registerPlugin(new LocationHttpParamActivityPlugin().setWrapPlugin(mPullToRefreshPlugin).setIsLocationFailRefreshBreak(true));
		registerPlugin(new CompanyHttpParamActivityPlugin(this));
		registerPlugin(new CompanyChooseTabActivity.CompanyChoosePlugin());
		
		// The same code is the runner's event key and the refresh plugin's load event, which ties
		// each pull or load to this request.
		String code = CompanyChooseTabActivity.getUrlProvider(this).ClientNearby;
		mEventManager.registerEventRunner(code, new SimpleGetListRunner(
				code, Company.class));
		
		setNoResultText(WUtils.buildNoResult(getString(R.string.clientmanage_nearby_client)));
		SimplePullToRefreshPlugin spr = new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdapter);
		spr.setLoadEventCode(code).setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(this));
		registerPlugin(spr);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// mAdapter keeps the inner adapter, so data and notifications go to it while the wrapper
		// is what the list displays.
		mAdapter = new NearbyCompanyAdapter();
		return new GraySeperatorAutoTopAdapterWrapper(mAdapter); 
	}
	
	private class NearbyCompanyAdapter extends SetBaseAdapter<Company>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Done only on inflation: recycled rows keep the cleared drawables and the hidden code
			// view.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.company_adapter_list);
				TextView tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
				tvInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				convertView.findViewById(R.id.tvCode).setVisibility(View.GONE);
			}
			Company company = (Company) getItem(position);
			TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
			TextView tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
			ImageView ivCheck = (ImageView) convertView.findViewById(R.id.ivCheck);
			
			SpannableStringBuilder ssbName = new SpannableStringBuilder();
			if(company.company != null){
				ssbName.append(company.company);
			}
			String templetName = company.getPropertys().getStringValue("templet_name");
			// A non-empty templet_name is appended as " (name)", and the spans cover only the
			// parenthesised part, from index to the end. For example, "Acme" with "Retail" gives
			// spans over characters 5 to 13.
			if(!TextUtils.isEmpty(templetName)){
				ssbName.append(" ");
				int index = ssbName.length();
				ssbName.append("(").append(templetName).append(")");
				ssbName.setSpan(new RelativeSizeSpan(0.8f), index, ssbName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssbName.setSpan(new ForegroundColorSpan(-8747110), index, ssbName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tvName.setText(ssbName);
			// Below 1000 the distance goes into the metre string; otherwise it is divided by 1000
			// and formatted to one decimal, e.g. 1530 becomes "1.5" in the kilometre string.
			if(company.distance < 1000){
				String strDistance = parent.getContext().getString(R.string.clientmanage_within_metre, company.distance);
				tvInfo.setText(strDistance);
			}else{
				DecimalFormat df = new DecimalFormat("0.0");
				String strDistance = parent.getContext().getString(R.string.clientmanage_within_kilometre,
						df.format((float)company.distance / 1000));
				tvInfo.setText(strDistance);
			}
			// Selection is read from the shared provider on every bind, since a recycled view can
			// come from another position.
			CompanyChooseTabActivity.updateSelectStatus(company, ivCheck, mProvider);
			return convertView;
		}
	}
}
