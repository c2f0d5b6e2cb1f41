/*
 * Lists the deliveries awaiting arrival. A SimpleGetListRunner loads ArrivalWait items from
 * /distribution/deliverylist/orderdelivelist, and a SimplePullToRefreshPlugin pushes that event
 * with values WUtils builds for this screen, then fills the WaitAdapter. A row whose delivery
 * person is the local user shows the tvDelive view and, when tapped, opens ArrivalOkActivity with
 * the item's id. The screen listens for /distribution/deliveryup/arrivalsureadd and refreshes the
 * list when that event succeeds, so a confirmed arrival is reloaded from the server.
 */
package com.garbenor.waiqing.ui.report.arrival;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * The deliveries awaiting arrival ("/distribution/deliverylist/orderdelivelist"): each shipped
 * order with its number, goods count and delivery person; the delivery person's own open their
 * arrival confirmation (ArrivalOkActivity), which takes them off the list.
 */
public class ArrivalWaitActivity extends PullToRefreshActivity {

	/**
	 * A delivery awaiting arrival: its order's number (code), goods count and delivery person.
	 */
	public static class ArrivalWait extends IDObject {
		private static final long serialVersionUID = 1L;

		public String	code;
		public int		total_num;
		/**
		 * Compared with the local user both to show the tvDelive mark and to decide whether a tap
		 * opens the confirmation.
		 */
		public String	delive_id;
		public String	delive_name;
		public String	cli_id;
		public String	cli_name;

		public ArrivalWait(String id) {
			super(id);
		}
	}

	private WaitAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner("/distribution/deliverylist/orderdelivelist",
				new SimpleGetListRunner<ArrivalWait>("/distribution/deliverylist/orderdelivelist", ArrivalWait.class));
		// The plugin pushes the list event on each load and asks the provider for its parameters
		// every time, so the values are built anew for each load.
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdapter)
				.setLoadEventCode("/distribution/deliverylist/orderdelivelist")
				.setLoadEventParamProvider(new SimplePullToRefreshPlugin.LoadEventParamProvider() {
					@Override
					public Object buildLoadEventParam(SimplePullToRefreshPlugin plugin) {
						return WUtils.buildHttpValuesByPlugin(ArrivalWaitActivity.this);
					}
				}));
		// Lets this screen receive the confirmation's result in onEventRunEnd.
		addAndManageEventListener("/distribution/deliveryup/arrivalsureadd");
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.report_arrival_wait;
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return mAdapter = new WaitAdapter();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// Only the delivery person named on the item may confirm; a tap by anyone else goes no
		// further than super.
		if(item instanceof ArrivalWait && IMKernel.isLocalUser(((ArrivalWait) item).delive_id)){
			ArrivalOkActivity.launch(this, ((ArrivalWait) item).getId());
		}
	}

	@Override
	public void onEventRunEnd(com.garbenor.core.Event event) {
		super.onEventRunEnd(event);
		// A failed confirmation leaves the list as it is.
		if(event.isEventCode("/distribution/deliveryup/arrivalsureadd") && event.isSuccess()){
			startRefresh();
		}
	}

	private class WaitAdapter extends SetBaseAdapter<ArrivalWait>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				// A row's views are inflated only when there is no recycled view; the @ViewInject
				// ids bind its TextViews into the holder, which is kept in the view's tag.
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.payment_dialog_adapter_delive);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			ArrivalWait wait = (ArrivalWait) getItem(position);
			holder.mTextViewOrderNum.setText(wait.code);
			holder.mTextViewNum.setText(WUtils.getString(R.string.client_stock_num, String.valueOf(wait.total_num)));
			holder.mTextViewPostman.setText(WUtils.getString(R.string.report_delivery_staff) + ": " + wait.delive_name);
			// INVISIBLE rather than GONE keeps the space, so rows look the same whoever the
			// delivery person is.
			holder.mTextViewDelive.setVisibility(IMKernel.isLocalUser(wait.delive_id) ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}

	private static class ViewHolder{
		@ViewInject(idString="tvOrderNum")
		TextView mTextViewOrderNum;
		@ViewInject(idString="tvNum")
		TextView mTextViewNum;
		@ViewInject(idString="tvPostman")
		TextView mTextViewPostman;
		@ViewInject(idString="tvDelive")
		TextView mTextViewDelive;
	}
}
