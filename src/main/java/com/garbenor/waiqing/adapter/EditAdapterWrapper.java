/*
 * Puts each wrapped row inside a FrameLayout with a delete button, keeping the wrapped row view as
 * child 0 of that frame. The button's tag holds the item at its current position, so a click hands
 * that item to the OnDelListener. EditCallback, when set, decides for each position whether the
 * button is visible.
 */
package com.garbenor.waiqing.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

public class EditAdapterWrapper extends AdapterWrapper implements View.OnClickListener{

	private EditCallback mEditCallback;
	private OnDelListener mOnDelListener;
	
	/**
	 * Defaults of 6 dp and 7 dp. Margins are applied only when the wrapped row is added, so the
	 * setters affect only frames built after the call.
	 */
	private int mRightMargin = SystemUtils.dipToPixel(XApplication.getApplication(), 6);
	private int mTopMargin = SystemUtils.dipToPixel(XApplication.getApplication(), 7);
	
	public EditAdapterWrapper(ListAdapter wrapped) {
		super(wrapped);
	}
	
	public EditAdapterWrapper setOnDelListener(OnDelListener listener){
		this.mOnDelListener = listener;
		return this;
	}
	
	public EditAdapterWrapper setEditCallback(EditCallback ec){
		this.mEditCallback = ec;
		return this;
	}
	
	public EditAdapterWrapper setRightMargin(int margin){
		this.mRightMargin = margin;
		return this;
	}
	
	public EditAdapterWrapper setTopMargin(int margin){
		this.mTopMargin = margin;
		return this;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_edit);
			convertView.findViewById(R.id.ivDel).setOnClickListener(this);
		}
		FrameLayout fl = (FrameLayout)convertView;
		final View viewDel =  fl.findViewById(R.id.ivDel);
		viewDel.setTag(getItem(position));
		if(mEditCallback != null){
			// INVISIBLE keeps the button's space; with no callback, the visibility from the layout
			// or a recycled row is left as is.
			viewDel.setVisibility(mEditCallback.isShowDelBtn(position) ? View.VISIBLE : View.INVISIBLE);
		}
		
		// More than one child means the wrapped row was added earlier, so it is passed back as
		// convertView. The returned view is not used, so the wrapped adapter is expected to fill
		// the given view in place.
		if(fl.getChildCount() > 1){
			super.getView(position, fl.getChildAt(0), fl);
		}else{
			final View child = super.getView(position, null, fl);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = mTopMargin;
			lp.rightMargin = mRightMargin;
			lp.gravity = Gravity.TOP;
			fl.addView(child, 0, lp);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		Object item = v.getTag();
		if(mOnDelListener != null){
			mOnDelListener.onDelClickListener(item);
		}
	}
	
	
	public interface EditCallback{
		public boolean isShowDelBtn(int pos);
	}
	
	public interface OnDelListener{
		public void onDelClickListener(Object obj);
	}
	
}
