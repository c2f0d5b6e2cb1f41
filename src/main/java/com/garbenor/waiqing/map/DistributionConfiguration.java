package com.garbenor.waiqing.map;

import com.garbenor.adapter.SetBaseAdapter;

import java.io.Serializable;

/**
 * What a distribution's search screen (DistributionSearchActivity) shows: the items' class and
 * search url, the module's name and hint, and the adapter of the found items. It travels in the
 * launching intent (DistributionActivity.EXTRA_CONFIGURATION).
 */
public abstract class DistributionConfiguration<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract String getSearchUrl();

	public abstract Class<T> getItemClass();

	public abstract String getModuleName();

	public abstract String getHint();

	public abstract SetBaseAdapter<T> onCreateSearchItemAdapter();

	public void onSearchActivityCreate(DistributionSearchActivity<? extends DistributionItem> activity) {
	}
}
