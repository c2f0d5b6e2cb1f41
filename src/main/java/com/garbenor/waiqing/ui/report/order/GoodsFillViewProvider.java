/*
 * A list-row view for one goods entry inside a FillActivity, showing the goods name, unit price,
 * subtotal and an editable count with plus, minus and remove buttons. getView inflates or reuses
 * the row, binds the InfoItem's values and colours prices that changed or do not add up. Count
 * edits flow back through MyTextWatcher into InfoItem.mInfo and on to the OnCountChangeListener,
 * while the plus and minus clicks rewrite the EditText so they take the same path. Remove asks the
 * "add_mer" group field to delete the row's group, and the separator callbacks ask for no
 * separators.
 */
package com.garbenor.waiqing.ui.report.order;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.FillItemViewProvider;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.fieldsitem.group.ChildFieldsItemLaunchClickListener;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.view.Version2ViewWrapperProvider.BottomGraySeperatorType;
import com.garbenor.waiqing.ui.a.fieldsitem.view.Version2ViewWrapperProvider.Version2SperatorProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.view.Version2ViewWrapperProvider.Version2TopItemProvider;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.OnCountChangeListener;
import com.garbenor.waiqing.ui.report.goods.GoodsCountHelper;
import com.garbenor.waiqing.ui.report.goods.GoodsCountInputTextWatcher;
import com.garbenor.waiqing.utils.WUtils;

