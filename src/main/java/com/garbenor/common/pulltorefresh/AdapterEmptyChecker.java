package com.garbenor.common.pulltorefresh;

/**
 * Tells a PullToRefreshPlugin, after its refresh, whether the list has nothing to show (then the
 * no-result view is shown).
 */
public interface AdapterEmptyChecker {

	public boolean onCheckAdapterEmpty(PullToRefreshPlugin<?> plugin);
}
