/*
 * Fills the rows of an approval-style list with TrackExpense items, keeping the base class's row
 * content and then overriding the type and time text.
 */
package com.garbenor.waiqing.track.Adapter;

import android.view.View;

import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.TrackExpense;
import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

public class TrackExpenseAdapter extends ApprovalSetAdapter<TrackExpense> {

	@Override
	protected void onUpdateView(TrackExpense item, ViewHolder viewHolder, View convertView) {
		super.onUpdateView(item, viewHolder, convertView);
		
		// The cost and total distance are formatted into the track_money_gongli string resource.
		viewHolder.mTextViewType.setText(WUtils.getString(R.string.track_money_gongli,item.cost,item.total_distance));
		viewHolder.mTextViewTime.setText(DateFormatUtils.formatBarsYMdHm(item.time_create));
		
		
	}

}
