/*
 * Fills a report's goods row from the item's name and the Report that GoodsInfoItemCallback stored
 * under Extra_Goods, reusing a recycled view through SimpleViewHolder.
 */
package com.garbenor.waiqing.ui.report;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * A goods row of a report: the goods' name with its standard (the row's name) and, when the
 * company shows goods pictures (GoodsSettingFieldsDataLoader), its picture (the row's goods, see
 * GoodsInfoItemCallback).
 */
public class GoodsInfoViewProvider implements InfoItemAdapter.FillItemViewProvider{

	@Override
	public View getView(int position, InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.report_goods_info_view_provider);
		}
		SimpleViewHolder holder = SimpleViewHolder.get(convertView);
		TextView tvName = holder.findView(R.id.tvName);
		tvName.setText(item.mName);
		ImageView ivPic = holder.findView(R.id.ivPic);
		Report report = (Report)item.getExtraValue(GoodsInfoItemCallback.Extra_Goods);
		// The picture shows only when the row has a report, its mer_pic is not empty, and the
		// setting is on; a context that is not a BaseActivity is passed as null, for which
		// isShowPic gives false.
		if(report != null && !TextUtils.isEmpty(report.mer_pic) 
				&& GoodsSettingFieldsDataLoader.isShowPic(parent.getContext() instanceof BaseActivity ? (BaseActivity)parent.getContext() : null)){
			ivPic.setVisibility(View.VISIBLE);
			XApplication.setBitmap(ivPic, report.mer_pic, 0);
		}else{
			// Hiding here matters for recycled views that showed a picture for an earlier row.
			ivPic.setVisibility(View.GONE);
		}
		return convertView;
	}
}
