/*
 * Totals the returned merchandise across a return report's loaded sub-data and appends one summary
 * group to the adapter. When the sub-data group finishes loading, the quantities and the
 * quantity-weighted prices are summed into a DataContext. A single "total" field item with a
 * custom view provider is then built into a new group, and the group's custom field is loaded
 * through the activity's handler. The group is added to the adapter without animation. The nested
 * provider builds a two-line view once and refills it from that DataContext on each bind.
 */
package com.garbenor.waiqing.ui.report.returns;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsBuilderWrapper;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.view.Version2ViewWrapperProvider;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Collections;
import java.util.List;

public class ReturnInfoItemGroupFieldsItem extends InfoItemGroupFieldsItem{

	public ReturnInfoItemGroupFieldsItem(String sId) {
		super(sId);
	}

	@Override
	protected void onSubDataInfoItemGroupLoadEnd(DetailActivity activity,
			List<InfoItemGroupFieldsItem.SubDataProtocol> listSubData) {
		// Running totals. With an empty list both stay zero, and a summary showing 0 and 0.00 is
		// still added.
		double price = 0d;
		int num = 0;
		for(InfoItemGroupFieldsItem.SubDataProtocol sdp : listSubData){
			// Each entry must be a Returns instance or the cast throws. Missing keys read as 0, so
			// such an entry adds nothing to either total.
			Returns workReport = (Returns)sdp;
			int tmpNum = workReport.mPropertys.getIntValue("mer_num", 0);
			double tmpPrice = workReport.mPropertys.getDoubleValue("mer_price", 0d);
			num += tmpNum;
			// Price is weighted by quantity. For example, entries (2 at 3.5) and (1 at 10) give
			// num 3 and price 2*3.5 + 1*10 = 17.0.
			price += tmpPrice * tmpNum;
		}
		
		// The view provider reads back summaryAmount and summaryPrice from this context in
		// getView.
		DataContext dc = new DataContext("summary", "11");
		dc.setValue("summaryAmount", num);
		dc.setValue("summaryPrice", price);
		InfoItemGroupAdapter.InfoItemGroup groupItems = new InfoItemGroupAdapter.InfoItemGroup("summary");
		//  填充item
		new SimpleFieldsItem(groupItems.buildSubId("total"), "333").setInfoItemViewProvider(
				new FillItemViewProviderEx()).setDataContext(dc).addToBuild(groupItems);
		// A single field named "total", matching the item's sub id suffix, is passed to the
		// handler, which builds into groupItems through the wrapper.
		CustomFields customFields = new CustomFields();
		customFields.is_use = true;
		customFields.is_system = true;
		customFields.name = "total";
		customFields.alias = "";
		activity.getCustomFieldsHandler().loadCustomFields(
				Collections.singletonList(customFields), 
				new InfoItemGroupFieldsBuilderWrapper(
						activity, 
						groupItems));
		mAdapter.addItemWithoutAnim(groupItems);
	}
	
	private static class FillItemViewProviderEx implements InfoItemAdapter.FillItemViewProvider,
			Version2ViewWrapperProvider.Version2TopItemProvider{

		@Override
		public View getView(int position, InfoItemAdapter.InfoItem infoItem, View convertView,
				ViewGroup parent, InfoItemAdapter infoItemAdapter) {
			// Child views are created only for a fresh row. A recycled convertView already holds
			// both TextViews, and they are looked up by id below.
			if(convertView == null){
				LinearLayout llContent = new LinearLayout(parent.getContext());
				convertView = llContent;
				llContent.setOrientation(LinearLayout.VERTICAL);
		        llContent.setPadding(WUtils.dipToPixel(13), WUtils.dipToPixel(13), WUtils.dipToPixel(13), 0);
		        llContent.setBackgroundColor(Color.WHITE);
				TextView tvName = new TextView(parent.getContext());
				tvName.setId(R.id.tvName);
				tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
				tvName.setTextColor(WUtils.getColor(R.color.normal_black));
				llContent.addView(tvName);
				
				TextView tvNum = new TextView(parent.getContext());
				tvNum.setId(R.id.tvNum);
				tvNum.setTextColor(WUtils.getColor(R.color.normal_black));
				tvNum.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
				LinearLayout.LayoutParams lp_tv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				lp_tv.topMargin = WUtils.dipToPixel(7);
				lp_tv.bottomMargin = WUtils.dipToPixel(8);
				llContent.addView(tvNum,lp_tv);
			}
			
			DataContext dc = infoItem.mDataContext;
			TextView tvName = (TextView)convertView.findViewById(R.id.tvName);
			TextView tvNum = (TextView)convertView.findViewById(R.id.tvNum);
			tvName.setText(WUtils.getString(com.garbenor.waiqing.ui.common_module.R.string.report_returns_return_total_amount)+"："+String.valueOf((Object)dc.getValue("summaryAmount")));
			// The price is shown with two decimals, so 17.0 becomes "17.00". The stored value must
			// be a Double or the cast throws.
			tvNum.setText(WUtils.getString(com.garbenor.waiqing.ui.common_module.R.string.report_returns_return_total_money)+"："+String.format("%.2f",((Double)dc.getValue("summaryPrice"))));
			return convertView;
		}

		@Override
		public boolean hasTopGraySeperator() {
			return false;
		}
		
	}

}
