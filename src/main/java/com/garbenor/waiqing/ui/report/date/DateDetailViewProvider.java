/*
 * Renders a date-report entry as a white vertical card with padding. It has a black name line and,
 * beneath it, a gray info line. The info line shows the amount label, the count and, when present,
 * the product date, all read from the item's data context. Views are built in code only for a
 * fresh row and reused through convertView, with the children found by id. The provider reports
 * false for a top gray separator.
 */
package com.garbenor.waiqing.ui.report.date;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.view.Version2ViewWrapperProvider;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

public class DateDetailViewProvider implements InfoItemAdapter.FillItemViewProvider,
		Version2ViewWrapperProvider.Version2TopItemProvider{
	
	@Override
	public View getView(int position, InfoItemAdapter.InfoItem item,View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		// The layout is built only when no recycled view is passed in. The ids set on the two
		// TextViews let the findViewById calls below work for both fresh and recycled views.
		if(convertView == null){
			LinearLayout llMain = new LinearLayout(parent.getContext());
			convertView = llMain;
			llMain.setOrientation(LinearLayout.VERTICAL);
			int pad = WUtils.dipToPixel(13);
			llMain.setPadding(pad, pad, pad, pad);
			llMain.setBackgroundColor(Color.WHITE);
			
			TextView tvName = new TextView(parent.getContext());
			tvName.setId(R.id.tvName);
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			tvName.setTextColor(WUtils.getColor(R.color.normal_black));
			llMain.addView(tvName);
			

			TextView tvInfo = new TextView(parent.getContext());
			tvInfo.setId(R.id.tvInfo);
			tvInfo.setTextColor(WUtils.getColor(R.color.gray));
			tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = WUtils.dipToPixel(7);
			llMain.addView(tvInfo,layoutParams);
		}
		TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
		TextView tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
		
		tvName.setText(item.mName);
		// Example: date_count "12" with an empty date_time gives the amount label, ":  12". A
		// non-empty time appends four spaces, the product-date label, ":  " and the time.
		StringBuilder sb = new StringBuilder(WUtils.getString(R.string.amount));
		DataContext dataContext = item.mDataContext;
		if(dataContext != null){
			String count = (String)dataContext.getValue("date_count");
			if(!TextUtils.isEmpty(count)){
				sb.append(":  ").append(count);
			}
			String time = (String)dataContext.getValue("date_time");
			if(!TextUtils.isEmpty(time)){
				sb.append("    ").append(WUtils.getString(R.string.report_date_product_date)).append(":  ").append(time);
			}
			
			tvInfo.setText(sb.toString());
		}
		return convertView;
	}

	@Override
	public boolean hasTopGraySeperator() {
		return false;
	}
}
