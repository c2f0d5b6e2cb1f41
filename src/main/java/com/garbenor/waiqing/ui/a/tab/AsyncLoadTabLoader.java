package com.garbenor.waiqing.ui.a.tab;

import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.XApplication;

import java.util.List;

/**
 * A tab whose data is read off the main thread (local store, search tips...) and shown on it.
 */
public abstract class AsyncLoadTabLoader extends TabLoadActivityPlugin.TabLoader{

	public AsyncLoadTabLoader(String id) {
		super(id);
	}
	
	public abstract List<?> getDatas();

	@Override
	protected void onLoad(PullToRefreshPlugin<?> plugin) {
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				final List<?> datas = getDatas();
				XApplication.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						onDatasLoaded(datas);
					}
				});
			}
		});
	}
}
