package com.garbenor.waiqing.ui.a.viewbuilder;

import android.view.View;
import android.view.ViewGroup;

/**
 * Builds one part of a list row (e.g. its head line) for the row's item in the given adapter.
 */
public interface AdapterUpdater<T, Adapter> {
	public View getView(T t, Adapter adapter, int index, View convertView, ViewGroup parent);
}
