/*
 * Appends one filler row after the wrapped rows, sized so that the wrapped rows plus the filler
 * reach the enclosing list's height minus 50 dp. To size it, getView measures the wrapped rows
 * from the last one upward, using off-screen views kept in pools per view type.
 * registerDataSetObserver creates these pools, so it must run before the filler row is built.
 */
package com.garbenor.waiqing.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;

public class FillBlankAdapterWrapper extends AdapterWrapper{
	
	private int mMaxHeight;
	/**
	 * One pool per wrapped view type, indexed by the wrapped getItemViewType. Each measurement
	 * borrows a view and puts it back, so a pool grows only when it is empty.
	 */
	private ArrayList<View>[] mScapViews;
	
	public FillBlankAdapterWrapper(ListAdapter wrapped) {
		super(wrapped);
	}
	
	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}
	
	@Override
	public int getCount() {
		return super.getCount() + 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return position == super.getCount() ? super.getViewTypeCount() : super.getItemViewType(position);
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		int length = super.getViewTypeCount();
		mScapViews = new ArrayList[length];
		for(int i = 0;i < length;i++){
			mScapViews[i] = new ArrayList<View>();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if(position == super.getCount()){
			if(convertView == null){
				FrameLayout fl = new FrameLayout(parent.getContext());
				View v = new View(parent.getContext());
				fl.addView(v);
				convertView = fl;
			}
			View v = ((ViewGroup)convertView).getChildAt(0);
			int blankHeight = getMaxHeight(parent);
			
			// Subtract the heights of the trailing items to size the blank filler
			int realCount = super.getCount();
			if(realCount > 0){
				// Example: a limit of 700 and trailing rows of 250, 300 and 200 px give 450, then
				// 150, then -50, clamped to 0. The loop stops early because earlier rows cannot
				// raise the result.
				for(int index = realCount - 1;index >= 0;index--){
					ArrayList<View> scapViews = mScapViews[super.getItemViewType(index)];
					View recycleView = null;
					if(scapViews.size() > 0){
						recycleView = scapViews.remove(0);
					}
					View superView = super.getView(index, recycleView, parent);
					// Width is the full screen width and height is unconstrained, so each row
					// reports its natural height.
					superView.measure(View.MeasureSpec.makeMeasureSpec(XApplication.getScreenWidth(), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					int height = superView.getMeasuredHeight();
					scapViews.add(superView);
					
					blankHeight -= height;
					if(blankHeight <= 0){
						blankHeight = 0;
						break;
					}
				}
			}
			
			WUtils.setViewLayoutParamsHeight(v, blankHeight);
			view = convertView;
		}else{
			view = super.getView(position, convertView, parent);
		}
		return view;
	}
	
	private int getMaxHeight(ViewGroup parent){
		// Computed only while the cached value is 0; any nonzero result is kept for later filler
		// rows.
		if(mMaxHeight == 0){
			ViewGroup temp = parent;
			while(true){
				if(temp == null || temp instanceof AdapterView){
					break;
				}
				else{
					temp = temp.getParent() instanceof ViewGroup ? (ViewGroup)temp.getParent() : null;
				}
			}
			if(temp != null){
				mMaxHeight = temp.getMeasuredHeight() - WUtils.dipToPixel(50);
			}
		}
		return mMaxHeight;
	}

}
