/*
 * Wraps a report screen's pull-to-refresh listener so that each pull-down first runs the settings
 * request (/more/setting/get with type "1,3") and only then passes the refresh on to the wrapped
 * listener; pull-up passes straight through. The event's runner is registered when the plugin
 * attaches to its activity, and a successful answer is stored on that activity through
 * ReportSetting.setSettings, where ReportSetting.isSettingOn reads it.
 */
package com.garbenor.waiqing.ui.report;

import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.http.impl.SimpleRunner;

import org.json.JSONObject;

/**
 * Each pull-down refresh of a report screen first loads the company's report settings
 * (ReportSetting), so the screen shows the report with them.
 */
public class ReportSettingGetActivityPlugin extends ActivityPlugin<BaseActivity> implements PullToRefreshPlugin.PullDownToRefreshPlugin{
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		// Registers the runner for the settings event code that onPullDownToRefresh pushes.
		AndroidEventManager.getInstance().registerEventRunner(ReportSetting.Event_Get, new SimpleRunner(ReportSetting.Event_Get));
	}

	@Override
	public PullToRefreshPlugin.PullToRefreshListener onWrapPullDownToRefresh(final PullToRefreshPlugin<?> plugin,
			final PullToRefreshPlugin.PullToRefreshListener l) {
		return new PullToRefreshPlugin.PullToRefreshListener() {
			@Override
			public void onPullDownToRefresh() {
				plugin.pushEventWrap(ReportSetting.Event_Get, new EventManager.OnEventListener() {
					@Override
					public void onEventRunEnd(Event event) {
						// On failure the settings stored earlier stay on the activity unchanged,
						// and the refresh still goes on below.
						if(event.isSuccess()){
							ReportSetting.setSettings(mActivity, event.findReturnParam(JSONObject.class));
						}
						// The wrapped listener may be null; when present, its refresh runs only
						// after the settings request has ended, whether or not it succeeded.
						if(l != null){
							l.onPullDownToRefresh();
						}
					}
				}, ReportSetting.buildParams());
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
