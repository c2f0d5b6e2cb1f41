/*
 * Holds back the first pull-down refresh until an auth record has been loaded. While the view type
 * is still -1, the wrapped refresh listener is stored and the HTTP_GetAuth event is sent instead.
 * On success the view type is stored, OnGetAuthListener is told, and the stored refresh runs once.
 * Once a view type is known, refreshes pass through unwrapped.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.model.Auth;
import com.garbenor.waiqing.utils.WUtils;

public class GetAuthActivityPlugin extends ActivityPlugin<PullToRefreshActivity> implements PullToRefreshPlugin.PullDownToRefreshPlugin,PullToRefreshPlugin.PullToRefreshListener,EventManager.OnEventListener{

	/**
	 * -1 means no auth has loaded yet; the view type from a successful Auth replaces it.
	 */
	private int mViewType = -1;
	
	private PullToRefreshPlugin.PullToRefreshListener mWrapListener;
	private OnGetAuthListener mOnGetAuthListener;
	
	public GetAuthActivityPlugin(OnGetAuthListener l){
		mOnGetAuthListener = l;
	}
	
	@Override
	public void onPullUpToRefresh() {
	}
	
	@Override
	public PullToRefreshPlugin.PullToRefreshListener onWrapPullDownToRefresh(
			PullToRefreshPlugin<?> plugin, PullToRefreshPlugin.PullToRefreshListener l) {
		// Wraps only before auth has loaded; afterwards the caller's listener is returned
		// unchanged.
		if(mViewType == -1){
			mWrapListener = l;
			return this;
		}else{
			return l;
		}
	}

	@Override
	public void onPullDownToRefresh() {
		mActivity.getPullToRefreshPlugin().pushEventWrap(String.valueOf(WQEventCode.HTTP_GetAuth), this,
				WUtils.getParentFunId(mActivity));
	}

	@Override
	public void onEventRunEnd(Event event) {
		// On failure nothing happens: the view type stays -1 and the held refresh is not run, so
		// the next pull down asks for auth again.
		if(event.isSuccess()){
			Auth auth = event.findReturnParam(Auth.class);
			mViewType = auth.getViewType();
			if(mOnGetAuthListener != null){
				mOnGetAuthListener.onAuthGetted(auth,mViewType);
			}
			if(mWrapListener != null){
				mWrapListener.onPullDownToRefresh();
				// Cleared so that the held refresh runs only once for each wrap.
				mWrapListener = null;
			}
		}
	}
	
	public interface OnGetAuthListener{
		public void onAuthGetted(Auth auth,int viewType);
	}

}
