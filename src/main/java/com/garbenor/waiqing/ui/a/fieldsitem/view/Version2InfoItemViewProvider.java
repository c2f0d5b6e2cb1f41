package com.garbenor.waiqing.ui.a.fieldsitem.view;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The version 2 row: the name (tvName) on the left, the value (tvInfo, through the row's
 * displayer) on the right and, on a form, an arrow (ivArrow) when the row opens something. The
 * row's views are kept in a ViewHolder, the view's tag, so a row drawn again reuses them.
 */
public class Version2InfoItemViewProvider implements InfoItemAdapter.FillItemViewProvider{

	@Override
	public View getView(int position, InfoItem item, View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		ViewHolder holder;
		if(convertView != null && convertView.getTag() instanceof ViewHolder){
			holder = (ViewHolder)convertView.getTag();
		}else{
			convertView = onCreateView(parent, adapter);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		holder.update(item, adapter);
		return convertView;
	}
	
	protected View onCreateView(ViewGroup parent,InfoItemAdapter adapter){
		LinearLayout layout = new LinearLayout(parent.getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		int space = adapter.getUIStyleProvider().getLeftRightSpace();
		layout.setPadding(space, WUtils.dipToPixel(14), space, WUtils.dipToPixel(14));
		TextView tvName = new TextView(parent.getContext());
		tvName.setId(R.id.tvName);
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		layout.addView(tvName);
		TextView tvInfo = new TextView(parent.getContext());
		tvInfo.setId(R.id.tvInfo);
		tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tvInfo.setTextColor(0xff323232);
		tvInfo.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		tvInfo.setPadding(WUtils.dipToPixel(10), 0, 0, 0);
		layout.addView(tvInfo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		ImageView ivArrow = new ImageView(parent.getContext());
		ivArrow.setId(R.id.ivArrow);
		ivArrow.setPadding(WUtils.dipToPixel(6), 0, 0, 0);
		layout.addView(ivArrow);
		return layout;
	}
	
	public static class ViewHolder{
		public TextView		mTextViewName;
		public TextView		mTextViewInfo;
		public ImageView	mImageViewArrow;
		
		public ViewHolder(View v){
			mTextViewName = (TextView)v.findViewById(R.id.tvName);
			mTextViewInfo = (TextView)v.findViewById(R.id.tvInfo);
			mImageViewArrow = (ImageView)v.findViewById(R.id.ivArrow);
		}
		
		public void update(InfoItem item,InfoItemAdapter adapter){
			if(item.mNameDisplayer == null || !item.mNameDisplayer.displayInfo(mTextViewName, item.mName, item)){
				mTextViewName.setText(item.mName);
			}
			if(item.mNameColorResId != 0){
				mTextViewName.setTextColor(WUtils.getColor(item.mNameColorResId));
			}else{
				mTextViewName.setTextColor(adapter.getNameColorProvider().getNameColor(item.isMustFit()));
			}
			mTextViewInfo.setSingleLine(item.mSingleLine);
			if(item.mInfoColorResId != 0){
				mTextViewInfo.setTextColor(WUtils.getColor(item.mInfoColorResId));
			}
			if(item.mDisplayer == null || !item.mDisplayer.displayInfo(mTextViewInfo, item.mInfo, item)){
				mTextViewInfo.setText(item.mInfo);
			}
			// a form row's arrow, or any row's own icon (a detail's call button)
			if(item.isFillItem() ? item.mShowArrow && adapter.isEnable() : item.mArrowResId != 0){
				mImageViewArrow.setVisibility(View.VISIBLE);
				mImageViewArrow.setImageResource(item.mArrowResId != 0 ? item.mArrowResId : R.drawable.gen2_arrow_gray);
				if(item.mArrowResId != 0){
					// the adapter tells a click of a view tagged with its row as a child view click
					mImageViewArrow.setTag(item);
					mImageViewArrow.setOnClickListener(adapter);
				}else{
					mImageViewArrow.setOnClickListener(null);
					mImageViewArrow.setClickable(false);
				}
			}else{
				mImageViewArrow.setVisibility(View.GONE);
			}
		}
	}
}
