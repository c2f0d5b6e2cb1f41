/*
 * Wraps a pull-to-refresh listener so that a pull-down first pushes the event mCode through the
 * list's plugin, with the parameter mParamProvider builds. Only when that event ends are mListener
 * and then the wrapped listener's pull-down called, so the list's own refresh waits for this
 * request. Pull-up goes straight through. The chain is built in onWrapPullDownToRefresh, which
 * receives the list's current listener.
 */
package com.garbenor.waiqing.ui.a.pulltorefresh;

import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;

/**
 * Each pull-down refresh of the list also runs one more request (with the parameter the provider
 * builds), whose end goes to the listener; the list's own refresh goes on after it.
 */
public class SimplePullDownToRefreshPlugin extends ActivityPlugin<BaseActivity> implements PullToRefreshPlugin.PullDownToRefreshPlugin{

	private String mCode;
	private EventManager.OnEventListener mListener;
	private SimplePullToRefreshPlugin.LoadEventParamProvider mParamProvider;
	
	public SimplePullDownToRefreshPlugin(String code, EventManager.OnEventListener listener){
		mCode = code;
		mListener = listener;
	}
	
	public SimplePullDownToRefreshPlugin setParamProvider(SimplePullToRefreshPlugin.LoadEventParamProvider provider){
		mParamProvider = provider;
		return this;
	}

	@Override
	public PullToRefreshPlugin.PullToRefreshListener onWrapPullDownToRefresh(final PullToRefreshPlugin<?> plugin,
			final PullToRefreshPlugin.PullToRefreshListener l) {
		return new PullToRefreshPlugin.PullToRefreshListener() {
			@Override
			public void onPullDownToRefresh() {
				// With no provider the event is pushed with a null parameter; a provider is asked
				// with null as its argument.
				Object param = mParamProvider == null ? null : mParamProvider.buildLoadEventParam(null);
				plugin.pushEventWrap(mCode, new EventManager.OnEventListener() {
					@Override
					public void onEventRunEnd(Event event) {
						mListener.onEventRunEnd(event);
						// The wrapped listener may be null, in which case only mListener hears
						// that the request ended.
						if(l != null){
							l.onPullDownToRefresh();
						}
					}
				}, param);
			}

			@Override
			public void onPullUpToRefresh() {
				if(l != null){
					l.onPullUpToRefresh();
				}
			}
		};
	}
}
