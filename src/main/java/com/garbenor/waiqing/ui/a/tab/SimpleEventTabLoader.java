package com.garbenor.waiqing.ui.a.tab;

import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A tab loaded by the event named by its id (its runner is registered by the screen): the values
 * of its own param plugins go as the event's HashMap, the List it returns fills the tab.
 */
public class SimpleEventTabLoader extends TabLoadActivityPlugin.TabLoader{

	private List<HttpParamActivityPlugin> mHttpValuePlugins = new ArrayList<HttpParamActivityPlugin>();
	
	public SimpleEventTabLoader(String id) {
		super(id);
	}
	
	public SimpleEventTabLoader addHttpValuePlugin(HttpParamActivityPlugin plugin){
		mHttpValuePlugins.add(plugin);
		return this;
	}

	@Override
	protected void onLoad(PullToRefreshPlugin<?> plugin) {
		HashMap<String, String> params = new HashMap<String, String>();
		for(HttpParamActivityPlugin p : mHttpValuePlugins){
			p.onAddHttpParam(params);
		}
		plugin.pushEventWrap(getId(), new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				if(event.isSuccess()){
					onDatasLoaded(event.findReturnParam(List.class));
				}
			}
		}, params);
	}
}
