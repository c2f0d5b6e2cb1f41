/*
 * Draws the work fences of the subordinate picked on the realtime map, when switched on with
 * setwhetherShowCurrentFence. A marker click clears the shapes already drawn and remembers the
 * picked uid in mWaitUid. It then either draws the fences cached for that uid or fetches them
 * through GetFenceRunner. The fetch result is cached per uid and drawn only if that uid is still
 * the one picked. Reloading the subordinates clears both the cache and the drawn shapes.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.graphics.Color;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.ui.locus.LocusManager;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws the work fences of the subordinate picked on the map (/loc/Locus/GetFenceList): a circle
 * (type "1", lat/lng/radius) or a polygon (type "2", its vertices in "list"). The fences of a
 * user are kept until the subordinates load again.
 */
public class MapViewWithMarkerFencePlugin extends ActivityPlugin<BaseMapActivity> implements
		LookSubordinatePlugin.LookSubordinateViewAnimateListener,BaseActivity.OnActivityEventEndPlugin{

	private static final String EVENT_GetUserFence = "realtime_user_fence";

	/**
	 * The fill is the same red as the outline at alpha 25 of 255, so the map stays visible inside
	 * the fence.
	 */
	private static final int FILL_COLOR = Color.argb(25, 240, 74, 41);
	private static final int LINE_COLOR = Color.argb(255, 240, 74, 41);

	/**
	 * False by default, so nothing is drawn until the owner switches it on.
	 */
	private boolean mShowCurrentFence;
	/**
	 * The uid whose fences should be on the map now, or null. Answers for any other uid are only
	 * cached.
	 */
	private String mWaitUid;
	/**
	 * Per-uid cache of fence objects. An empty list is cached too, so a user without fences is not
	 * fetched again.
	 */
	private HashMap<String, List<JSONObject>> mUidToFences = new HashMap<String, List<JSONObject>>();
	/**
	 * Every shape on the map is kept here so hideMarkerFencePlugin can remove it.
	 */
	private List<Polygon> mPolygons = new ArrayList<Polygon>();
	private List<Circle> mCircles = new ArrayList<Circle>();

	/**
	 * Whether the fences of the user picked on the map are shown.
	 */
	public MapViewWithMarkerFencePlugin setwhetherShowCurrentFence(boolean show){
		mShowCurrentFence = show;
		return this;
	}

	@Override
	protected void onAttachActivity(BaseMapActivity activity) {
		super.onAttachActivity(activity);
		// The fence runner is registered on the shared event manager when the plugin is attached.
		AndroidEventManager.getInstance().registerEventRunner(EVENT_GetUserFence, new GetFenceRunner());
	}

	/**
	 * The user picked on the map: the fences kept for the user are drawn at once, else asked for.
	 */
	public void onMarkerClicked(LookSubordinatePlugin.SubordinateLocation location){
		if(!mShowCurrentFence || location == null || location.subordinate == null){
			return;
		}
		// The previous user's shapes are removed before the new user is picked, so fences of two
		// users never show together.
		hideMarkerFencePlugin();
		mWaitUid = location.subordinate.getId();
		List<JSONObject> fences = mUidToFences.get(mWaitUid);
		if(fences != null){
			addFences(fences);
		}else{
			// The uid is the event's only param; GetFenceRunner and onActivityEventEnd read it
			// back at index 0.
			mActivity.pushEventNoProgress(EVENT_GetUserFence, mWaitUid);
		}
	}

	public void hideMarkerFencePlugin(){
		for(Polygon p : mPolygons){
			p.remove();
		}
		for(Circle c : mCircles){
			c.remove();
		}
		mPolygons.clear();
		mCircles.clear();
		// Clearing the picked uid means an answer still in flight gets cached but not drawn.
		mWaitUid = null;
	}

	private void addFences(List<JSONObject> fences){
		for(JSONObject fence : fences){
			// Type "2" is a polygon from "list". An empty or missing vertex list is skipped, since
			// it could not form a shape.
			if("2".equals(fence.optString("type"))){
				JSONArray list = fence.optJSONArray("list");
				if(list == null || list.length() == 0){
					continue;
				}
				PolygonOptions options = new PolygonOptions().fillColor(FILL_COLOR).strokeColor(LINE_COLOR)
						.strokeWidth(SystemUtils.dipToPixel(mActivity, 2));
				for(int i = 0; i < list.length(); i++){
					JSONObject p = list.optJSONObject(i);
					// Vertices are added in the order the server lists them.
					options.add(new LatLng(p.optDouble("lat"), p.optDouble("lng")));
				}
				mPolygons.add(mActivity.getMap().addPolygon(options));
			}else if("1".equals(fence.optString("type"))){
				mCircles.add(mActivity.getMap().addCircle(new CircleOptions()
						.center(new LatLng(fence.optDouble("lat"), fence.optDouble("lng")))
						.radius(fence.optDouble("radius")).fillColor(FILL_COLOR).strokeColor(LINE_COLOR)
						.strokeWidth(SystemUtils.dipToPixel(mActivity, 2))));
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onActivityEventEnd(Event event) {
		if(event.isEventCode(EVENT_GetUserFence) && event.isSuccess()){
			String uid = (String)event.getParamAtIndex(0);
			List<JSONObject> fences = event.findReturnParam(List.class);
			// The result is cached even when its uid is no longer picked, so a later click on that
			// user draws at once.
			mUidToFences.put(uid, fences);
			// If user A is picked and then user B before A's answer arrives, A's fences are cached
			// but not drawn.
			if(uid.equals(mWaitUid)){
				addFences(fences);
			}
		}
	}

	@Override
	public void startLoadingProgressAnimate() {
		// the subordinates load again: their fences are asked for anew
		mUidToFences.clear();
		hideMarkerFencePlugin();
	}

	@Override
	public void stopLoadingProgressAnimate() {
	}

	private static class GetFenceRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams params = new RequestParams();
			// Both the id key and the list key come from LocusManager rather than being fixed
			// here.
			params.put(LocusManager.getInstance().getFenceHttpIdKey(), (String)event.getParamAtIndex(0));
			JSONObject json = doPost(event, URLUtils.LocusGetFence, params);
			List<JSONObject> fences = new ArrayList<JSONObject>();
			// Without that list the result is an empty list, which still counts as success and is
			// cached.
			JSONArray list = json.optJSONArray(LocusManager.getInstance().getFenceHttpListKey());
			if(list != null){
				for(int i = 0; i < list.length(); i++){
					fences.add(list.getJSONObject(i));
				}
			}
			event.addReturnParam(fences);
			event.setSuccess(true);
		}
	}
}
