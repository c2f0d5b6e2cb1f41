/*
 * Builds one detail-list row with the label and the value side by side, and hides rows that have
 * no value. When the item has an arrow resource, it also shows a clickable icon that routes clicks
 * to the adapter.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.view;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.CopyHelper;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * 行内(详情简单布局, label和value在左右)
 */
public class ItemUITypeDetailList1ViewProvider implements InfoItemAdapter.FillItemViewProvider{

	@Override
	public View getView(int position, InfoItemAdapter.InfoItem item, View convertView,
			ViewGroup parent, InfoItemAdapter adapter) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.fields_detail_list_info_item);
		}
		if(TextUtils.isEmpty(item.mInfo)){
			// A null or empty value hides the whole row. The else branch resets the row to VISIBLE
			// because a recycled view may have been hidden earlier.
			convertView.setVisibility(View.GONE);
		}else{
			convertView.setVisibility(View.VISIBLE);
			TextView tvItemName = (TextView)convertView.findViewById(R.id.tvItemName);
			TextView tvItemInfo = (TextView)convertView.findViewById(R.id.tvItemInfo);
			ImageView ivItem = (ImageView)convertView.findViewById(R.id.ivItem);
			CopyHelper.setCopyable(tvItemInfo);
			// A colon is added to the label, so "Phone" is shown as "Phone:".
			tvItemName.setText(item.mName+":");
			tvItemInfo.setText(item.mInfo);

			// An arrow resource of 0 means the item has no icon.
			if(item.mArrowResId == 0){
				ivItem.setVisibility(View.GONE);
			}else{
				ivItem.setOnClickListener(adapter);
				// The item goes in the icon's tag so the adapter's click handler can tell which
				// item was tapped.
				ivItem.setTag(item);
				ivItem.setVisibility(View.VISIBLE);
				ivItem.setImageResource(item.mArrowResId);
			}
		}
		return convertView;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality goes by class, so any two providers of this class compare equal.
		return WUtils.equalsCheckClass(this, o);
	}
}
