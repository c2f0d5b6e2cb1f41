/*
 * Builds a new 50dp high TextView on every call, ignoring convertView, with the item's name
 * centred at 17sp as the dialog form's title.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.dialog;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The title row of a dialog form: the field's name, centred, in its name colour, on the given
 * background (none by default).
 */
public class DialogTitleViewProvider implements InfoItemAdapter.FillItemViewProvider{
	
	/**
	 * Zero means no background resource is applied.
	 */
	private int mBackgroundResId;
	
	public DialogTitleViewProvider(){
	}
	
	public DialogTitleViewProvider(int backgroundResId){
		mBackgroundResId = backgroundResId;
	}

	@Override
	public View getView(int position, InfoItem item, View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		TextView tv = new TextView(parent.getContext());
		tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				WUtils.dipToPixel(50)));
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		if(mBackgroundResId != 0){
			tv.setBackgroundResource(mBackgroundResId);
		}
		// Zero leaves the TextView's default text colour.
		if(item.mNameColorResId != 0){
			tv.setTextColor(WUtils.getColor(item.mNameColorResId));
		}
		tv.setText(item.mName);
		return tv;
	}
}
