/*
 * Replaces the parent's reload with a call to an optional listener; a missing listener does
 * nothing, and an exception thrown by the listener is printed and swallowed.
 */
package com.garbenor.waiqing.ui.locus.subordinatedistribute;

import com.garbenor.waiqing.ui.locus.realtimereview.RefreshLookSubordinatePlugin;

public class OffLineRefreshLookSubordinatePlugin extends
		RefreshLookSubordinatePlugin {
	private OffLineRefreshListener listener;

	public OffLineRefreshLookSubordinatePlugin setListener(
			OffLineRefreshListener l) {
		listener = l;
		return this;
	}

	public interface OffLineRefreshListener {
		void reload();
	}

	@Override
	public void reload() {
		try {
			if (null != listener) {
				listener.reload();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
