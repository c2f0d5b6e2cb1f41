/*
 * Lets a PullToRefreshPlugin judge emptiness over several adapters instead of its content adapter
 * alone: isAdapterEmpty asks onCheckAdapterEmpty, which reports empty only when no registered
 * adapter has a row.
 */
package com.garbenor.common.pulltorefresh;

import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The list is empty when all the checked adapters are.
 */
public class SimpleAdapterEmptyChecker implements AdapterEmptyChecker {

	private final List<ListAdapter> mAdapters = new ArrayList<ListAdapter>();

	public SimpleAdapterEmptyChecker(ListAdapter... adapters) {
		for (ListAdapter a : adapters) {
			addCheckAdapter(a);
		}
	}

	public SimpleAdapterEmptyChecker addCheckAdapter(ListAdapter adapter) {
		// null and repeated adapters are skipped, so each adapter is counted once.
		if (adapter != null && !mAdapters.contains(adapter)) {
			mAdapters.add(adapter);
		}
		return this;
	}

	@Override
	public boolean onCheckAdapterEmpty(PullToRefreshPlugin<?> plugin) {
		for (ListAdapter a : mAdapters) {
			if (a.getCount() > 0) {
				return false;
			}
		}
		// With no adapters registered, the list counts as empty.
		return true;
	}
}
