/*
 * A map screen where the user picks a spot by panning the map under a marker, limited to a circle
 * of mRestrictionRadius metres around a center point. The center comes from a valid lat/lng in the
 * input DataContext, and any successful result passed to onGetLocationFinished replaces it;
 * drawRestrictionCircle draws the circle once the map is loaded. Each time the camera settles, its
 * target is checked against the center. An out-of-range target is animated back and gets no
 * address lookup. An in-range target becomes the last valid position and is reverse-geocoded, and
 * the result replaces the adapter's single selected item. The title-right button checks that
 * item's distance again and returns its address and coordinates with RESULT_OK.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.location;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.map.MapUtils;
import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XCameraPosition;
import com.garbenor.map.XCameraUpdateFactory;
import com.garbenor.map.XCircle;
import com.garbenor.map.XCircleOptions;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.map.XMarker;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.map.XRegeocodeAddress;
import com.garbenor.map.impl.gd.GDLocation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.ui.SearchLocationTipAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 选择位置界面
 * 不能偏离出范围
 */
public class ChooseLocationWithFixActivity extends XMapActivity implements XLocationManager.OnGetAddressListener,View.OnClickListener{

	/**
	 * Lists PoiItem rows and sizes the ListView to its row count; with no items it shows one
	 * placeholder row.
	 */
	public static class AddressAdapter extends SetBaseAdapter<PoiItem>{
		private Context mContext;
		private ListView mListView;
		
		public AddressAdapter(Context context,ListView lv){
			mContext = context;
			mListView = lv;
			ViewGroup.LayoutParams lp = lv.getLayoutParams();
			// A height of 0 hides the list until the first notifyDataSetChanged gives it a real
			// height.
			lp.height = 0;
			mListView.setLayoutParams(lp);
		}
		
		@Override
		public int getCount() {
			// An empty list still reports one row, which getView renders as the empty placeholder
			// (type 0).
			if(super.getCount() == 0){
				return 1;
			}
			return super.getCount();
		}
		
