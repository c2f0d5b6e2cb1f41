/*
 * A map screen that shows the live locations of subordinates. onCreate registers the map and data
 * plugins and wires them as observers. The REALTIME LookSubordinatePlugin pushes data changes to
 * the cluster-marker plugin, the two detail plugins, the progress plugin and, when it qualifies,
 * the parent activity. The progress plugin in turn notifies the LookSubordinatePlugin. Two HTTP
 * event runners are registered: they post the event's RequestParams to the location endpoints and
 * return parsed lists. Marker clicks first close any visible detail panel, and
 * camera-change-finished events are passed to every plugin that implements onCameraChangeFinish.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.os.Bundle;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.loopj.android.http.RequestParams;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.BaseMapActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InWorkActivity extends BaseMapActivity{
	
	//实时轨迹界面
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		registerPlugin(new RefreshLookSubordinatePlugin());//下拉刷新与人员选择配合
		
		registerPlugin(new MapViewZoomControlsPlugin());
		registerPlugin(new MapViewMarkerDetailPluginWithTextView());
		registerPlugin(new MapViewWithMarkerFencePlugin().setwhetherShowCurrentFence(true));
		
		LookSubordinateProgressActivityPlugin looksubordinateprogressplugin = new LookSubordinateProgressActivityPlugin(LookSubordinatePlugin.LookType.REALTIME);
		registerPlugin(looksubordinateprogressplugin);
		
		// The progress indicator is reset and animating before any data arrives.
		looksubordinateprogressplugin.setProgress(0);
		looksubordinateprogressplugin.startAnimate();
		
		LookSubordinatePlugin looksubordinateplugin = new LookSubordinatePlugin().setLookType(LookSubordinatePlugin.LookType.REALTIME);
		registerPlugin(looksubordinateplugin);
		
		MapViewWithMarkerClusterPlugin markerplugin = new MapViewWithMarkerClusterPlugin();
		registerPlugin(markerplugin);
		
		// The parent gets cluster-marker changes only if it implements BaseSubjectListener.
		if(getParent() instanceof SubjectListenerManager.BaseSubjectListener){
			markerplugin.addSubjectListener((SubjectListenerManager.BaseSubjectListener) getParent());
		}
		
		registerPlugin(new MapViewMarkerDetailPluginWithListView(markerplugin));
		
		//将数据变化,注册到各个监听,改变显示
		looksubordinateplugin.addSubjectListener(getPlugins(MapViewWithMarkerClusterPlugin.class));
		looksubordinateplugin.addSubjectListener(getPlugins(MapViewMarkerDetailPluginWithListView.class));
		looksubordinateplugin.addSubjectListener(getPlugins(MapViewMarkerDetailPluginWithTextView.class));
		looksubordinateplugin.addSubjectListener(looksubordinateprogressplugin);
		
		if(getParent() instanceof SubjectListenerManager.BaseSubjectListener){
			looksubordinateplugin.addSubjectListener((SubjectListenerManager.BaseSubjectListener) getParent());
		}
		// This closes a two-way link: progress changes reach LookSubordinatePlugin, and its data
		// changes reach the progress plugin.
		looksubordinateprogressplugin.addSubjectListener(getPlugins(LookSubordinatePlugin.class));
		
		// The parent supplies the margin for every detail plugin, including both the list and text
		// variants.
		if(getParent() instanceof MapViewWithMarkerClusterPlugin.MapViewMarkerDetailViewMarginListener){
			for(MapViewMarkerDetailPlugin markerdetail : getPlugins(MapViewMarkerDetailPlugin.class)){
				markerdetail.setMarginListener((MapViewWithMarkerClusterPlugin.MapViewMarkerDetailViewMarginListener)getParent());
			}
		}
		
		// Event param 0 must be the RequestParams for each request, since both runners cast it.
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_SendLocateRequst, new getSubordinate());//注册人员数据请求
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_GetLocateResult, new getLocationStatus());//注册人员位置状态请求
	}
	
	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		
		// Rotation, compass and tilt are turned off, so the map stays north-up and flat.
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.getUiSettings().setTiltGesturesEnabled(false);
	}
	
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// Every registered plugin that implements the interface gets the final camera position.
		for(onCameraChangeFinish plugin : getPlugins(onCameraChangeFinish.class)){
			plugin.onMapCameraChangeFinish(cameraPosition);
		}
	}
	
	public interface onCameraChangeFinish extends ActivityBasePlugin{
		void onMapCameraChangeFinish(CameraPosition position);//map被拖动到新界面或动画结束时，调用
	}
	
	//如果有可见的MapViewMarkerDetailPlugin，则将其隐藏并返回，不再交给父类处理
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Every visible detail panel is hidden. A click that closes a panel is consumed and is not
		// passed to the superclass.
		boolean handled = false;//是否已处理
		for(MapViewMarkerDetailPlugin markerdetail : getPlugins(MapViewMarkerDetailPlugin.class)){
			if(markerdetail.MarkerDetailVisible()){
				markerdetail.hideMarkerDetailPlugin();
				handled = true;
			}
		}
		if(!handled){
			handled = super.onMarkerClick(marker);
		}
		return handled;
	}
	
	public static class getLocationStatus extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			// Without a "list" key, the event gets no return param and is not marked successful.
			JSONObject object = doPost(event, "/Locus/LocationStatus", (RequestParams)event.getParamAtIndex(0));
			if(object.has("list")){
				JSONArray array = object.getJSONArray("list");//取出list字段中的数据
				List<LookSubordinatePlugin.Status> subordinates = JsonParseUtils.parseArrays(array, LookSubordinatePlugin.Status.class);//parse成 List<Status>
				event.addReturnParam(subordinates);//event携带数据
				event.setSuccess(true);//event执行状态
			}
		}
	}
	
	public static class getSubordinate extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			JSONObject object = doPost(event, "/Locus/Location", (RequestParams)event.getParamAtIndex(0));
			// The map holds "list" and/or "err_list" only when the response has them. Unlike
			// getLocationStatus, this runner marks the event successful even when the map is
			// empty.
			HashMap<String, List<LookSubordinatePlugin.LocationUserInfo>> datas = new HashMap<String, List<LookSubordinatePlugin.LocationUserInfo>>();
			if(object.has("list")){
				JSONArray array = object.getJSONArray("list");
				List<LookSubordinatePlugin.LocationUserInfo> subordinates = JsonParseUtils.parseArrays(array, LookSubordinatePlugin.LocationUserInfo.class);
				datas.put("list", subordinates);
			}
			if(object.has("err_list")){
				JSONArray array = object.getJSONArray("err_list");
				List<LookSubordinatePlugin.LocationUserInfo> subordinates = JsonParseUtils.parseArrays(array, LookSubordinatePlugin.LocationUserInfo.class);
				datas.put("err_list", subordinates);
			}
			event.addReturnParam(datas);
			event.setSuccess(true);
		}
	}
}
