/*
 * Hosts an AMap map fragment, forwards the map's callbacks to the activity's plugins and keeps a
 * "my location" point with an optional marker and accuracy circle. onCreate binds the map. If
 * setIsLocate(true) was called before onPostCreate, a locate request starts behind a progress
 * dialog, and the first onResume applies the last known location and registers the map listeners.
 * A finished location is stored, optionally drawn, and the camera moves to it unless a plugin
 * vetoes. The location listener is then released unless continuous locating is on. Plugins take
 * part by implementing one of the nested interfaces, which getPlugins looks up.
 */
package com.garbenor.waiqing.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class BaseMapActivity extends BaseActivity implements View.OnClickListener,AMap.OnCameraChangeListener,AMap.OnMapClickListener,
						AMap.OnMapLoadedListener,AMap.OnMarkerClickListener,XLocationManager.OnGetLocationListener{
	
	/**
	 * The first plugin that returns true consumes the click; the rest are not asked.
	 */
	public interface OnMarkerClickPlugin extends ActivityBasePlugin{
		public boolean onMarkerClicked(Marker marker);
	}
	
	public interface OnMapLoadedPlugin extends ActivityBasePlugin{
		public void onMapLoaded();
	}
	
	public interface OnMapClickPlugin extends ActivityBasePlugin{
		public void onMapClick(LatLng latLng);
	}
	
	public interface OnMapCameraChangePlugin extends ActivityBasePlugin{
		public void onMapCameraChange(CameraPosition position);
	}
	
	public interface OnMapCameraChangeFinishPlugin extends ActivityBasePlugin{
		public void onMapCameraChangeFinish(CameraPosition position);
	}
	
	/**
	 * If any plugin returns false, the camera does not move to the new location.
	 */
	public interface OnCheckMoveCameraToMyLocationPlugin extends ActivityBasePlugin{
		public boolean onCheckMoveCameraToMyLocation(LatLng latLng);
	}
	
	public interface MapVisibleChangePlugin extends ActivityBasePlugin{
		public void onMapVisibleChange(boolean bVisible);
	}
	
	protected boolean mIsLocate = false;
	protected boolean mIsContinueLocate = false;
	/**
	 * Zoom for the first move to my location; later moves keep the current zoom.
	 */
	protected float mDefaultZoom = 12F;
	
	protected TabButtonAdapter mTabButtonAdapter;

	protected AMapLocation mMyLocation;

	protected AMap mMap;
	/**
	 * Guards setUpMapIfNeeded so it runs only on the first onResume.
	 */
	private boolean mHasResumeLocate;
	private boolean mHasSetZoom;
	private boolean mIsMapLoaded;
	private int mLocateMyViewId;
	/**
	 * True only while a click on the locate button runs locateMy, so plugins asked during that
	 * call can tell a user request from an automatic one.
	 */
	private boolean mIsLocateByClickBtn;
	private View mMapView;
	protected boolean mAddMyLocationMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTabButtonAdapter = WUtils.initBottomTabUI(this);
		
		initMap();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A continuous locate would still hold this activity as its listener, so it is released
		// here.
		if(mIsLocate){
			XLocationManager.cancelCurrentLocationListener(this);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_map;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// mIsLocate must be set before this point, for example in a subclass's onCreate, or no
		// locate request is made.
		if(mIsLocate){
			showXProgressDialog(getString(R.string.locating));
			XLocationManager.requestGetLocation(this);
		}
	}
	
	protected void initMap(){
		// Runs from both onCreate and setUpMapIfNeeded; the null check keeps the map bound the
		// first time.
		if(mMap == null){
			SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mMapView = fragment.getView();
			mMap = fragment.getMap();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!mHasResumeLocate){
			mHasResumeLocate = true;
			setUpMapIfNeeded();
		}
	}
	
	public void setIsLocate(boolean bLocate){
		mIsLocate = bLocate;
	}
	
	public void setAddMyLocationMarker(boolean bAdd){
		mAddMyLocationMarker = bAdd;
		// A location that is already known is drawn at once; otherwise it is drawn when the next
		// location is set.
		if(mAddMyLocationMarker && mMap != null && mMyLocation != null){
			addMyLocationMarker(mMyLocation);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	protected void setUpMapIfNeeded(){
		initMap();
		if(mIsLocate){
			// Uses the cached fix so the map can center before the fresh request finishes.
			AMapLocation l = XLocationManager.getLastKnownLocation();
			if(l != null){
				LatLng ll = new LatLng(l.getLatitude(), l.getLongitude());
				onSetMyLocation(l);
				onMoveCameraToMyLocation(ll);
			}
		}
		
		mMap.getUiSettings().setZoomControlsEnabled(false);
		
		mMap.setOnMarkerClickListener(this);
		mMap.setOnCameraChangeListener(this);
		mMap.setOnMapLoadedListener(this);
		mMap.setOnMapClickListener(this);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		for(OnMarkerClickPlugin p:getPlugins(OnMarkerClickPlugin.class)){
			if(p.onMarkerClicked(marker)){
				return true;
			}
		}
		return false;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		for(OnMapClickPlugin p:getPlugins(OnMapClickPlugin.class)){
			p.onMapClick(latLng);
		}
	}

	@Override
	public void onMapLoaded() {
		mIsMapLoaded = true;
		for(OnMapLoadedPlugin p:getPlugins(OnMapLoadedPlugin.class)){
			p.onMapLoaded();
		}
	}
	
	public void setLocateMyViewId(int viewId){
		mLocateMyViewId = viewId;
		// The listener is attached only if the view exists now; onClick matches clicks by this id.
		View v = findViewById(viewId);
		if(v != null){
			v.setOnClickListener(this);
		}
	}
	
	public boolean isMapLoaded(){
		return mIsMapLoaded;
	}
	
	public TabButtonAdapter getTabButtonAdapter(){
		return mTabButtonAdapter;
	}
	
	@Override
	public void onClick(View v) {
		if(mLocateMyViewId == v.getId()){
			mIsLocateByClickBtn = true;
			locateMy();
			// Reset at once, so the flag is never true outside this click.
			mIsLocateByClickBtn = false;
		}
	}
	
	public boolean isLocateByClickBtn(){
		return mIsLocateByClickBtn;
	}
	
	public void locateMy(){
		if(mMyLocation != null){
			onSetMyLocation(mMyLocation);
			onMoveCameraToMyLocation(XLocationManager.toLatLng(mMyLocation));
		}
	}
	
	public AMap getMap(){
		return mMap;
	}
	
	public void clear(){
		mMap.clear();
		
		// map.clear removed the overlays, so the stale references are dropped and
		// addMyLocationMarker creates new ones.
		mMyLocationMarker = null;
		mMyLocationCircle = null;
	}
	
	public View getMapView(){
		return mMapView;
	}
	
	/**
	 * A layer over the screen's content, where plugins put the views that float over the map.
	 */
	public View addCoverView(){
		// Each call adds another full-screen layer on top of the content.
		FrameLayout cover = new FrameLayout(this);
		addContentView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return cover;
	}
	
	public float getDefaultZoom(){
		return mDefaultZoom;
	}
	
	public	AMapLocation getMyLocation(){
		return mMyLocation;
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		for(OnMapCameraChangePlugin p:getPlugins(OnMapCameraChangePlugin.class)){
			p.onMapCameraChange(position);
		}
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		for(OnMapCameraChangeFinishPlugin p:getPlugins(OnMapCameraChangeFinishPlugin.class)){
			p.onMapCameraChangeFinish(position);
		}
	}

	protected void onSetMyLocation(AMapLocation l){
		if(l != null){
			mMyLocation = l;
			
			// The location is stored even when no marker is drawn, so locateMy and
			// setAddMyLocationMarker can reuse it later.
			if(mAddMyLocationMarker){
				addMyLocationMarker(l);
			}
		}
	}
	
	private Marker mMyLocationMarker;
	private Circle mMyLocationCircle;
	
	public void addMyLocationMarker(AMapLocation l){
		// Creates the marker once and then only moves it, so repeated fixes don't stack markers.
		if(mMyLocationMarker == null){
			mMyLocationMarker = mMap.addMarker(new MarkerOptions().position(XLocationManager.toLatLng(l)).anchor(0.5f,0.5f)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.track_map_dot)));
		}else{
			mMyLocationMarker.setPosition(XLocationManager.toLatLng(l));
		}
		
		if(mMyLocationCircle == null){
			// The radius is the fix accuracy, so a less precise fix draws a larger circle; the
			// fill alpha of 76 out of 255 makes it about 30 percent opaque.
			mMyLocationCircle = mMap.addCircle(new CircleOptions().center(XLocationManager.toLatLng(l))
					.radius(l.getAccuracy())
					.fillColor(Color.argb(76, 115, 194, 255))
					.strokeColor(Color.rgb(32, 138, 220)).strokeWidth(2));
		}else{
			mMyLocationCircle.setCenter(XLocationManager.toLatLng(l));
			mMyLocationCircle.setRadius(l.getAccuracy());
		}
	}
	
	@Override
	public void onGetLocationFinished(AMapLocation location, boolean bSuccess) {
		dismissXProgressDialog();
		if(bSuccess){
			onSetMyLocation(location);
			onMoveCameraToMyLocation(XLocationManager.toLatLng(location));
			
			// One-shot mode releases the listener after the first successful fix; after a failure
			// the listener is kept.
			if(mIsContinueLocate == false){
				XLocationManager.cancelCurrentLocationListener(this);
			}
		}else{
			mToastManager.show(R.string.toast_locate_fail);
		}
	}
	
	protected void onMoveCameraToMyLocation(LatLng ll){
		for(OnCheckMoveCameraToMyLocationPlugin p:getPlugins(OnCheckMoveCameraToMyLocationPlugin.class)){
			if(p.onCheckMoveCameraToMyLocation(ll) == false){
				return;
			}	
		}
		// Example: the first move uses mDefaultZoom of 12; if the user then zooms to 16, later
		// moves keep 16.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, mHasSetZoom?mMap.getCameraPosition().zoom:mDefaultZoom));
		mHasSetZoom = true;
	}
	
	public void notifyMapVisibleChange(boolean bVisible){
		// Only forwards the flag to plugins; nothing in this class calls it.
		for(MapVisibleChangePlugin p:getPlugins(MapVisibleChangePlugin.class)){
			p.onMapVisibleChange(bVisible);
		}
	}
}
