package com.garbenor.waiqing.map;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import android.support.v4.app.Fragment;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.map.MapUtils;
import com.garbenor.map.OnCameraChangeListener;
import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XCameraPosition;
import com.garbenor.map.XCameraUpdateFactory;
import com.garbenor.map.XCircle;
import com.garbenor.map.XCircleOptions;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLatLngBounds;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.map.XMap;
import com.garbenor.map.XMarker;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen with a map, whichever implementation draws it: locates me on request, shows my
 * location and hands map events to its plugins.
 */
public class XMapActivity extends BaseActivity implements View.OnClickListener, OnCameraChangeListener,
		XMap.OnMapClickListener, XMap.OnMapLoadedListener, XMap.OnMarkerClickListener,
		XLocationManager.OnGetLocationListener {

	public interface OnMarkerClickPlugin extends ActivityBasePlugin{
		public boolean onMarkerClicked(XMarker marker);
	}

	public interface OnMapLoadedPlugin extends ActivityBasePlugin{
		public void onMapLoaded();
	}

	public interface OnMapClickPlugin extends ActivityBasePlugin{
		public void onMapClick(XLatLng latLng);
	}

	public interface OnMapCameraChangePlugin extends ActivityBasePlugin{
		public void onMapCameraChange(XCameraPosition position);
	}

	public interface OnCheckMoveCameraToMyLocationPlugin extends ActivityBasePlugin{
		public boolean onCheckMoveCameraToMyLocation(XLatLng latLng);
	}

	public interface MapVisibleChangePlugin extends ActivityBasePlugin{
		public void onMapVisibleChange(boolean bVisible);
	}

	protected boolean mIsLocate = false;
	protected boolean mLocateNeedDesc = true;
	protected float mDefaultZoom = 12F;

	protected XLocation mMyLocation;

	protected XMap mMap;
	protected XMarker mMyLocationMarker;
	protected XCircle mMyLocationCircle;
	protected boolean mAddMyLocationMarker;

	private boolean mHasResumeLocate;
	private boolean mHasSetZoom;
	private boolean mIsMapLoaded;
	private int mLocateMyViewId;
	private boolean mIsLocateByClickBtn;
	private View mMapView;
	private List<XLatLng> mMoveCameraContainPositions = new ArrayList<XLatLng>();

	private TabButtonAdapter mTabButtonAdapter;

	/**
	 * The screen's bottom bar of buttons, made on first use.
	 */
	public TabButtonAdapter getTabButtonAdapter() {
		if (mTabButtonAdapter == null) {
			mTabButtonAdapter = WUtils.initBottomTabUI(this);
		}
		return mTabButtonAdapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMap();
		setLocateMyViewId(R.id.btnLocate);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mIsLocate){
			XLocationManager.cancelLocationListener(this);
		}
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.xmap_activity;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so subclasses call setIsLocate() in their own onCreate.
		if(mIsLocate){
			showXProgressDialog(getString(R.string.locating));
			requestLocation();
		}
	}

	private void requestLocation(){
		XLocationManager.requestGetLocation(this, new XLocationManager.LocateParamBuilder()
				.setAutoClear(!isContinueLocate())
				.setNeedDesc(mLocateNeedDesc)
				.setTimeOut(30000), getSceneName());
	}

	protected void initMap(){
		if(mMap == null){
			Fragment fragment = getSupportFragmentManager().findFragmentById(XMap.getMapCreator().getFragmentLayoutMapId());
			// The layout must hold the map fragment (R.layout.gd_map included).
			mMapView = fragment.getView();
			mMap = new XMap(fragment);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Map setup runs on the first resume only.
		if(!mHasResumeLocate){
			mHasResumeLocate = true;
			setUpMapIfNeeded();
		}
	}

	public void setIsLocate(boolean bLocate){
		mIsLocate = bLocate;
	}

	/**
	 * Whether my location is looked up with its address.
	 */
	public void setLocateNeedDesc(boolean needDesc){
		mLocateNeedDesc = needDesc;
	}

	/**
	 * Keeps locating after the first fix.
	 */
	public boolean isContinueLocate(){
		return false;
	}

	/**
	 * Shows my location as a dot and accuracy circle.
	 */
	public boolean isAddMyLocationMarker(){
		return mAddMyLocationMarker;
	}

	/**
	 * Turns the my-location dot on; drawn at once when a location is known.
	 */
	public void addMyLocationMarker(){
		mAddMyLocationMarker = true;
		if(mMap != null && mMyLocation != null){
			addMyLocationMarker(mMyLocation);
		}
	}

	protected void setUpMapIfNeeded(){
		initMap();
		if(mIsLocate){
			// The last known location shows at once, before a fresh fix arrives.
			XLocation l = XLocationManager.getLastKnownLocation();
			if(l != null){
				onSetMyLocation(l);
				onMoveCameraToMyLocation(MapUtils.toLatLng(l));
			}
		}

		mMap.getUiSettings().setZoomControlsEnabled(false);

		mMap.setOnMarkerClickListener(this);
		mMap.setOnCameraChangeListener(this);
		mMap.setOnMapLoadedListener(this);
		mMap.setOnMapClickListener(this);
	}

	@Override
	public boolean onMarkerClick(XMarker marker) {
		// The first plugin that returns true consumes the click.
		for(OnMarkerClickPlugin p : getPlugins(OnMarkerClickPlugin.class)){
			if(p.onMarkerClicked(marker)){
				return true;
			}
		}
		return false;
	}

	@Override
	public void onMapClick(XLatLng latLng) {
		for(OnMapClickPlugin p : getPlugins(OnMapClickPlugin.class)){
			p.onMapClick(latLng);
		}
	}

	@Override
	public void onMapLoaded() {
		mIsMapLoaded = true;
		for(OnMapLoadedPlugin p : getPlugins(OnMapLoadedPlugin.class)){
			p.onMapLoaded();
		}
	}

	public void setLocateMyViewId(int viewId){
		mLocateMyViewId = viewId;
		View v = findViewById(viewId);
		if(v != null){
			v.setOnClickListener(this);
		}
	}

	public boolean isMapLoaded(){
		return mIsMapLoaded;
	}

	@Override
	public void onClick(View v) {
		if(mLocateMyViewId == v.getId()){
			// True only during this call, so plugins can tell a button press from an automatic locate.
			mIsLocateByClickBtn = true;
			locateMy();
			mIsLocateByClickBtn = false;
		}
	}

	public boolean isLocateByClickBtn(){
		return mIsLocateByClickBtn;
	}

	public void locateMy(){
		if(mMyLocation != null){
			onSetMyLocation(mMyLocation);
			onMoveCameraToMyLocation(MapUtils.toLatLng(mMyLocation));
		}
	}

	public XMap getMap(){
		return mMap;
	}

	public void clear(){
		// clear() also removes my location's dot and circle; they are made again on the next fix.
		mMap.clear();
		mMyLocationMarker = null;
		mMyLocationCircle = null;
	}

	public View getMapView(){
		return mMapView;
	}

	public float getDefaultZoom(){
		return mDefaultZoom;
	}

	public XLocation getMyLocation(){
		return mMyLocation;
	}

	/**
	 * Moving the camera to my location then shows this point too.
	 */
	public void addMoveCameraToMyLocationContain(XLatLng latlng){
		mMoveCameraContainPositions.add(latlng);
	}

	public boolean hasMoveCameraToMyLocationContainPositions(){
		return !mMoveCameraContainPositions.isEmpty();
	}

	@Override
	public void onCameraChange(XCameraPosition position) {
		for(OnMapCameraChangePlugin p : getPlugins(OnMapCameraChangePlugin.class)){
			p.onMapCameraChange(position);
		}
	}

	@Override
	public void onCameraChangeFinish(XCameraPosition position) {
	}

	protected void onSetMyLocation(XLocation l){
		if(l != null){
			mMyLocation = l;
			if(isAddMyLocationMarker()){
				addMyLocationMarker(l);
			}
		}
	}

	/**
	 * Makes the dot and the circle once and moves them later. The circle radius is the fix
	 * accuracy in metres.
	 */
	public void addMyLocationMarker(XLocation l){
		if(mMyLocationMarker == null){
			mMyLocationMarker = mMap.addMarker(new XMarkerOptions().position(MapUtils.toLatLng(l)).anchor(0.5f, 0.5f)
					.icon(XBitmapDescriptorFactory.fromResource(R.drawable.track_map_dot)));
		}else{
			mMyLocationMarker.setPosition(MapUtils.toLatLng(l));
		}

		if(mMyLocationCircle == null){
			mMyLocationCircle = mMap.addCircle(new XCircleOptions().center(MapUtils.toLatLng(l))
					.radius(l.getAccuracy())
					.fillColor(Color.argb(76, 115, 194, 255))
					.strokeColor(Color.rgb(32, 138, 220)).strokeWidth(2));
		}else{
			mMyLocationCircle.setCenter(MapUtils.toLatLng(l));
			mMyLocationCircle.setRadius(l.getAccuracy());
		}
	}

	@Override
	public void onGetLocationFinished(XLocation location, boolean bSuccess) {
		dismissXProgressDialog();
		if(bSuccess){
			onSetMyLocation(location);
			onMoveCameraToMyLocation(MapUtils.toLatLng(location));
		}else{
			mToastManager.show(R.string.toast_locate_fail);
		}
	}

	protected void onMoveCameraToMyLocation(XLatLng ll){
		// Any plugin returning false cancels the camera move.
		for(OnCheckMoveCameraToMyLocationPlugin p : getPlugins(OnCheckMoveCameraToMyLocationPlugin.class)){
			if(!p.onCheckMoveCameraToMyLocation(ll)){
				return;
			}
		}
		if(hasMoveCameraToMyLocationContainPositions()){
			List<XLatLng> points = new ArrayList<XLatLng>(mMoveCameraContainPositions);
			points.add(ll);
			mMap.animateCamera(XCameraUpdateFactory.newLatLngBounds(new XLatLngBounds(points),
					SystemUtils.dipToPixel(this, 50)));
		}else{
			// The first move uses the default zoom; later ones keep the zoom the user chose.
			mMap.animateCamera(XCameraUpdateFactory.newLatLngZoom(ll,
					mHasSetZoom ? mMap.getCameraPosition().getZoom() : getDefaultZoom()));
		}
		mHasSetZoom = true;
	}

	public void notifyMapVisibleChange(boolean bVisible){
		for(MapVisibleChangePlugin p : getPlugins(MapVisibleChangePlugin.class)){
			p.onMapVisibleChange(bVisible);
		}
	}
}