		@Override
		public int getItemViewType(int position) {
			// The type depends only on whether the list is empty, not on position, so any
			// non-empty list makes every row type 1.
			if(mListObject.size() == 0){
				return 0;
			}
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			
			int count = getCount();
			ViewGroup.LayoutParams lp = mListView.getLayoutParams();
			// The height is 65dp per row, capped at three rows: a count of 1 (including the
			// placeholder) gives 65dp, 2 gives 130dp, and 5 gives 195dp with the rest scrolling.
			if(count >= 3){
				lp.height = SystemUtils.dipToPixel(mContext, 195);
			}else if(count == 2){
				lp.height = SystemUtils.dipToPixel(mContext, 130);
			}else{
				lp.height = SystemUtils.dipToPixel(mContext, 65);
			}
			mListView.setLayoutParams(lp);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(getItemViewType(position) == 0){
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.fields_chooselocation_adapter_poi_empty);
				}
			}else{
				ViewHolder vh = null;
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.fields_chooselocation_adapter_poi);
					vh = new ViewHolder();
					FinalActivity.initInjectedView(vh, convertView);
					convertView.setTag(vh);
				}else{
					vh = (ViewHolder) convertView.getTag();
				}
				
				PoiItem poi = (PoiItem) getItem(position);
				// The selection icon is always hidden on this screen.
				vh.mViewSelect.setVisibility(View.INVISIBLE);
				vh.mTextViewName.setText(poi.getTitle());
				// The city and district prefix is added only when both are non-empty; otherwise
				// only the snippet is shown.
				if(!TextUtils.isEmpty(poi.getCityName()) && !TextUtils.isEmpty(poi.getAdName())) {
					vh.mTextViewAddress.setText(poi.getCityName()+poi.getAdName()+poi.getSnippet());
				}else{
					vh.mTextViewAddress.setText(poi.getSnippet());
				}
			}
			return convertView;
		}
	}
	
	private static class ViewHolder{
        @ViewInject(idString = "ivSelect")  
		View mViewSelect;
        @ViewInject(idString = "tvName")
		TextView mTextViewName;
        @ViewInject(idString = "tvAddress")
		TextView mTextViewAddress;
	}
	
	private AddressAdapter mAddressAdapter;
	private SearchLocationTipAdapter mSearchAdapter;
	
	/**
	 * Decides whether a successful address result refreshes the list; it is set back to true after
	 * every successful result.
	 */
	private boolean mIsUpdateAdapter = true;
	
	@ViewInject(idString = "lv")
	ListView mListView;
	
	/**
	 * When true, location updates move the camera; onCameraChange keeps it true only while the
	 * camera target equals the current my-location.
	 */
	private boolean mUpdateCameraWithMyLocation;
	
	/**
	 * Created on the first camera change and kept on the camera target; its position becomes the
	 * coordinates of each geocoded item.
	 */
	private XMarker mMarker;
	
	/** 约束范围中心点坐标 */
	private SerializableLatLng mRestrictionCenter;
	/** 约束范围圆圈 */
	private XCircle mRestrictionCircle;
	/** 约束半径（米） */
	private double mRestrictionRadius = 150;
	/** 最后一次有效位置（在约束范围内的位置） */
	private com.garbenor.map.XLatLng mLastValidPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 解析传入的定位数据
		DataContext dc = WUtils.getInputDataContext(this);
		SerializableLatLng initLatLng = null;
		if (dc != null) {
			initLatLng = dc.getItem(SerializableLatLng.class);
			if (initLatLng != null) {
				// Only a usable coordinate becomes the restriction center and the first valid
				// position. A non-null but unusable one still turns off automatic locating below.
				if(MapUtils.isLocationEffective(initLatLng.lat, initLatLng.lng)){
					mRestrictionCenter = new SerializableLatLng(initLatLng.lat, initLatLng.lng);
					mLastValidPosition = new com.garbenor.map.XLatLng(mRestrictionCenter.lat, mRestrictionCenter.lng);
				}
			}
		}
		
		//当首次进入没有传入地址信息时应该定位当前位置
		setIsLocate(initLatLng==null);
		setLocateNeedDesc(false);
		super.onCreate(savedInstanceState);
		
		findViewById(R.id.viewSearchBar).setVisibility(View.GONE);
		addTextButtonInTitleRight(R.string.ok);
		
		FinalActivity.initInjectedView(this);
		// Must come after initInjectedView, because the adapter constructor reads mListView's
		// layout params.
		mAddressAdapter = new AddressAdapter(this,mListView);
		mListView.setAdapter(mAddressAdapter);
		
		if (dc != null && initLatLng != null) {
			mUpdateCameraWithMyLocation = false;
			// Treats the passed-in point as my-location and zooms to it at level 17. The flag is
			// cleared first so that later location updates do not pull the camera away.
			onSetMyLocation(new GDLocation(new com.garbenor.map.XLatLng(initLatLng.lat, initLatLng.lng)));
			getMap().moveCamera(XCameraUpdateFactory.newLatLngZoom(new com.garbenor.map.XLatLng(initLatLng.lat,initLatLng.lng), 17));
		} else {
			// 首次进入界面时定位并将地图跳转到定位点
			mUpdateCameraWithMyLocation = true;
		}
		((ImageView)findViewById(R.id.btnLocate)).setImageResource(R.drawable.map_btn_location);
		findViewById(R.id.btnLocate).setOnClickListener(this);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleText = getIntent().getStringExtra("title");
		// Falls back to a string resource when the "title" extra is missing or empty.
		if(TextUtils.isEmpty(attribute.mTitleText)){
			attribute.mTitleTextStringId = R.string.tagging;
		}
		attribute.mActivityLayoutId = R.layout.fields_activity_chooselocation;
	}
	
	@Override
	public void onMapLoaded() {
		super.onMapLoaded();
		// 地图加载完成后，如果有约束中心点，绘制范围圆圈
		if (mRestrictionCenter != null) {
			// The circle needs a loaded map; onGetLocationFinished redraws it whenever the center
			// changes.
			drawRestrictionCircle();
		}
	}
	
	@Override
	public void onCameraChange(XCameraPosition position) {
		if(mMarker == null){
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.track_client_red);
			
			mMarker = getMap().addMarker(new XMarkerOptions().
					position(position.getTarget()).
					  icon(XBitmapDescriptorFactory.fromView(imageView)) );
		}
		mMarker.setPosition(position.getTarget());;
		
		XLocation location = getMyLocation();
		if(location != null){
			// This is an exact equality check, so any pan away from my-location stops the camera
			// from following.
			mUpdateCameraWithMyLocation = position.getTarget().equals(MapUtils.toLatLng(location));
		}
	}
	@Override
	protected void onMoveCameraToMyLocation(com.garbenor.map.XLatLng latlng) {
		//只有在点击过定位了才需要在定位的时候移动地图到我的位置
		if(mUpdateCameraWithMyLocation){
			super.onMoveCameraToMyLocation(latlng);
		}
	}
	
	@Override
	public void onCameraChangeFinish(XCameraPosition position) {
		// 检查是否有约束中心点
		if (mRestrictionCenter != null) {
			// 计算当前位置与中心点的距离
			double distance = MapUtils.calculateLocationDistance(
				mRestrictionCenter.lat, mRestrictionCenter.lng,
				position.getTarget().latitude, position.getTarget().longitude);
			
			// With radius 150, a target 200 m away shows a toast and is pulled back, while one 120
			// m away is stored as the last valid position. Only in-range targets reach the address
			// request.
			if (distance > mRestrictionRadius) {
				mToastManager.show("超出允许选择的范围");
				// 将地图移动回上一个有效位置（如果存在）
				if (mLastValidPosition != null) {
					// The last valid position is re-measured because a location result may have
					// moved the center. If it now lies outside the circle, the camera returns to
					// the center instead.
					distance = MapUtils.calculateLocationDistance(
							mRestrictionCenter.lat, mRestrictionCenter.lng,
							mLastValidPosition.latitude, mLastValidPosition.longitude);
					if(distance <= mRestrictionRadius){
						getMap().animateCamera(XCameraUpdateFactory.
												newLatLngZoom(mLastValidPosition, getMap().getCameraPosition().getZoom()));
					}else {
						getMap().animateCamera(XCameraUpdateFactory.
								newLatLngZoom(new com.garbenor.map.XLatLng(
										mRestrictionCenter.lat,
										mRestrictionCenter.lng), getMap().getCameraPosition().getZoom()));
					}
				}else {
					// 移动地图回到中心点
					getMap().animateCamera(XCameraUpdateFactory.
							newLatLngZoom(new com.garbenor.map.XLatLng(
									mRestrictionCenter.lat,
									mRestrictionCenter.lng), getMap().getCameraPosition().getZoom()));
				}
				//不处理后续请求 避免超出范围却还显示地址信息还给人错误
				return;
			}else{
				// 在范围内，,更新“最后一次有效”位置
				mLastValidPosition = new com.garbenor.map.XLatLng(position.getTarget().latitude, position.getTarget().longitude);
			}
		}
		//定位范围内，查找地址
		XLocationManager.getInstance().requestGetAddressCancelPreListener(
				position.getTarget().latitude, position.getTarget().longitude,
				this,getSceneName());
	}
	
	@Override
	public void onGetAddressFinished(XRegeocodeAddress regecodeAddress ,boolean success) {
		if (success) {
			// The list is reduced to exactly one item, which is also selected, so confirming
			// returns the latest geocoded spot at the marker's coordinates.
			if(mIsUpdateAdapter){
				PoiItem poi = new PoiItem("",new LatLonPoint(mMarker.getPosition().latitude, mMarker.getPosition().longitude),
						regecodeAddress.getCity(), regecodeAddress.getFormatAddress());
				mAddressAdapter.clear();
				mAddressAdapter.addItemWithoutAnim(poi);//-无动画显示
				mAddressAdapter.setSelectItem(poi);
			}
			mIsUpdateAdapter = true;
		}
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		
		PoiItem poi = mAddressAdapter.getSelectItem();
		if (poi != null) {
			// 检查是否有约束范围要求
			if (mRestrictionCenter != null) {
				// The distance is checked again because the center may have moved since this item
				// was selected.
				double distance = MapUtils.calculateLocationDistance(
					mRestrictionCenter.lat, mRestrictionCenter.lng,
					poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());
				
				if (distance > mRestrictionRadius) {
					// The radius is shown as a whole number, so 150.0 appears as 150.
					mToastManager.show("超出允许选择的范围，请选择附近"+(int)mRestrictionRadius+"米范围内的地点");
					return; // 阻止提交，让用户重新选择
				}
			}
			
			Intent intent = new Intent();
			if(TextUtils.isEmpty(poi.getCityName()) || TextUtils.isEmpty(poi.getAdName())){
				intent.putExtra("location", poi.getSnippet());
			}else {
				intent.putExtra("location", poi.getCityName()+poi.getAdName()+poi.getSnippet());
			}
			// The DataContext id and its display string are both the location text; the
			// coordinates and snippet travel in the SerializableLatLng item.
			DataContext dc = new DataContext(intent.getStringExtra("location"));
			dc.showString = dc.id;
			dc.setItem(new SerializableLatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude(),poi.getSnippet()));
			intent.putExtra("result", dc);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void locateMy() {
		// An explicit locate makes the camera follow my-location again.
		mUpdateCameraWithMyLocation = true;
		super.locateMy();
	}
	
	@Override
	public boolean isContinueLocate() {
		return true;
	}
	@Override
	public boolean isAddMyLocationMarker() {
		return true;
	}
	@Override
	public void addMyLocationMarker(XLocation location) {
		if(mMyLocationMarker == null){
			// The dot is anchored at its center so that it sits exactly on the fix; later fixes
			// only move the existing marker.
			mMyLocationMarker = mMap.addMarker(new XMarkerOptions()
					.position(MapUtils.toLatLng(location))
					.anchor(0.5F, 0.5F)
					.icon(XBitmapDescriptorFactory.fromResource(R.drawable.track_map_dot)));
		}else{
			mMyLocationMarker.setPosition(MapUtils.toLatLng(location));
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.btnLocate){
			showXProgressDialog(getString(R.string.locating));
			// The locate button shows a progress dialog and requests a single fix with a 30-second
			// timeout and no description.
			XLocationManager.requestGetLocation(this,
					new XLocationManager.LocateParamBuilder().setAutoClear(false)
						.setTimeOut(30*1000L)
						.setNeedDesc(false),getSceneName());
		}
	}
	
	@Override
	public void onGetLocationFinished(XLocation location, boolean succ) {
		// A successful fix becomes the new restriction center, replacing any passed-in center, and
		// the circle is redrawn around it.
		if (succ) {
			// 设置约束中心点为当前定位位置
			mRestrictionCenter = new SerializableLatLng(location.getLatitude(), location.getLongitude());
			// 绘制范围圆圈
			drawRestrictionCircle();
		}
		super.onGetLocationFinished(location, succ);
	}
	
	/**
	 * 绘制范围圆圈
	 */
	private void drawRestrictionCircle() {
		// Without a center or a map there is nothing to draw.
		if (mRestrictionCenter == null || getMap() == null) {
			return;
		}
		
		// 移除旧圆圈
		if (mRestrictionCircle != null) {
			// The previous circle is removed so that only one restriction circle is ever on the
			// map.
			mRestrictionCircle.remove();
			mRestrictionCircle = null;
		}
		
		// 创建新圆圈
		mRestrictionCircle = getMap().addCircle(new XCircleOptions()
					.center(new com.garbenor.map.XLatLng(mRestrictionCenter.lat, mRestrictionCenter.lng))
					.radius(mRestrictionRadius)
					.strokeColor(Color.parseColor("#FF5722"))  // 橙色边框
					.strokeWidth(3)
					.fillColor(Color.parseColor("#1AFF5722"))); // 半透明橙色填充
	}
	
	@Override
	protected void onDestroy() {
		// The circle is removed before the base teardown, and the location listener is cancelled
		// afterwards.
		if (mRestrictionCircle != null) {
			mRestrictionCircle.remove();
			mRestrictionCircle = null;
		}
		
		super.onDestroy();
		
		XLocationManager.cancelLocationListener(this);
	}
}
