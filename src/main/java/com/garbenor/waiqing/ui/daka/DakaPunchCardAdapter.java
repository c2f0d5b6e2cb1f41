/*
 * Fills one list row per punch entry. The row layout is inflated only when no recycled view is
 * passed in. The row is then bound to the item: a highlight when it is the selected item, a title
 * with the expected punch time, the punched status and time, a normal badge, and up to two
 * exception texts. The row is tagged with its punch so code that receives the view can read the
 * item back.
 */
package com.garbenor.waiqing.ui.daka;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.daka.DakaClassPunch;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public class DakaPunchCardAdapter extends SetBaseAdapter<DakaClassPunch>{

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.daka_adapter_punch_card);
		}
		
		SimpleViewHolder viewHolder = SimpleViewHolder.get(convertView);
		DakaClassPunch punch = (DakaClassPunch) getItem(position);
		// The row is tagged under R.id.punch with its current item, so on a recycled view this tag
		// is replaced each time.
		convertView.setTag(R.id.punch, punch);
		
		View llCard = viewHolder.findView(R.id.llCard);
		// This compares references, so only the exact instance returned by getSelectItem() gets
		// the gradient background.
		if (getSelectItem() == punch) {
			llCard.setBackgroundResource(R.drawable.daka_shape_bg_gradient_white_8);
		} else {
			llCard.setBackgroundResource(R.drawable.daka_shape_bg_white_8);
		}

		TextView tvTitle = (TextView) viewHolder.findView(R.id.tvTitle);
		// A should-click timestamp of 0 picks the unlimited title, which takes only the type text;
		// otherwise the title also gets the time, formatted with the getHm() pattern.
		if (punch.getShouldClickTimestamp() == 0) {
			tvTitle.setText(WUtils.getString(R.string.daka_punch_card_title_unlimited, punch.getTypeStr()));
		} else {
			tvTitle.setText(WUtils.getString(R.string.daka_punch_card_title, punch.getTypeStr(), DateFormatUtils.formatYesterdayOrTomorrow(punch.getShouldClickTimestamp(), DateFormatUtils.getHm())));
		}
		
		List<String> listExcepts = punch.getPunchException();
		
		TextView tvStatus = (TextView) viewHolder.findView(R.id.tvStatus);
		ImageView ivNormalBadge = (ImageView) viewHolder.findView(R.id.ivNormalBadge);
		if (!punch.hasPunched()) {
			tvStatus.setText(R.string.daka_punch_card_status_no);
			ivNormalBadge.setVisibility(View.GONE);
		} else {
			tvStatus.setText(WUtils.getString(R.string.daka_punch_card_status_yes, DateFormatUtils.formatYesterdayOrTomorrow(punch.getClickedTimestamp(), DateFormatUtils.getHm())));
			// The badge shows only when the card is punched and has no exceptions; an unpunched
			// card always hides it.
			ivNormalBadge.setVisibility(listExcepts.size() == 0 ? View.VISIBLE : View.GONE);
		}

		TextView tvException1 = (TextView) viewHolder.findView(R.id.tvException1);
		TextView tvException2 = (TextView) viewHolder.findView(R.id.tvException2);
		// Every branch sets the visibility of both exception views, so a recycled row never keeps
		// the previous item's texts. With three or more exceptions, only items 0 and 1 are shown.
		if (listExcepts.size() == 0) {
			tvException1.setVisibility(View.GONE);
			tvException2.setVisibility(View.GONE);
		} else if (listExcepts.size() == 1){
			tvException1.setText(listExcepts.get(0));
			tvException1.setVisibility(View.VISIBLE);
			tvException2.setVisibility(View.GONE);
		} else {
			tvException1.setText(listExcepts.get(0));
			tvException2.setText(listExcepts.get(1));
			tvException1.setVisibility(View.VISIBLE);
			tvException2.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
	
}
