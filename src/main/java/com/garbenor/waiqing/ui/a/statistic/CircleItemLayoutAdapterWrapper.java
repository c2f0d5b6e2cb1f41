/*
 * Regroups a wrapped list adapter's items into rows of a set column count, so a list shows them as
 * a grid. getCount reports rows instead of items, and getView builds or reuses one horizontal
 * LinearLayout per row. It fills each slot with the wrapped adapter's view for that item index,
 * and pads slots after the last item with placeholders so columns stay aligned.
 */
package com.garbenor.waiqing.ui.a.statistic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.waiqing.utils.WUtils;

public class CircleItemLayoutAdapterWrapper extends AdapterWrapper{
	
	private int columeCount = 4;
	public CircleItemLayoutAdapterWrapper(ListAdapter adapter) {
		super(adapter);
	}
	
	public CircleItemLayoutAdapterWrapper setColumnCount(int count){
		columeCount = count;
		return this;
	}

	@Override
	public int getCount() {
		int size = super.getCount();
		// Rounds up to whole rows: 10 items at 4 columns gives 2 + 1 = 3 rows.
		return size / columeCount + (size % columeCount > 0 ? 1 : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LinearLayout ll = new LinearLayout(parent.getContext());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(WUtils.dipToPixel(2), 0, WUtils.dipToPixel(2), WUtils.dipToPixel(5));
			convertView = ll;
		}
		LinearLayout llContainer = (LinearLayout) convertView;

		final int count = super.getCount();
		// With fewer items than columns there is only one row, and it uses one slot per item: 3
		// items and 4 columns give 3 slots.
		final int colume = count>columeCount?columeCount:count;
		int offset = position * colume;
		// The 6dp gaps apply only when at least one full row exists.
		int margin = (count>=columeCount?WUtils.dipToPixel(6):0);
		for (int i = 0; i < colume; i++) {
			int newPosition = offset + i;
			if (newPosition < count) {
				View child = llContainer.getChildAt(i);
				// A reused row may hold a placeholder in this slot, so it is removed and a real
				// item view is added in its place.
				if(child!=null && child instanceof EmptyView){
					llContainer.removeViewAt(i);
					child = null;
				}
				if (child == null) {
					child = super.getView(newPosition, null, llContainer);
					llContainer.addView(child, i,generateLayoutParams(i));
				} else {
					child.setVisibility(View.VISIBLE);
					super.getView(newPosition, child, llContainer);
				}
				
				LinearLayout.LayoutParams layoutPrams = (LinearLayout.LayoutParams) child.getLayoutParams();
				layoutPrams.leftMargin = margin;
				// Only the last slot also gets a right margin, so the outer edges match the gaps
				// between slots.
				if (i == colume - 1) {
					layoutPrams.rightMargin = layoutPrams.leftMargin;
				} else {
					layoutPrams.rightMargin = 0;
				}
				child.setLayoutParams(layoutPrams);
			}else if(position>0){
				View child = llContainer.getChildAt(i);
				if (child == null) {//多余的位置用空View占位
					LinearLayout.LayoutParams layoutPrams = generateLayoutParams(i);
					layoutPrams.leftMargin = margin;
					if (i == colume - 1) {
						layoutPrams.rightMargin = layoutPrams.leftMargin;
					}
					// The placeholder is 1px high so it never makes a short row taller.
					layoutPrams.height=1;
					child = new EmptyView(parent.getContext());
					llContainer.addView(child,layoutPrams);
				}else{
					child.setVisibility(View.INVISIBLE);
				}
				
			}
		}
		return convertView;
	}
	
	protected LinearLayout.LayoutParams generateLayoutParams(int i){
		// Zero width with weight 1 splits the row evenly among its slots.
		return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1);// set to wrap_content
	}
	private static class EmptyView extends View{

		public EmptyView(Context context) {
			super(context);
		}
	
	}

}
