package com.garbenor.waiqing.ui.a.fieldsitem.dialog;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;

/**
 * The location row of a dialog form: as a name and value row, the place shown over as many lines
 * as it needs, grey while it is being located again.
 */
public class DialogLocationInfoViewProvider extends DialogNameInfoViewProvider{

	@Override
	public View getView(int position, InfoItem item, View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		LinearLayout ll = (LinearLayout)super.getView(position, item, convertView, parent, adapter);
		TextView tvInfo = (TextView)ll.getChildAt(1);
		tvInfo.setSingleLine(false);
		if(item.mIsRefresh){
			tvInfo.setTextColor(Color.LTGRAY);
		}
		return ll;
	}
}
