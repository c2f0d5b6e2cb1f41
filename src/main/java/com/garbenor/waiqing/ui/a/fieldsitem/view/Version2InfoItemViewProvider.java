package com.garbenor.waiqing.ui.a.fieldsitem.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_core.R;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The version 2 row of a form: the name (tvName) on the left, the value (tvInfo) on the right and
 * an arrow when the row opens something. The row's ViewHolder is its tag, so a given convertView
 * is filled again and subclasses can reach the row's views.
 */
public class Version2InfoItemViewProvider implements InfoItemAdapter.FillItemViewProvider{

	@Override
	public View getView(int position, InfoItemAdapter.InfoItem item, View convertView,
			ViewGroup parent, InfoItemAdapter adapter) {
		ViewHolder holder;
		if(convertView != null && convertView.getTag() instanceof ViewHolder){
			holder = (ViewHolder)convertView.getTag();
		}else{
			holder = new ViewHolder(parent, adapter);
			convertView = holder.mView;
		}
		holder.update(item, adapter);
		return convertView;
	}

	public static class ViewHolder{
		public View			mView;
		public TextView		tvName;
		public TextView		tvInfo;
		public ImageView	ivArrow;

		public ViewHolder(ViewGroup parent,InfoItemAdapter adapter){
			LinearLayout layout = new LinearLayout(parent.getContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setMinimumHeight(WUtils.dipToPixel(50));
			int space = adapter.getUIStyleProvider().getLeftRightSpace();
			layout.setPadding(space, WUtils.dipToPixel(12), space, WUtils.dipToPixel(12));
			tvName = new TextView(parent.getContext());
			tvName.setId(R.id.tvName);
			layout.addView(tvName);
			tvInfo = new TextView(parent.getContext());
			tvInfo.setId(R.id.tvInfo);
			tvInfo.setGravity(Gravity.RIGHT);
			layout.addView(tvInfo, new LinearLayout.LayoutParams(0, 
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			ivArrow = new ImageView(parent.getContext());
			layout.addView(ivArrow);
			layout.setTag(this);
			mView = layout;
		}

		public void update(InfoItemAdapter.InfoItem item,InfoItemAdapter adapter){
			if(item.mNameDisplayer == null || !item.mNameDisplayer.displayInfo(tvName, item.mName, item)){
				tvName.setText(item.mName);
			}
			if(item.mNameColorResId != 0){
				tvName.setTextColor(mView.getResources().getColor(item.mNameColorResId));
			}else{
				tvName.setTextColor(adapter.getNameColorProvider().getNameColor(item.isMustFit()));
			}
			tvInfo.setSingleLine(item.mSingleLine);
			if(item.mDisplayer == null || !item.mDisplayer.displayInfo(tvInfo, item.mInfo, item)){
				tvInfo.setText(item.mInfo);
			}
			if(item.mInfoColorResId != 0){
				tvInfo.setTextColor(mView.getResources().getColor(item.mInfoColorResId));
			}
			if(item.isFillItem() && item.mShowArrow && item.mArrowResId != 0){
				ivArrow.setVisibility(View.VISIBLE);
				ivArrow.setImageResource(item.mArrowResId);
			}else{
				ivArrow.setVisibility(View.GONE);
			}
		}
	}
}
