package com.garbenor.waiqing.ui.a.tabbutton;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

/**
 * The plain tab bar: every shown button sits in the bar, equally wide, its icon over its text.
 */
public class TabButtonAdapterImpl extends TabButtonAdapter{

	public TabButtonAdapterImpl(Activity activity, HListView listView) {
		super(activity, listView);
	}
	
	protected int getButtonWidth(int count){
		int width = mListView != null && mListView.getWidth() > 0 ? mListView.getWidth() 
				: mContext.getResources().getDisplayMetrics().widthPixels;
		return count > 0 ? width / count : width;
	}

	@Override
	protected View onCreateButtonView(final TabButtonInfo info, final int position, ViewGroup parent) {
		TextView tv = new TextView(mContext);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		int padding = SystemUtils.dipToPixel(mContext, 6);
		tv.setPadding(0, padding, 0, padding);
		tv.setText(info.getName());
		if(info.getIconId() != 0){
			tv.setCompoundDrawablesWithIntrinsicBounds(0, info.getIconId(), 0, 0);
		}
		tv.setTextColor(info.isEnable() ? 0xff333333 : Color.GRAY);
		tv.setEnabled(info.isEnable());
		if(isAddItem(info)){
			tv.getPaint().setFakeBoldText(true);
		}
		tv.setLayoutParams(new AbsHListView.LayoutParams(getButtonWidth(getCount()), ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performTabButtonClick(info, position, v);
			}
		});
		return tv;
	}
}