public class GoodsFillViewProvider implements FillItemViewProvider,
		OnClickListener,Version2SperatorProvider, Version2TopItemProvider{

	private OnCountChangeListener mListener;
	/**
	 * Upper limit handed to both the count text watcher and the plus button.
	 */
	private int mMaxCount = 99999;

	public GoodsFillViewProvider(OnCountChangeListener listener) {
		super();
		this.mListener = listener;
	}

	@Override
	public View getView(int position, InfoItem info, View convertView,
			ViewGroup parent, InfoItemAdapter infoItemAdapter) {

		// One-time wiring for a newly inflated row; everything after this block runs on every
		// bind, recycled rows included. Remove and unit-price clicks are wired only when the list
		// lives in a FillActivity.
		if (convertView == null) {
			convertView = SystemUtils.inflate(parent.getContext(),
					R.layout.order_goods_view_provider);
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			EditText tvNumber = (EditText) holder.findView(R.id.tvNumber);
			GoodsCountHelper.setInputType(tvNumber);
			
			Context context = parent.getContext();
			if(context instanceof FillActivity){
				FillActivity fillActivity = (FillActivity) context;
				holder.findView(R.id.ivRemove).setOnClickListener(this);
				holder.findView(R.id.tvSinglePrice).setOnClickListener(new ChildFieldsItemLaunchClickListener(fillActivity));
				fillActivity.getEditTextInListViewHelper().manageEditText(tvNumber);
				fillActivity.registerEditTextForClickOutSideHideIMM(tvNumber);
			}
		}
		SimpleViewHolder holder = SimpleViewHolder.get(convertView);
		InfoItemAdapter.setInfoItemInfo(info, (TextView) holder.findView(R.id.tvName), info.mNameDisplayer, info.mName);

		// The current count, parsed from mInfo; it feeds the subtotal check below.
		double count = WUtils.safeParseDouble(String.valueOf(info.mInfo));
		double singlePriceDouble = 0;
		
		TextView tvSinglePrice = (TextView) holder.findView(R.id.tvSinglePrice);
		tvSinglePrice.setTextColor(WUtils.getColor(R.color.gray));
		//单价
		InfoItemAdapter.InfoItem singlePriceItem = infoItemAdapter.findInfoItemById((String) info.getExtraValue("sin_price"));
		
		// The label comes from the item whose id is stored under the "sin_price" extra, falling
		// back to a default string.
		CharSequence singlePriceItemString = null == singlePriceItem ?  WUtils.getString(R.string.report_order_single_price) : singlePriceItem.mName;
		// While the row refreshes, only the label and a progress bar show.
		if(info.mIsRefresh){
			tvSinglePrice.setText(singlePriceItemString);
			holder.show(R.id.pbPrice);
		}else {
			holder.hide(R.id.pbPrice);
			StringBuilder sb = new StringBuilder(singlePriceItemString);
			if (info.mDataContext != null) {
				DataContext dc = (DataContext) info.mDataContext.getValue("sin_price");
				if(null != dc){
					String singlePrice = WUtils.formatPrice(dc.id);
					// The first formatted price seen is remembered under "old_sin_price"; any
					// later different price turns the text blue. For example, 10.00 stored and
					// then 12.00 shown gives blue.
					String lastSinglePrice = (String) info.mDataContext.getValue("old_sin_price");
					if(TextUtils.isEmpty(lastSinglePrice)){
						info.mDataContext.setValue("old_sin_price", singlePrice);
					}else {
						if(!TextUtils.equals(lastSinglePrice, singlePrice)){
							tvSinglePrice.setTextColor(WUtils.getColor(R.color.blue));
						}
					}
					// Stays 0 when no price is present, which turns off the subtotal mismatch
					// check.
					singlePriceDouble = WUtils.safeParseDouble(dc.id);
					sb.append(":").append("¥");
					sb.append(singlePrice);
				}
			} 
			tvSinglePrice.setText(sb);
		}
		// Set on every bind so a recycled view carries the current row's price item id.
		tvSinglePrice.setTag(info.getExtraValue("sin_price"));

		//小计
		InfoItemAdapter.InfoItem shouldPriceItem = infoItemAdapter.findInfoItemById((String) info.getExtraValue("price"));
		CharSequence shouldPriceStr = null != shouldPriceItem ? shouldPriceItem.mName : WUtils.getString(R.string.report_order_subtotal);
		StringBuilder sb = new StringBuilder(shouldPriceStr);
		TextView tvPrice = (TextView) holder.findView(R.id.tvPrice);
		tvPrice.setTextColor(WUtils.getColor(R.color.gray));
		if(null != info.mDataContext){
			DataContext dc = (DataContext) info.mDataContext.getValue("price");
			if (dc != null) {
				String price = WUtils.formatPrice(dc.getId());
				sb.append(":").append("¥").append(price);
				// Blue when the stored subtotal differs from count times unit price once both are
				// formatted. For example, count 3 at 2.50 gives 7.50, so a stored 8.00 is flagged.
				if (singlePriceDouble>0 && !WUtils.formatPrice(count*singlePriceDouble).equals(price)) {
					tvPrice.setTextColor(WUtils.getColor(R.color.blue));
				}
			}
		}
		tvPrice.setText(sb);
		holder.findView(R.id.ivRemove).setTag(info);
		
		EditText editText = (EditText) holder.findView(R.id.tvNumber);
		// A recycled EditText still holds the previous row's watcher. Without removing it, the
		// setText below would write this row's count into the old InfoItem and notify the listener
		// for it.
		TextWatcher watcher = (TextWatcher) editText.getTag(R.id.tvInfo);
		if (watcher != null) {
			editText.removeTextChangedListener(watcher);
		}
		
		DataContext dc = info.mDataContext;
		if(null != dc){
			// Red when the count equals the stored "error_num"; without one, the default -1 is
			// compared instead.
			if(dc.getDoubleValue("error_num", -1) == WUtils.safeParseDouble(info.mInfo.toString())){
				editText.setTextColor(WUtils.getColor(R.color.red_light));
			}else {
				editText.setTextColor(WUtils.getColor(R.color.normal_black));
			}
		}
		// Filled while no watcher is attached, so binding triggers no count change.
		setEditTextSaveSelection(editText, info.mInfo);

		MyTextWatcher textWatcher = new MyTextWatcher(editText, mMaxCount,
				info);
		editText.setTag(R.id.tvInfo, textWatcher);
		editText.addTextChangedListener(textWatcher);

		View add = holder.findView(R.id.btnPlus);
		View reduce = holder.findView(R.id.btnMinus);
		add.setOnClickListener(this);
		reduce.setOnClickListener(this);

		// The plain tag carries the row's InfoItem and the R.id.tvInfo tag its holder; onClick
		// reads both.
		reduce.setTag(info);
		reduce.setTag(R.id.tvInfo, holder);
		add.setTag(info);
		add.setTag(R.id.tvInfo, holder);

		return convertView;
	}
	
	
	/**
	 * The cursor end is captured before setText. If it was 0 or at or past the new end, the cursor
	 * moves to the end; otherwise it is restored. For example, "120" with the cursor at 1 becomes
	 * "121" with the cursor still at 1.
	 */
	private void setEditTextSaveSelection(EditText editText,CharSequence text){
		int seletionBegin = editText.getSelectionEnd();
		editText.setText(text);
		if(seletionBegin>=editText.length() || seletionBegin == 0){
			editText.setSelection(editText.length());
		}else{
			editText.setSelection(seletionBegin);
		}
	}

	class MyTextWatcher extends GoodsCountInputTextWatcher {
		TextView mTextView;
		InfoItem mMenu;

		public MyTextWatcher(TextView textView, int maxCount, InfoItem menu) {
			super(maxCount);
			mTextView = textView;
			mMenu = menu;
		}

		@Override
		public void afterTextChanged(Editable s) {
			super.afterTextChanged(s);

			String countString = String.valueOf(s);
			// Empty input is replaced by "0". The replace fires this callback again with "0",
			// which is not empty, so the recursion stops after one pass.
			if(TextUtils.isEmpty(countString)){
				countString = String.valueOf(0);
				s.replace(0, s.length(), countString);
			}
			mMenu.mInfo = countString;
			// Resets any red error colour once the user edits the count.
			mTextView.setTextColor(WUtils.getColor(R.color.normal_black));
			if (mListener != null) {
				mListener.onCountChange(mMenu);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnPlus){
			InfoItem info = (InfoItem) v.getTag();
			SimpleViewHolder holder = (SimpleViewHolder) v.getTag(R.id.tvInfo);
			// setEditTextSaveSelection fires the attached watcher, which stores the text and
			// notifies the listener, so the buttons report changes just like typing does.
			info.mInfo = GoodsCountHelper.add(String.valueOf(info.mInfo), mMaxCount);
			
			setEditTextSaveSelection((EditText) holder.findView(R.id.tvNumber),info.mInfo);
		}else if(v.getId() == R.id.btnMinus){
			InfoItem info = (InfoItem) v.getTag();
			SimpleViewHolder holder = (SimpleViewHolder) v.getTag(R.id.tvInfo);
			// 0 is the floor passed for the decrement.
			info.mInfo = GoodsCountHelper.reduce(String.valueOf(info.mInfo), 0);
			
			setEditTextSaveSelection((EditText) holder.findView(R.id.tvNumber),info.mInfo);
		}else if (v.getId() == R.id.ivRemove) {
			InfoItem info = (InfoItem) v.getTag();
			// Relies on the view's context being the FillActivity and on the "add_mer" field being
			// the group that holds these rows; the group id is parsed from the row's id.
			FillActivity fillActivity = (FillActivity) v.getContext();
			InfoItemGroupFieldsItem fieldsItem = (InfoItemGroupFieldsItem) fillActivity
					.getFieldsItem("add_mer");
			fieldsItem.requestDelete(InfoItemGroupAdapter.InfoItemGroup.parseGroupId(info.getId()));
		}
	}
	/**
	 * Every separator callback declines: no top or bottom grey separators, no line, and a null
	 * bottom separator type.
	 */
	@Override
	public boolean hasTopGraySeperator() {
		return false;
	}
	@Override
	public boolean isTopGraySeperator() {
		return false;
	}
	@Override
	public BottomGraySeperatorType getBottomGraySeperator() {
		return null;
	}
	@Override
	public boolean isBottomLine() {
		return false;
	}
	@Override
	public boolean isAllSeperator() {
		return false;
	}
}
