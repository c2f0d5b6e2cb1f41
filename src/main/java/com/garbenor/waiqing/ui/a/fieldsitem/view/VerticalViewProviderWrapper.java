/*
 * Each row is built as one vertical LinearLayout tagged with this wrapper. Every provider in the
 * list, in order, is asked for its part, with the existing child at the same index passed as that
 * provider's recycled view. A child is replaced only when the provider returns a different view.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.FillItemViewProvider;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;

import java.util.List;

/**
 * Draws a row as the views of several providers stacked one under the other, in the list's order.
 * A row drawn again reuses each provider's own view.
 */
public class VerticalViewProviderWrapper implements FillItemViewProvider{
	
	protected List<FillItemViewProvider> mProviders;
	
	public VerticalViewProviderWrapper(List<FillItemViewProvider> providers){
		mProviders = providers;
	}

	@Override
	public View getView(int position, InfoItem item, View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		LinearLayout layout;
		// A recycled view is reused only if this same wrapper made it and it has one child per
		// provider; otherwise a new layout is built.
		if(convertView instanceof LinearLayout && convertView.getTag() == this 
				&& ((LinearLayout)convertView).getChildCount() == mProviders.size()){
			layout = (LinearLayout)convertView;
		}else{
			layout = new LinearLayout(parent.getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setTag(this);
		}
		for(int i = 0;i < mProviders.size();i++){
			View old = i < layout.getChildCount() ? layout.getChildAt(i) : null;
			View v = mProviders.get(i).getView(position, item, old, layout, adapter);
			// When a provider returns a new view, it replaces the child at index i. The view is
			// first detached from any earlier parent, since addView throws for a view that already
			// has one.
			if(v != old){
				if(old != null){
					layout.removeViewAt(i);
				}
				if(v.getParent() instanceof ViewGroup){
					((ViewGroup)v.getParent()).removeView(v);
				}
				layout.addView(v, i, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		return layout;
	}
}
