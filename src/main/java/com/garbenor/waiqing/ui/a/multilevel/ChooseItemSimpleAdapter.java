/*
 * Shows BaseUser entries as simple name cells, using the horizontal choose-item layout.
 */
package com.garbenor.waiqing.ui.a.multilevel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_core.R;

public class ChooseItemSimpleAdapter extends SetBaseAdapter<BaseUser>{
	
	@Override
	public Object getItem(int position) {
		// The position one past the last user returns null instead of calling the parent's lookup.
		if(position == super.getCount()){
			return null;
		}
		return super.getItem(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_horizontal_choose_item_simple);
		}
		TextView ivName = (TextView) convertView.findViewById(R.id.ivName);
		BaseUser user = (BaseUser) getItem(position);
		ivName.setText(user.getName());
		return convertView;
	}
}
