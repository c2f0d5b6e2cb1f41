/*
 * Adds the last known latitude and longitude to HTTP parameters, and holds refreshes back until a
 * location request finishes. On attach it asks for location permission and starts locating. A
 * pull-down refresh on the plugin given to setWrapPlugin is held until onGetLocationFinished, and
 * a tab load whose id matches setInterceptTabId waits behind a progress dialog for the same
 * result. setContinueLocate chooses between two sets of locate parameters, and the location
 * listener is cancelled on destroy.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.waiqing.ui.a.tab.RefreshDataInterceptPlugin;
import com.garbenor.waiqing.ui.a.tab.TabLoadActivityPlugin;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

/**
 * 定位并添加定位参数
 */
public class LocationHttpParamActivityPlugin extends ActivityPlugin<BaseActivity> implements HttpParamActivityPlugin,PullToRefreshPlugin.PullDownToRefreshPlugin,XLocationManager.OnGetLocationListener
						,RefreshDataInterceptPlugin,PullToRefreshPlugin.PullToRefreshListener{
	
	/**
	 * Restarts locating on every such plugin registered with the activity, for callers that hold
	 * no reference to it.
	 */
	public static void startLocate(BaseActivity activity){
		for(LocationHttpParamActivityPlugin plugin : activity.getPlugins(LocationHttpParamActivityPlugin.class)){
			plugin.startLocate();
		}
	}
	
	/**
	 * True means the next matching tab load is intercepted; it is false only for the single reload
	 * sent after a locate, and that reload sets it back.
	 */
	private boolean mIntercept = true;
	/**
	 * When set, a location stored by an earlier success lets pull downs refresh without a new
	 * locate.
	 */
	private boolean mContinueLocate;
	private boolean mPullDownWithoutLocate = false;
	private PullToRefreshPlugin<?> mWrapPlugin;
	private XLocation mCurrentLocation;
	/**
	 * When set, a failed locate cancels the wrapped plugin's refresh instead of letting it
	 * continue without a location.
	 */
	private boolean mIsLocationFailRefreshBreak;
	private PullToRefreshPlugin.PullToRefreshListener mWrapListener;
	private String mInterceptTabId;
	private TabLoadActivityPlugin.TabLoader mInterceptTabLoader;
	
	public LocationHttpParamActivityPlugin(){
	}
	
	public LocationHttpParamActivityPlugin setPullDownWithoutLocate(boolean b){
		mPullDownWithoutLocate = b;
		return this;
	}
	
	public LocationHttpParamActivityPlugin setContinueLocate(boolean b){
		mContinueLocate = b;
		return this;
	}
	
	public LocationHttpParamActivityPlugin setIsLocationFailRefreshBreak(boolean reduce){
		this.mIsLocationFailRefreshBreak = reduce;
		return this;
	}
	
	public LocationHttpParamActivityPlugin setWrapPlugin(PullToRefreshPlugin<?> plugin){
		mWrapPlugin = plugin;
		return this;
	}
	
	public LocationHttpParamActivityPlugin setInterceptTabId(String id){
		mInterceptTabId = id;
		return this;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		PermissionManager.getInstance().checkAndRequestLocation(activity);
		startLocate();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		XLocationManager.cancelLocationListener(this);
	}

	@Override
	public void onAddHttpParam(HashMap<String, String> param) {
		// Reads the manager's last known location rather than mCurrentLocation, so the parameters
		// can appear before this plugin's own locate finishes; with no known location both keys
		// are left out.
		XLocation location = XLocationManager.getLastKnownLocation();
		if(location != null){
			param.put("lat", String.valueOf(location.getLatitude()));
			param.put("lng", String.valueOf(location.getLongitude()));
		}
	}

	@Override
	public void onGetLocationFinished(XLocation location, boolean success) {
		if(success){
			mCurrentLocation = location;
			callWrapPullToRefreshListener();
		}else{
			// Only this failure case drops the held refresh; every other result releases it.
			if(mIsLocationFailRefreshBreak){
				if(mWrapPlugin != null){
					mWrapPlugin.cancelRefresh();
				}
			}else{
				callWrapPullToRefreshListener();
			}
		}
		// After any result a held tab load is resumed: mIntercept is set false first, so this
		// reload passes onInterceptRefreshData, which sets it back to true.
		if(mInterceptTabLoader != null){
			mActivity.setXProgressText("");
			mActivity.dismissXProgressDialog();
			mIntercept = false;
			mInterceptTabLoader.requestRefreshData();
			mInterceptTabLoader = null;
		}
	}
	
	public void startLocate(){
		// Continuous mode passes timeout -1 with auto clear off; otherwise a 30000 ms timeout with
		// auto clear on is used, and both pass the activity's scene name.
		if(mContinueLocate){
			XLocationManager.requestGetLocation(this, new XLocationManager.LocateParamBuilder()
				.setAutoClear(false)
				.setNeedDesc(false)
				.setTimeOut(-1L), mActivity.getSceneName());
		}else{
			XLocationManager.requestGetLocation(this, new XLocationManager.LocateParamBuilder()
				.setAutoClear(true)
				.setNeedDesc(false)
				.setAutoClearFirstLocation(false)
				.setTimeOut(30000L), mActivity.getSceneName());
		}
	}

	@Override
	public PullToRefreshPlugin.PullToRefreshListener onWrapPullDownToRefresh(
			PullToRefreshPlugin<?> plugin, PullToRefreshPlugin.PullToRefreshListener l) {
		// Only the plugin given to setWrapPlugin is wrapped; any other gets its listener back
		// unchanged.
		if(mWrapPlugin == plugin){
			mWrapListener = l;
			return this;
		}
		return l;
	}

	@Override
	public void onPullDownToRefresh() {
		// A stored location in continuous mode, or the without-locate flag, refreshes at once;
		// otherwise the refresh waits for the locate started here.
		if(mContinueLocate && mCurrentLocation != null){
			callWrapPullToRefreshListener();
		}else if(mPullDownWithoutLocate){
			callWrapPullToRefreshListener();
		}else{
			startLocate();
		}
	}
	
	private void callWrapPullToRefreshListener(){
		// Nulled after use, so each locate result releases at most one held refresh.
		if(mWrapListener != null){
			mWrapListener.onPullDownToRefresh();
			mWrapListener = null;
		}
	}
	
	@Override
	public boolean onInterceptRefreshData(TabLoadActivityPlugin.TabLoader tabLoader) {
		// Returns true while it holds the load; for any other tab id it returns false and leaves
		// mIntercept as it is.
		if(tabLoader.getId().equals(mInterceptTabId)){
			if(mIntercept){
				mInterceptTabLoader = tabLoader;
				mActivity.showXProgressDialog(mActivity.getString(R.string.locating));
				startLocate();
				return true;
			}else{
				mIntercept = true;
			}
		}
		return false;
	}

	@Override
	public void onPullUpToRefresh() {
	}

}
