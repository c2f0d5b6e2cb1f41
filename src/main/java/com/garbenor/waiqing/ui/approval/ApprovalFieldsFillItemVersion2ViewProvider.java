/*
 * Draws an approver row as a padded TextView showing its 1-based step number and name.
 */
package com.garbenor.waiqing.ui.approval;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.utils.WUtils;

/**
 * A chosen approver's row on a version 2 fill screen: its step number and name.
 */
public class ApprovalFieldsFillItemVersion2ViewProvider implements InfoItemAdapter.FillItemViewProvider {

	@Override
	public View getView(int position, InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		// A recycled TextView is reused; any other convertView is replaced by a new one.
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
		int padding = WUtils.dipToPixel(12);
		tv.setPadding(padding, padding, padding, padding);
		// The list position becomes the step number, so position 0 shows "1. " followed by the
		// name.
		tv.setText((position + 1) + ". " + item.mName);
		return tv;
	}
}
