package com.garbenor.waiqing.ui.a.common_modules;

import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.utils.WUtils;

/**
 * Runs one request (e.g. the list's settings) before a pull-down refresh of the list, the first
 * time and again after setRefresh; when it succeeds the screen's intercept listeners get its end,
 * and the list's own refresh follows in any case.
 */
public class PullDownToRefreshInterceptPlugin extends ActivityPlugin<BaseActivity> implements PullToRefreshPlugin.PullDownToRefreshPlugin{
	
	public static interface PullDownToRefreshInterceptListener extends ActivityBasePlugin{
		public void onInterceptEventSuccessEnd(Event event);
	}

	private String mCode;
	private boolean mNeedRefresh = true;
	
	public PullDownToRefreshInterceptPlugin bindGetRunner(String code, EventManager.OnEventRunner runner){
		mCode = code;
		AndroidEventManager.getInstance().registerEventRunner(code, runner);
		return this;
	}
	
	/**
	 * The request runs again before the next refresh.
	 */
	public void setRefresh(){
		mNeedRefresh = true;
	}
	
	@Override
	public PullToRefreshPlugin.PullToRefreshListener onWrapPullDownToRefresh(final PullToRefreshPlugin<?> plugin,
			final PullToRefreshPlugin.PullToRefreshListener l) {
		if(!mNeedRefresh || mCode == null){
			return l;
		}
		return new PullToRefreshPlugin.PullToRefreshListener() {
			@Override
			public void onPullDownToRefresh() {
				plugin.pushEventWrap(mCode, new EventManager.OnEventListener() {
					@Override
					public void onEventRunEnd(Event event) {
						if(event.isSuccess()){
							mNeedRefresh = false;
							for(PullDownToRefreshInterceptListener listener : mActivity.getPlugins(PullDownToRefreshInterceptListener.class)){
								listener.onInterceptEventSuccessEnd(event);
							}
						}
						if(l != null){
							l.onPullDownToRefresh();
						}
					}
				}, WUtils.buildHttpValuesByPlugin(mActivity));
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
