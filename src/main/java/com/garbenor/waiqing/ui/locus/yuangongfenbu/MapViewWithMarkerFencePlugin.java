/*
 * Draws one user's geofences on the activity's map as filled polygons with dotted outlines,
 * fetching them through an HTTP event and caching them per user id. A fetch starts from refresh,
 * which sends the FenceInterface's user and day or, in unified mode, no parameters, or from a
 * click on a single-user marker cluster when unified mode is off. GetFenceRunner posts the request
 * and returns a FenceItem list; onActivityEventEnd filters that list and passes it to handlFence,
 * which draws it only for the awaited uid. Each drawn outline vertex goes into mPoints for
 * onBuildLatLngBounds, and a latch taken by onRequestCountDownLatch is released when the fetch
 * event ends.
 */
package com.garbenor.waiqing.ui.locus.yuangongfenbu;

import android.graphics.Color;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.CountDownLatchActivityPlugin;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.map.MapUtils;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLatLngBounds;
import com.garbenor.map.XMarker;
import com.garbenor.map.XPolygon;
import com.garbenor.map.XPolygonOptions;
import com.garbenor.map.XPolyline;
import com.garbenor.map.XPolylineOptions;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.GlobalSetting;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.ui.locus.LatLngBoundsBuildPlugin;
import com.garbenor.waiqing.ui.locus.LocusManager;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.MarkerClusterManager;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapViewWithMarkerFencePlugin extends ActivityPlugin<XMapActivity> implements LookSubordinatePlugin.LookSubordinateViewAnimateListener, BaseActivity.OnActivityEventEndPlugin, 
															 XMapActivity.OnMarkerClickPlugin ,CountDownLatchActivityPlugin,LatLngBoundsBuildPlugin{
	private String getUserFenceEventCode;
	/**
	 * Fences cached per user id, created lazily and cleared when the loading animation starts, so
	 * the next show fetches again.
	 */
	private HashMap<String, List<FenceItem>> uidToFence;
	private List<XPolygon> currentPolygon = new ArrayList<XPolygon>();
	private List<XPolyline> edge = new ArrayList<XPolyline>();
	/**
	 * Uid whose response should be drawn; responses for any other uid are only cached. Reset to
	 * null once drawn or when fences are cleared.
	 */
	private String waiteUid;
	/**
	 * Vertices of every drawn outline, used for camera bounds; cleared in addFences but not in
	 * clearFences, so hiding fences keeps the bounds.
	 */
	private List<XLatLng> mPoints = new ArrayList<XLatLng>();
	/**
	 * Latch received in onRequestCountDownLatch; counted down once when the fence event ends, then
	 * dropped.
	 */
	private CountDownLatch mCountDownLatch;
	
	private FenceInterface mFenceInterface;
	/**
	 * When true, items whose isFilter() returns true are left out before drawing.
	 */
	private boolean mIsFilterFence = false;
	
	public MapViewWithMarkerFencePlugin setIsFilterFence(boolean is){
		mIsFilterFence = is;
		return this;
	}
	
	public MapViewWithMarkerFencePlugin setFenceInterface(FenceInterface fenceInterface){
		mFenceInterface = fenceInterface;
		return this;
	}
	
	/**
	 * Type "2" is drawn as a polygon from getPoints; type "1" is drawn as a circle around
	 * getLat/getLng with getRadius in the distance unit of MapUtils.calculateLocationDistance.
	 */
	public interface FenceItem{
		double getLat();
		double getLng();
		int getRadius();
		String getType();
		int getFillColor();
		int getLineColor();
		boolean isFilter();
		List<XLatLng> getPoints();
	}
	
	public interface FenceInterface{
		long getDayTime();
		String getUserId_2();
	}
	
	@Override
	protected void onAttachActivity(XMapActivity activity) {
		super.onAttachActivity(activity);
		
		getUserFenceEventCode = URLUtils.LocusGetFence;
		AndroidEventManager.getInstance().registerEventRunner(URLUtils.LocusGetFence, new GetFenceRunner());
		
		if(GlobalSetting.UnifedFence){
			refresh();
		}
	}
	
	public void hideMarkerFencePlugin(){
		clearFences();
		
		mActivity.dismissXProgressDialog();
	}
	
	/**
	 * Clearing waiteUid means a response still in flight is only cached, not drawn.
	 */
	private void clearFences(){
		for(XPolygon polygon:currentPolygon){
			polygon.remove();
		}
		for(XPolyline pl : edge){
			pl.remove();
		}
		currentPolygon.clear();
		edge.clear();
		
		waiteUid = null;
	}
	
	protected int getFillColor(FenceItem item){
		return item.getFillColor();
	}
	
	protected int getDottedLineColor(FenceItem item){
		return item.getLineColor();
	}
	
	/**
	 * The fill has no stroke; its border comes from a separate dotted polyline. A fence with no
	 * points draws nothing.
	 */
	protected void addPolygonOption(FenceItem item){
		List<XLatLng> points = item.getPoints();
		if(points.size() <= 0){
			return;
		}
		XPolygonOptions options = new XPolygonOptions();
		options.strokeWidth(0);
		options.fillColor(getFillColor(item));
		ArrayList<XLatLng> list = new ArrayList<XLatLng>(points);
		options.addAll(list);
		currentPolygon.add(mActivity.getMap().addPolygon(options));	
		
		//虚线
		list = new ArrayList<XLatLng>(points);
		// For vertices A, B, C the outline list becomes C, A, B, C, so the polyline also draws the
		// closing edge C to A.
		if (list.size() > 1) {
			// close the outline by starting it at the last vertex
			list.add(0, list.get(list.size() - 1));
		}
		addDottedLine(list,item);
	}
	
	protected void addCircleOption(FenceItem item){
		XLatLng latlng = new XLatLng(item.getLat(),item.getLng());
		// Measuring a 0.000001-degree step along each axis gives the distance per step at this
		// latitude, so offsets in distance units can be turned into degrees.
		double lngStepDistance = MapUtils.calculateLocationDistance(latlng, 
				new XLatLng(item.getLat(), 
				item.getLng() + 0.000001));
		double latStepDistance = MapUtils.calculateLocationDistance(latlng, 
				new XLatLng(item.getLat() + 0.000001, 
						item.getLng()));
		// degrees per meter along latitude and longitude
		double dlat = 0.000001 / latStepDistance;
		double dlng = 0.000001 / lngStepDistance;
		List<XLatLng> list = new LinkedList<XLatLng>();
		// 430 points spaced evenly around the full circle. At i = 0, x = 0 and y = radius, so the
		// first point lies east of the center by radius * dlng degrees.
		double angle = 2 * Math.PI / 430.0;
		for (int i = 0; i < 430; i++) {
			double x = item.getRadius() * Math.sin(angle * i);
			double y = item.getRadius() * Math.cos(angle * i);
			list.add(new XLatLng(item.getLat() + x * dlat,
					item.getLng() + y * dlng));
		}
		// Repeating the first point closes the ring for both the polygon and the dotted line.
		list.add(list.get(0));

		XPolygonOptions options = new XPolygonOptions();
		options.strokeWidth(0);
		options.fillColor(getFillColor(item));
		options.addAll(list);
		currentPolygon.add(mActivity.getMap().addPolygon(options));	
		
		addDottedLine(list,item);
	}
	
	protected void addDottedLine(List<XLatLng> list,FenceItem fenceItem){
		mPoints.addAll(list);
		XPolylineOptions options = new XPolylineOptions();
		options.setDottedLine(true);
		options.color(getDottedLineColor(fenceItem));
		// Outline width is 2 dp, converted to pixels for the current screen.
		options.width(SystemUtils.dipToPixel(mActivity, 2));
		options.addAll(list);
		edge.add(mActivity.getMap().addPolyline(options));
	}
	
	@Override
	public boolean onBuildLatLngBounds(XLatLngBounds.Builder builder) {
		if(mPoints != null && mPoints.size() > 0){
			for(XLatLng latlng : mPoints){
				builder.include(latlng);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Default FenceItem: JsonParseUtils fills the fields, and for type "2" the vertices come from
	 * a "list" array of lat/lng objects. On a parse error the stack trace is printed and the
	 * points read so far are kept. Colors are fixed, and the fill uses alpha 25 of 255.
	 */
	static class Fence implements FenceItem{
		
		public String type;
		public int radius;
		public double lng,lat;
		/**
		 * Non-polygon fences keep this empty list, so addPolygonOption skips them.
		 */
		public List<XLatLng> points = Collections.emptyList();
		
		public Fence(JSONObject object){
			JsonParseUtils.parse(object, this);
			if("2".equals(type) && object.has("list")){
				points = new ArrayList<XLatLng>();
				try {
					JSONArray list = object.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject obj = list.getJSONObject(i);
						points.add(new XLatLng(obj.getDouble("lat"), obj.getDouble("lng")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public List<XLatLng> getPoints() {
			return points;
		}
		@Override
		public double getLat() {
			return lat;
		}
		@Override
		public double getLng() {
			return lng;
		}
		@Override
		public int getRadius() {
			return radius;
		}
		@Override
		public String getType() {
			return type;
		}
		@Override
		public int getFillColor() {
			return Color.argb(25, 240, 74, 41);
		}
		@Override
		public int getLineColor() {
			return Color.argb(255, 240, 74, 41);
		}
		@Override
		public boolean isFilter() {
			return false;
		}
	}
	
	@Override
	public boolean onMarkerClicked(XMarker xMarker) {
		
		if(GlobalSetting.UnifedFence == false){
			Object obj = xMarker.getObject();
			if(obj != null && obj instanceof MarkerClusterManager.MarkerCluster){
				MarkerClusterManager.MarkerCluster markerCluster = (MarkerClusterManager.MarkerCluster) obj;
				if(markerCluster.includeUsers.size() == 1){
					hideMarkerFencePlugin();
					showUserFence(markerCluster.showUser);
						
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A cached user is drawn at once. Otherwise the event is pushed with the uid only, with no day
	 * parameter.
	 */
	public void showUserFence(LookSubordinatePlugin.SubordinateLocation subordinateLocation) {
		if(GlobalSetting.UnifedFence == false){
			if(uidToFence == null){
				uidToFence = new HashMap<String, List<FenceItem>>();
			}
			waiteUid = subordinateLocation.subordinate.getId();
			if(uidToFence.containsKey(waiteUid)){
				handlFence(waiteUid, uidToFence.get(waiteUid));
			}else{
				mActivity.pushEvent(getUserFenceEventCode, waiteUid);
			}
		}
	}

	@Override
	public boolean onRequestCountDownLatch(CountDownLatch cdl) {
		if(refresh()){
			mCountDownLatch = cdl;
			return true;
		}
		return false;
	}
	
	public boolean refresh(){
		if(mFenceInterface != null){
			waiteUid = mFenceInterface.getUserId_2();
			mActivity.pushEvent(getUserFenceEventCode, 
					waiteUid,
					WUtils.getDayZeroClockSecond(mFenceInterface.getDayTime()));
			return true;
		}else{
			if(GlobalSetting.UnifedFence){
				mActivity.pushEvent(getUserFenceEventCode);
			}
		}
		return false;
	}
	
	/**
	 * An empty uid, from unified mode, is drawn directly and not cached. For a real uid the list
	 * is always cached, but it is drawn only if that uid is the one awaited.
	 */
	protected void handlFence(String uid,List<FenceItem> item){
		if(uidToFence == null){
			uidToFence = new HashMap<String, List<FenceItem>>();
		}
		
		if(TextUtils.isEmpty(uid)){
			addFences(item);
		}else{
			if(uid.equals(waiteUid)){
				addFences(item);
				waiteUid = null;
			}
			uidToFence.put(uid, item);
		}
	}
	
	/**
	 * Type strings other than "1" and "2" are skipped.
	 */
	private void addFences(List<FenceItem> fences){	
		clearFences();
		mPoints.clear();
		
		for(FenceItem fence:fences){
			if("2".equals(fence.getType())){
				addPolygonOption(fence);
			}else if("1".equals(fence.getType())){
				addCircleOption(fence);
			}
		}
	}
	
	/**
	 * Always returns a new list, so the event's returned list is never changed.
	 */
	private List<FenceItem> filterFence(List<FenceItem> list){
		List<FenceItem> filterList = new ArrayList<FenceItem>();
		if(mIsFilterFence){
			for(FenceItem item:list){
				if(item.isFilter() == false){
					filterList.add(item);
				}
			}
		}else{
			filterList.addAll(list);
		}
		return filterList;
	}
	
	@Override
	public void onActivityEventEnd(Event event) {
		if(event.isEventCode(getUserFenceEventCode)){
			if(mCountDownLatch != null){
				mCountDownLatch.countDown();
				mCountDownLatch = null;
			}
			if(event.isSuccess()){
				List<FenceItem> fences = filterFence(event.findReturnParam(List.class));
				if(GlobalSetting.UnifedFence){
					handlFence(null, fences);
				}else{
					// Parameter 0 is the uid that showUserFence or refresh passed with the event.
					String uid = (String)event.getParamAtIndex(0);
					handlFence(uid, fences);
				}
			}
		}
	}
	
	@Override
	public void startLoadingProgressAnimate() {
		if(uidToFence != null){
			uidToFence.clear();
		}
	}

	@Override
	public void stopLoadingProgressAnimate() {
	}

	/**
	 * Sends parameter 0 under the id key from LocusManager and parameter 1, when present, as
	 * "day_time". The response is parsed into the class LocusManager configures, or into Fence
	 * when none is set. When the list key is absent, the whole response is read as a single fence.
	 */
	private static class GetFenceRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams params = new RequestParams();
			params.put(LocusManager.getInstance().getFenceHttpIdKey(),event.getParamAtIndex(0));
			
			Object obj = event.getParamAtIndex(1);
			if(obj != null){
				params.put("day_time", obj.toString());
			}
			JSONObject json = doPost(event, URLUtils.LocusGetFence, params);
			
			Class clazz = LocusManager.getInstance().getFenceItemClass();
			if(clazz == null){
				clazz = Fence.class;
			}
			
			List<FenceItem> fences = null;
			
			String list = LocusManager.getInstance().getFenceHttpListKey();
			
			if(json.has(list)){
				fences = JsonParseUtils.parseArrays(json.getJSONArray(list),clazz);
			}else{
				fences = new ArrayList<FenceItem>();
				fences.add((FenceItem) JsonParseUtils.buildObject(clazz, json));
			}
			
			event.addReturnParam(fences);
			event.setSuccess(true);
		}
		
	}

}
