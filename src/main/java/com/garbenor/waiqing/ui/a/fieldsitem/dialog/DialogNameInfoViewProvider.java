/*
 * Builds a new horizontal row on every call, ignoring convertView: the name in grey on the left,
 * then the value filling the rest of the width. Either text can be taken over by the item's
 * displayer; when the displayer returns false, the plain text is set instead.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.dialog;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.WUtils;

/**
 * A row of a dialog form: the field's name, then its value beside it (through the row's
 * displayer when it has one).
 */
public class DialogNameInfoViewProvider implements InfoItemAdapter.FillItemViewProvider{

	@Override
	public View getView(int position, InfoItem item, View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		LinearLayout ll = new LinearLayout(parent.getContext());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setBackgroundColor(Color.WHITE);
		ll.setPadding(WUtils.dipToPixel(20), WUtils.dipToPixel(8), WUtils.dipToPixel(20), WUtils.dipToPixel(8));
		ll.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView tvName = new TextView(parent.getContext());
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tvName.setTextColor(Color.GRAY);
		// A null name gives an empty label instead of "null："; "Amount" becomes "Amount：".
		String name = item.mName == null ? "" : item.mName + "：";
		// No displayer, or one that returns false, falls back to the plain name.
		if(item.mNameDisplayer == null || !item.mNameDisplayer.displayInfo(tvName, name, item)){
			tvName.setText(name);
		}
		ll.addView(tvName);
		TextView tvInfo = new TextView(parent.getContext());
		tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tvInfo.setTextColor(Color.DKGRAY);
		// Zero means no colour resource, so the value stays dark grey.
		if(item.mInfoColorResId != 0){
			tvInfo.setTextColor(WUtils.getColor(item.mInfoColorResId));
		}
		if(item.mDisplayer == null || !item.mDisplayer.displayInfo(tvInfo, item.mInfo, item)){
			tvInfo.setText(item.mInfo);
		}
		// Width 0 with weight 1 gives the value all the width left after the name.
		ll.addView(tvInfo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return ll;
	}
}
