/*
 * Supplies the read-only detail row for one reported item: a name, a count line, a remark line and
 * a nested list of deadline entries. The count, remark and deadlines come from the item's
 * DataContext under display_count, display_mark and time_limit. The row view is built in code on
 * first use and found again later by the ids it assigns, so recycled rows are rebound rather than
 * rebuilt. Two boolean flags can hide the count line or the remark line. The two names passed to
 * the constructor override the default remark label and the default deadline title when they are
 * non-empty.
 */
package com.garbenor.waiqing.ui.report.display;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.view.Version2ViewWrapperProvider;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.goods.GoodsTimeLimit;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public class DisplayDetailViewProvider implements InfoItemAdapter.FillItemViewProvider,
	Version2ViewWrapperProvider.Version2TopItemProvider {
	/**
	 * Controls whether the count line and the remark line are shown; both start visible and are
	 * applied again on every bind.
	 */
	boolean merNumberUse = true;
	boolean goodRemarkUse = true;
	String goodRemarkName;
	String goodDateName;
	
	/**
	 * The first argument becomes the remark label and the second the deadline title; either may be
	 * null or empty to keep the default string resource.
	 */
	public DisplayDetailViewProvider(String goodRemark,String goodTimeLimit){
		goodRemarkName = goodRemark;
		goodDateName = goodTimeLimit;
	}
    
    /**
     * Returns this so the setters can be chained after construction.
     */
    public DisplayDetailViewProvider setMerNumberUse(boolean use){
        merNumberUse = use;
        return this;
    }
    
    public DisplayDetailViewProvider setGoodRemarkUse(boolean use){
        goodRemarkUse = use;
        return this;
    }

	
	@Override
	public boolean hasTopGraySeperator() {
		return false;
	}
	

    /**
     * An inner class, so each row reads the enclosing provider's goodDateName at bind time. It has
     * no view holder, so the three TextViews are looked up on every bind. A row with time <= 0
     * hides its date and switches the title to the second color, using the same two colors as the
     * editable deadline list.
     */
    private class GoodsTimeLimitAdapter extends SetBaseAdapter<GoodsTimeLimit>{
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = SystemUtils.inflate(parent.getContext(), R.layout.order_goods_timelimit_detail_view);
            }
            GoodsTimeLimit item = (GoodsTimeLimit) getItem(position);
            TextView tvCount = (TextView)convertView.findViewById(R.id.tv_name);
            TextView tvTime = (TextView)convertView.findViewById(R.id.tv_time);
            TextView tvTitle = (TextView)convertView.findViewById(R.id.tv_title);
            tvTitle.setText(TextUtils.isEmpty(goodDateName)?
                    WUtils.getString(R.string.report_goods_timelimit):goodDateName);
            tvCount.setText(String.valueOf(item.count));
            // As in the editable list, time is divided by 1000 before formatting, so 1700000000000
            // is passed as 1700000000.
            if(item.time > 0){
                tvTime.setVisibility(View.VISIBLE);
                tvTitle.setTextColor(0xFF2D2B2C);
                tvTime.setText(DateFormatUtils.format(item.time / 1000, 
                        DateFormatUtils.getDateFormat("yyyy.MM.dd")));
            }else{
                tvTime.setVisibility(View.GONE);
                tvTitle.setTextColor(0xFFFF5031);
            }
            return convertView;
        }
        
    }
    
    @Override
    public View getView(int position, InfoItemAdapter.InfoItem item, View convertView,
    		ViewGroup parent, InfoItemAdapter adapter) {
        // Runs only for a fresh row. Setting an id on each child is what lets the findViewById
        // calls below find them in a recycled row. Padding is 13dp on the left, top and right and
        // none at the bottom.
        if(convertView == null){
        	LinearLayout ll = new LinearLayout(parent.getContext());
        	convertView = ll;
        	ll.setOrientation(LinearLayout.VERTICAL);
        	ll.setPadding(WUtils.dipToPixel(13), WUtils.dipToPixel(13), WUtils.dipToPixel(13), 0);
        	ll.setBackgroundColor(0xffffffff);
        	{//name
        		TextView tvName = new TextView(parent.getContext());
        		tvName.setId(R.id.tvName);
        		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        		tvName.setTextColor(WUtils.getColor(R.color.normal_black));
        		ll.addView(tvName);
        	}
        	{//num
        		TextView tvNum = new TextView(parent.getContext());
        		tvNum.setId(R.id.tvNum);
        		tvNum.setTextColor(WUtils.getColor(R.color.normal_black));
        		tvNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        		lp.topMargin = WUtils.dipToPixel(5);
                lp.bottomMargin = WUtils.dipToPixel(5);
        		ll.addView(tvNum,lp);
        	}
        	{//remark
        		TextView tvRemark = new TextView(parent.getContext());
        		tvRemark.setId(R.id.tvRemark);
        		tvRemark.setTextColor(WUtils.getColor(R.color.normal_black));
        		tvRemark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        		lp.topMargin = WUtils.dipToPixel(5);
                lp.bottomMargin = WUtils.dipToPixel(6);
        		ll.addView(tvRemark,lp);
        	}
            {//llv time limit
                LinearListView llv = new LinearListView(parent.getContext());
                llv.setId(R.id.llv);
                llv.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = WUtils.dipToPixel(5);
                lp.bottomMargin = WUtils.dipToPixel(6);
                ll.addView(llv,lp);
            }
        }
        TextView tvName = (TextView)convertView.findViewById(R.id.tvName);
        TextView tvNum = (TextView)convertView.findViewById(R.id.tvNum);
    	TextView tvRemark = (TextView)convertView.findViewById(R.id.tvRemark);
        LinearListView llv=(LinearListView)convertView.findViewById(R.id.llv);
        DataContext dc;
        
        tvName.setText(item.mName);
        // The label and its ": " suffix always show. The value is appended only when the context
        // holds a non-empty display_count, so a missing value leaves a bare label.
        StringBuilder sb = new StringBuilder(WUtils.getString(R.string.amount)).append(": ");//本次申报物品的数量
        dc = item.mDataContext;
        if(dc != null){
            // The stored value must be a String or null for this cast to succeed.
            String value = (String) dc.getValue("display_count");
            if(!TextUtils.isEmpty(value)){
                sb.append(value);
            }
        }
        tvNum.setText(sb.toString());
        // Visibility is reapplied on every bind, so a recycled row follows the current flag rather
        // than the one it was built with.
        tvNum.setVisibility(merNumberUse ? View.VISIBLE : View.GONE);
        // A non-empty goodRemarkName replaces the default remark label; the value is then appended
        // from display_mark in the same way as the count.
        sb = new StringBuilder(TextUtils.isEmpty(goodRemarkName) ? WUtils.getString(R.string.remark)
                : goodRemarkName).append(": ");//备注
        dc = item.mDataContext;
        if(dc != null){
            String value = (String) dc.getValue("display_mark");
            if(!TextUtils.isEmpty(value)){
                sb.append(value);
            }
        }
        tvRemark.setText(sb.toString());
        tvRemark.setVisibility(goodRemarkUse ? View.VISIBLE : View.GONE);
        GoodsTimeLimitAdapter adapterTimeLimit;//物品时效性
        // A recycled row keeps its adapter, which is reused and refilled. The cast holds because
        // this list view is created here and is only ever given a GoodsTimeLimitAdapter in this
        // method.
        if(llv.getAdapter() != null){
            adapterTimeLimit = (GoodsTimeLimitAdapter)llv.getAdapter();
        }else{
            adapterTimeLimit = new GoodsTimeLimitAdapter();
        }
        // The rows are replaced with the item's time_limit list (none without a data context).
        adapterTimeLimit.replaceAll(dc == null ? null : (List<GoodsTimeLimit>)dc.getValue("time_limit"));
        llv.setAdapter(adapterTimeLimit);
        
		return convertView;
	}

}
