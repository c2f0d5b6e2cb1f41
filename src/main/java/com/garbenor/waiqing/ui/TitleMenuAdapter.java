/*
 * List adapter of menu strings where each row is a TextView, red when its item is selected and
 * black otherwise. A MenuDisplayer registered for an item's exact string takes over setting the
 * text; without one the string is shown as is. The resource-id overloads resolve the string first,
 * so a displayer registered by id matches an item added by the same id.
 */
package com.garbenor.waiqing.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

public class TitleMenuAdapter extends SetBaseAdapter<String>{
	
	public static interface MenuDisplayer{
		void onDisplay(String item, TextView textView);
	}
	
	private HashMap<String, MenuDisplayer> mMapItemToDisplayer = new HashMap<String, MenuDisplayer>();
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout's root must be a TextView, since convertView is cast to one directly.
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_titlemenu);
		}
		
		TextView tv = (TextView) convertView;
		String item = (String) getItem(position);
		if(isSelected(item)){
			SystemUtils.setTextColorResId(tv, R.color.red);
		}else{
			SystemUtils.setTextColorResId(tv, R.color.normal_black);
		}
		MenuDisplayer displayer = mMapItemToDisplayer.get(item);
		if(displayer == null){
			tv.setText(item);
		}else{
			displayer.onDisplay(item, tv);
		}
		return convertView;
	}
	
	public void registerMenuDisplayer(int itemResId,MenuDisplayer displayer){
		registerMenuDisplayer(WUtils.getString(itemResId), displayer);
	}
	
	public void registerMenuDisplayer(String item,MenuDisplayer displayer){
		// Registering again for the same string replaces the earlier displayer.
		mMapItemToDisplayer.put(item, displayer);
	}
	
	public void addItem(int itemResId){
		addItem(WUtils.getString(itemResId));
	}
}
