/*
 * Every getView call is passed unchanged to the provider given at construction, so a subclass can
 * override getView and adjust the view that comes back.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.view;

import android.view.View;
import android.view.ViewGroup;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.FillItemViewProvider;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;

/**
 * Draws a row with another provider; subclasses change the view it gives.
 */
public class ViewProviderWrapper implements FillItemViewProvider{
	
	/**
	 * This is not checked for null; getView calls it directly.
	 */
	protected FillItemViewProvider mWrapper;
	
	public ViewProviderWrapper(FillItemViewProvider provider){
		mWrapper = provider;
	}

	@Override
	public View getView(int position, InfoItem item, View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		return mWrapper.getView(position, item, convertView, parent, adapter);
	}
}
