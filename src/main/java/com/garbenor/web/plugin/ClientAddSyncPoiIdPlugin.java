/*
 * Links a point of interest to a client after the host activity's event succeeds. When the plugin
 * attaches, it reads the poiId extra and registers a runner that posts poiId and clienteleId as a
 * JSON body. Each later successful event whose return holds an IDObject pushes that runner's event
 * with the object's id. onAttachActivity must run first, since it sets the poiId that both the
 * runner and the success hook read.
 */
package com.garbenor.web.plugin;

import android.app.Activity;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.impl.SimpleBaseRunner;

public class ClientAddSyncPoiIdPlugin extends ActivityPlugin implements BaseActivity.OnActivityEventSuccessFinishPlugin{
	
	private final static String createClientelePoiRelationUrl = "/api/poi/createClientelePoiRelation";
	
	String poiId;
	
	@Override
	protected void onAttachActivity(Activity activity) {
		super.onAttachActivity(activity);
		poiId = activity.getIntent().getStringExtra("poiId");
		AndroidEventManager.getInstance().registerEventRunner(createClientelePoiRelationUrl, 
				new SimpleBaseRunner(createClientelePoiRelationUrl) {
					
					@Override
					public void onEventRun(Event event) throws Exception {
						RequestParams params = new RequestParams();
						params.setUseJsonStreamer(true);
						params.put("poiId", poiId);
						// The id pushed from onSuccessEventFinish arrives as the first event
						// parameter and is sent as clienteleId.
						params.put("clienteleId", event.getParamAtIndex(0));
						doPost(event, mUrl, params);
					}
				});
	}



	@Override
	public void onSuccessEventFinish(Event event) {
		// A missing or empty poiId extra skips the push, so no relation request is made.
		if(!TextUtils.isEmpty(poiId)){
			IDObject idObject = event.findReturnParam(IDObject.class);
			if(idObject != null){
				AndroidEventManager.getInstance().pushEvent(createClientelePoiRelationUrl,
						idObject.getId());
			}
		}
	}

}
