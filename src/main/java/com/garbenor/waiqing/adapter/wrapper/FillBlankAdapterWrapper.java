/*
 * Wraps a list adapter and appends one blank row after its items, sized so that this row plus the
 * last items together fill the enclosing AdapterView's height less 50dp. The blank row has its own
 * view type, one past the wrapped adapter's types. getView sizes it by measuring wrapped items
 * from the last one backward and subtracting their heights from getMaxHeight. The per-type reuse
 * lists are built in registerDataSetObserver, so an observer must be registered before the blank
 * row is drawn.
 */
package com.garbenor.waiqing.adapter.wrapper;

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
	
	/**
	 * Reuse lists for measuring items, indexed by the wrapped adapter's view type; each holds at
	 * most one view, since one is taken and then put back.
	 */
	private ArrayList<View> mScapViews[] ;
	private int mMaxHeight;

	public FillBlankAdapterWrapper(ListAdapter adapter) {
		super(adapter);
	}
	
	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount()+1;
	}

	@Override
	public int getCount() {
		return super.getCount()+1;
	}

	@Override
	public int getItemViewType(int position) {
		// The blank row is the index just past the wrapped items: with 5 wrapped items it is
		// position 5.
		if(position == super.getCount()){
			return super.getViewTypeCount();
		}
		return super.getItemViewType(position);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		int size = super.getViewTypeCount();
		// Each registration rebuilds the lists and drops views kept for measuring.
		mScapViews = new ArrayList[size];
		for(int i = 0;i < size;++i){
			mScapViews[i] = new ArrayList<View>();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position == super.getCount()){
			if(convertView == null){
				FrameLayout f = new FrameLayout(parent.getContext());
				convertView = f;
				f.addView(new View(parent.getContext()));
			}
			ViewGroup layout = (ViewGroup) convertView;
			View blankView = layout.getChildAt(0);
			int height = getMaxHeight(parent);
			int itemCount = super.getCount();
			if(itemCount > 0){
				for(int i = itemCount-1;i >= 0;--i){
					int type = super.getItemViewType(i);
					ArrayList<View> scapViews = mScapViews[type];
					View itemView = super.getView(i, scapViews.size() > 0 ? scapViews.remove(0) : null, parent);
					// Items are measured at screen width with unbounded height, so each reports
					// its natural height.
					itemView.measure(View.MeasureSpec.makeMeasureSpec(XApplication.getScreenWidth(), View.MeasureSpec.EXACTLY), 
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					int itemHeight = itemView.getMeasuredHeight();
					scapViews.add(itemView);
					// With 1000px available and bottom items of 300, 400 and 350px, height goes
					// 700, 300, then -50, which is clamped to 0.
					height -= itemHeight;
					if(height <= 0){
						height = 0;
						break;
					}
				}
			}
			WUtils.setViewLayoutParamsHeight(blankView, height);
			return convertView;
		}
		return super.getView(position, convertView, parent);
	}
	
	private int getMaxHeight(ViewGroup parent){
		// The result is cached only once it is positive. It equals the AdapterView's measured
		// height minus 50dp.
		if(mMaxHeight == 0){
			// walk up the hierarchy to the enclosing AdapterView
			ViewGroup root = null;
			ViewGroup current = parent;
			while(current != null){
				if(current instanceof AdapterView){
					root = current;
					break;
				}
				current = current.getParent() instanceof ViewGroup ? (ViewGroup) current.getParent() : null;
			}
			if(root != null){
				int h = root.getMeasuredHeight();
				h -= WUtils.dipToPixel(50);
				if(h > 0){
					mMaxHeight = h;
				}
			}
		}
		return mMaxHeight;
	}
}
