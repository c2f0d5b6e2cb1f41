/*
 * Stacks two row providers vertically for each goods item of an order detail: the goods view from
 * GoodsInfoViewProvider and a gray price line built by PriceViewProvider from the item's
 * DataContext. The price line takes the amount from the DataContext's id, and the optional
 * sin_price and price entries from nested DataContexts whose ids are shown after a yuan sign.
 */
package com.garbenor.waiqing.ui.report.order;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.view.VerticalViewProviderWrapper;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.GoodsInfoViewProvider;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A goods row of an order's detail: the goods (GoodsInfoViewProvider), then its amount (the row's
 * value), single price and subtotal (the "sin_price" and "price" DataContexts of the row's value),
 * each under the order's own name for it where it has one (the keys OrderDetailActivity sets,
 * mInfoItemAmount "amount_name" and mInfoItemSinPrice "sin_price_name").
 */
public class GoodsDetailViewProvider extends VerticalViewProviderWrapper{

	public GoodsDetailViewProvider() {
		super(buildProviders());
	}
	
	private static List<InfoItemAdapter.FillItemViewProvider> buildProviders(){
		List<InfoItemAdapter.FillItemViewProvider> list = new ArrayList<InfoItemAdapter.FillItemViewProvider>();
		list.add(new GoodsInfoViewProvider());
		list.add(new PriceViewProvider());
		return list;
	}
	
	private static class PriceViewProvider implements InfoItemAdapter.FillItemViewProvider{

		@Override
		public View getView(int position, InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent,
				InfoItemAdapter adapter) {
			// Reuses convertView only when it is already a TextView; any other view is replaced by
			// a new one.
			TextView tv = convertView instanceof TextView ? (TextView)convertView : new TextView(parent.getContext());
			int space = adapter.getUIStyleProvider().getLeftRightSpace();
			tv.setPadding(space, WUtils.dipToPixel(4), space, WUtils.dipToPixel(10));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			tv.setTextColor(WUtils.getColor(R.color.gray));
			DataContext dc = item.mDataContext;
			StringBuilder sb = new StringBuilder();
			// A null DataContext leaves the text empty instead of failing.
			if(dc != null){
				// Example: an amount id of 3, a sin_price id of 12.5 and a price id of 37.5, with
				// no custom names, give "label: 3    label: ¥12.5    label: ¥37.5", with each
				// label taken from the string resources.
				sb.append(getName(dc, "amount_name", R.string.amount))
					.append(": ").append(dc.getId());
				DataContext sinPrice = (DataContext)dc.getValue("sin_price");
				if(sinPrice != null){
					sb.append("    ").append(getName(dc, "sin_price_name", R.string.report_order_single_price))
						.append(": ¥").append(sinPrice.getId());
				}
				DataContext price = (DataContext)dc.getValue("price");
				if(price != null){
					// The subtotal has no custom-name key and always uses its string resource.
					sb.append("    ").append(WUtils.getString(R.string.report_order_subtotal))
						.append(": ¥").append(price.getId());
				}
			}
			tv.setText(sb);
			return tv;
		}
		
		private static String getName(DataContext dc, String key, int defaultNameId){
			Object name = dc.getValue(key);
			// A missing or empty custom name falls back to the default string resource.
			return name == null || TextUtils.isEmpty(name.toString()) ? WUtils.getString(defaultNameId) : name.toString();
		}
	}
}
