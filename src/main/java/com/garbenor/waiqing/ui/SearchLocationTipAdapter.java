/*
 * An adapter showing map search tips in the location-chooser row. Each row shows a tip's name over
 * its district and address joined, with the row's selection mark hidden.
 */
package com.garbenor.waiqing.ui;

import android.view.View;
import android.view.ViewGroup;

import com.amap.api.services.help.Tip;
import com.garbenor.adapter.HideableSetAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

/**
 * The places a search suggests (map input tips): each tip's name over its district and address.
 */
public class SearchLocationTipAdapter extends HideableSetAdapter<Tip> {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// The mark is hidden once, when the row is inflated; reused rows keep it hidden.
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.fields_chooselocation_adapter_poi);
			SimpleViewHolder.get(convertView)
			.hide(R.id.ivSelect);
		}
		SimpleViewHolder holder = SimpleViewHolder.get(convertView);
		Tip tip = (Tip) getItem(position);
		holder.setText(R.id.tvName, tip.getName());
		// A missing district or address becomes empty so "null" never shows; e.g. no district and
		// address "A" shows "A".
		String district = tip.getDistrict() == null ? "" : tip.getDistrict();
		String address = tip.getAddress() == null ? "" : tip.getAddress();
		holder.setText(R.id.tvAddress, district + address);
		return convertView;
	}
}
