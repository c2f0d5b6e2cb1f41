/*
 * Draws count rows whose EditText is tied to the row's InfoItem through the view's tag, so the one
 * text watcher and click listener made when a view is inflated serve whichever row it shows later.
 * Both typing and the buttons change only the text; the watcher then writes it to the item's mInfo
 * and tells the listener.
 */
package com.garbenor.waiqing.ui.report;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.goods.GoodsCountHelper;
import com.garbenor.waiqing.ui.report.goods.GoodsCountInputTextWatcher;

/**
 * A goods count row: the count typed or stepped by its minus and plus buttons (0 to 99999), kept
 * in the row's info and told to the listener. With setNameShowNum(true) the row shows its name
 * (setName, else the row's own) before the count.
 */
public class NumberViewProvider implements InfoItemAdapter.FillItemViewProvider, View.OnClickListener{
	
	private static final int MaxCount = 99999;
	
	private final OnCountChangeListener	mListener;
	private boolean						mNameShowNum;
	private String						mName;
	
	public NumberViewProvider(OnCountChangeListener listener){
		mListener = listener;
	}
	
	public NumberViewProvider setNameShowNum(boolean show){
		mNameShowNum = show;
		return this;
	}
	
	public NumberViewProvider setName(String name){
		mName = name;
		return this;
	}

	@Override
	public View getView(int position, InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.report_number_view_provider);
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			final EditText etNumber = holder.findView(R.id.tvNumber);
			GoodsCountHelper.setInputType(etNumber);
			etNumber.addTextChangedListener(new GoodsCountInputTextWatcher(MaxCount){
				@Override
				public void afterTextChanged(Editable s) {
					super.afterTextChanged(s);
					// A null tag means getView is rebinding the view; skipping here keeps its
					// setText from being written into the previous row's item.
					InfoItemAdapter.InfoItem info = (InfoItemAdapter.InfoItem)etNumber.getTag();
					if(info == null){
						return;
					}
					String count = String.valueOf(s);
					// Only a real change is stored and reported; mInfo 3 and text "3" match as
					// strings, so nothing is sent.
					if(!count.equals(String.valueOf(info.mInfo))){
						info.mInfo = count;
						if(mListener != null){
							mListener.onCountChange(info);
						}
					}
				}
			});
			// Attached once per inflated view; each click finds its EditText through the button's
			// tag set below.
			holder.findView(R.id.btnPlus).setOnClickListener(this);
			holder.findView(R.id.btnReduce).setOnClickListener(this);
		}
		SimpleViewHolder holder = SimpleViewHolder.get(convertView);
		TextView tvName = holder.findView(R.id.tvName);
		if(mNameShowNum){
			tvName.setVisibility(View.VISIBLE);
			tvName.setText(mName == null ? item.mName : mName);
		}else{
			tvName.setVisibility(View.GONE);
		}
		EditText etNumber = holder.findView(R.id.tvNumber);
		etNumber.setTag(null);
		String count = item.mInfo == null ? "" : String.valueOf(item.mInfo);
		// Text is set only when it differs, so the cursor and the watcher are left alone when the
		// count is unchanged.
		if(!TextUtils.equals(etNumber.getText(), count)){
			etNumber.setText(count);
		}
		// Tagged after the text is set, so only later edits reach this item.
		etNumber.setTag(item);
		holder.findView(R.id.btnPlus).setTag(etNumber);
		holder.findView(R.id.btnReduce).setTag(etNumber);
		return convertView;
	}

	/**
	 * Minus and plus step the count; the text change stores and reports it.
	 */
	@Override
	public void onClick(View v) {
		EditText etNumber = (EditText)v.getTag();
		String count = String.valueOf(etNumber.getText());
		if(v.getId() == R.id.btnPlus){
			// The helpers get MaxCount as the upper bound for plus and 0 as the lower bound for
			// minus.
			etNumber.setText(GoodsCountHelper.add(count, MaxCount));
		}else{
			etNumber.setText(GoodsCountHelper.reduce(count, 0));
		}
		// setText puts the cursor at the start, so it is moved to the end of the new count.
		etNumber.setSelection(etNumber.length());
	}
}
