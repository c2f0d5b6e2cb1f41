/*
 * Each entry is a plain TextView. A recycled view is reused only when it is a TextView; otherwise
 * a new one is made with 15sp text and 14dp padding on every side.
 */
package com.garbenor.waiqing.ui.a.menu;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

/**
 * The entries of a drop-down menu by name; the chosen one shows in red.
 */
public class MenuAdapter extends SetBaseAdapter<MenuInfo>{

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		if(convertView instanceof TextView){
			tv = (TextView)convertView;
		}else{
			tv = new TextView(parent.getContext());
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			int padding = SystemUtils.dipToPixel(parent.getContext(), 14);
			tv.setPadding(padding, padding, padding, padding);
		}
		MenuInfo info = (MenuInfo)getItem(position);
		tv.setText(info.getName());
		// The colour is set on every call, for recycled and new views alike, so a reused view
		// never keeps an old entry's red.
		SystemUtils.setTextColorResId(tv, isSelected(info) ? R.color.red : R.color.normal_black);
		return tv;
	}
}
