package com.garbenor.waiqing.ui.report;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;

import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.SearchPlugin;
import com.garbenor.waiqing_core.R;

import java.util.Collection;
import java.util.HashMap;

/**
 * Searches the clients with purchase records by name (/report/clistock, "name"); each found
 * client is shown as the purchase record list shows it (order_adapter_purchase_record) (with its number of records) and is the
 * clicked item (a ClientPurchaseRecordsActivity.PurchaseRecord).
 */
public class PurchaseRecordSearchPlugin extends SearchPlugin{

	public PurchaseRecordSearchPlugin() {
		super(new SearchInterface() {
			@Override
			public String getSearchEventCode() {
				return "/report/clistock";
			}
			
			@Override
			public HashMap<String, String> buildSearchValues(String value) {
				HashMap<String, String> values = new HashMap<String, String>();
				values.put("name", value);
				return values;
			}
			
			@Override
			public BaseUserAdapter createSearchAdapter() {
				return new PurchaseRecordSearchAdapter();
			}
		});
	}
	
	/**
	 * The search list's adapter: it holds the found records (SearchPlugin puts the search's results
	 * in it whatever their class) and draws each as the purchase record list does.
	 */
	private static class PurchaseRecordSearchAdapter extends BaseUserAdapter{
		
		/**
		 * The records as they are (no users and departments to index).
		 */
		@Override
		public <T extends BaseUser> void replaceAll(Collection<T> collection) {
			mListObject.clear();
			if(collection != null){
				mListObject.addAll(collection);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public <T extends BaseUser> void addAll(Collection<T> collection) {
			mListObject.addAll(collection);
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.order_adapter_purchase_record);
			}
			ClientPurchaseRecordsActivity.PurchaseRecord pr = (ClientPurchaseRecordsActivity.PurchaseRecord)getItem(position);
			((TextView) convertView.findViewById(R.id.tvName)).setText(pr.name);
			((TextView) convertView.findViewById(R.id.tvNumber)).setText(String.valueOf(pr.stock_num));
			return convertView;
		}
	}
}
