/*
 * A map screen for picking one location and returning it to the caller. Moving the camera drags a
 * marker with it, and when the camera stops, a reverse-geocode lookup fills the address list with
 * one item for the marker's spot. The search button asks for input tips and shows them in a second
 * list. Tapping a tip runs a POI search that replaces the address list and centres the map on its
 * first result. Two flags keep these paths apart: mIsUpdateAdapter lets a selection's own camera
 * move skip one list refresh, and mUpdateCameraWithMyLocation decides whether location fixes may
 * recentre the map. The title's OK button sends the selected item back to the caller.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ChooseLocationActivity extends BaseMapActivity 
	implements View.OnClickListener,AdapterView.OnItemClickListener,XLocationManager.OnGetAddressListener{
	
	@ViewInject(idString="etSearch")
	EditText mEditText;
	@ViewInject(idString="btnSearch")
	TextView mButtonSearch;
	@ViewInject(idString="lv")
	ListView mListView;
	@ViewInject(idString="lvSearch")
	ListView mListViewSearch;
	
	private AddressAdapter mAddressAdapter;
	private SearchAdapter mSearchAdapter;
	
	private Marker mMarker;
	
	/**
	 * Set to false by selectItem so that the reverse-geocode result caused by its own camera move
	 * does not wipe the POI list; onGetAddressFinished sets it back to true after one successful
	 * result.
	 */
	private boolean mIsUpdateAdapter = true;
	/**
	 * Decides whether location fixes move the camera. It is false when the caller passed
	 * coordinates or the user has panned away, and true after locateMy or when the camera target
	 * equals the current location.
	 */
	private boolean mUpdateCameraWithMyLocation;
	

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These inherited flags are assigned before super.onCreate, so any use of them during the
		// base class's creation sees these values.
		mIsLocate = true;
		mIsContinueLocate = true;
		mAddMyLocationMarker = true;
		super.onCreate(savedInstanceState);
		
		DataContext inData = WUtils.getInputFindResult(this);
		SerializableLatLng latlng = null;
		// If inData is null or its object is not a SerializableLatLng, the exception is caught and
		// latlng stays null, which sends the code to the text-search or follow-location paths
		// below.
		try {
			latlng = (SerializableLatLng) inData.object;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		addTextButtonInTitleRight(R.string.ok);
		
		// Injection fills the @ViewInject fields, so it must run before any of them is used below.
		FinalActivity.initInjectedView(this);
		mAddressAdapter = new AddressAdapter(this,mListView);
		mListView.setAdapter(mAddressAdapter);
		mListView.setOnItemClickListener(this);
		mButtonSearch.setOnClickListener(this);
		
		mSearchAdapter = new SearchAdapter();
		mListViewSearch.setAdapter(mSearchAdapter);
		mListViewSearch.setOnItemClickListener(this);
		
		// A caller that passes only text gets that text prefilled and a tip search started at
		// once.
		if(inData != null && latlng == null && !TextUtils.isEmpty(inData.showString)){
			mEditText.setText(inData.showString);
			startSearch(String.valueOf(inData.showString));
		}
		
		// With coordinates from the caller, the map opens there at zoom 12 and following is turned
		// off, so the first location fix does not pull the camera away.
		if(inData != null && latlng != null){
			mUpdateCameraWithMyLocation = false;
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng.toLatLng(), 12));
		}else{
			mUpdateCameraWithMyLocation = true;
		}

		setLocateMyViewId(R.id.btnLocate);
		
		registerEditTextForClickOutSideHideIMM(mEditText);
		
		//避免起go按键后底部View被输入法顶上来
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleText = null;
		baseAttribute.mTitleTextStringId = R.string.clientmanage_callout;
		baseAttribute.mActivityLayoutId = R.layout.clientmanage_activity_chooselocation;
	}

	@Override
	public void onCameraChange(CameraPosition position) {

		// The marker is created on the first camera change and reused after that.
		if(mMarker == null){
			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.track_client_red);
			mMarker = mMap.addMarker(new MarkerOptions()
			.position(position.target).icon(BitmapDescriptorFactory.fromView(iv)));
		}		
		
		mMarker.setPosition(position.target);
		
		// An exact LatLng comparison, so any pan off the current location turns following off
		// until locateMy or a return to that exact point.
		mUpdateCameraWithMyLocation = position.target.equals(XLocationManager.toLatLng(mMyLocation));
	}

	@Override
	protected void onMoveCameraToMyLocation(LatLng latLng) {
		if(mUpdateCameraWithMyLocation){
			super.onMoveCameraToMyLocation(latLng);
		}
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// Reverse-geocodes the final camera target; the answer arrives in onGetAddressFinished.
		XLocationManager.requestGetAddress(position.target.latitude, position.target.longitude, this);
	}
	
	@Override
	public void onGetAddressFinished(RegeocodeAddress regeocodeAddress,boolean result) {
		if(result){
			if(mIsUpdateAdapter){
				// The marker sits at the camera target, so the item takes that point with an empty
				// id, the city as title and the formatted address as snippet.
				PoiItem poiItem = new PoiItem("",new LatLonPoint(mMarker.getPosition().latitude, mMarker.getPosition().longitude), 
						regeocodeAddress.getCity(), regeocodeAddress.getFormatAddress());
				mAddressAdapter.clear();
				
				mAddressAdapter.addItemWithoutAnim(poiItem);
				mAddressAdapter.setSelectItem(poiItem);
			}
			// Reset after every successful result, so a selection skips only one refresh; on
			// failure the flag stays as it was.
			mIsUpdateAdapter = true;
		}
	}
	
	@Override
	protected void onTitleRightButtonClicked(View view) {
		super.onTitleRightButtonClicked(view);
		//选中项
		PoiItem poiItem = mAddressAdapter.getSelectItem();
		if(poiItem != null){
			Intent data = new Intent();
			// The location string is city + district + snippet when both names are set, else only
			// the snippet.
			if(!TextUtils.isEmpty(poiItem.getCityName())
					&&!TextUtils.isEmpty(poiItem.getAdName())){
				data.putExtra("location", poiItem.getCityName()+poiItem.getAdName()+poiItem.getSnippet());
			}else{
				data.putExtra("location", poiItem.getSnippet());
			}
			// The DataContext keeps the location string as id and showString and the coordinates
			// as object, the same shape onCreate reads, so reopening with it restores the camera
			// there.
			DataContext dataContext = new DataContext(data.getStringExtra("location"));
			dataContext.showString = dataContext.id;
			SerializableLatLng latlng = new SerializableLatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
			dataContext.object = latlng;
			data.putExtra("result", dataContext);
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	@Override
	public void locateMy() {
		// Following is turned back on before the base class locates, so the coming fix can move
		// the camera.
		mUpdateCameraWithMyLocation = true;
		super.locateMy();
	}
	
	
	@Override
	public void onClick(View v) {
		if(v == mButtonSearch){
			String text = SystemUtils.getTrimText(mEditText);
			// Text that is empty after trimming starts no search.
			if(!TextUtils.isEmpty(text)){
				startSearch(text);
			}
		}else{
			super.onClick(v);
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// PoiItem rows come from the address list and Tip rows from the search list; each type is
		// handled differently.
		Object object = parent.getItemAtPosition(position);
		if(object != null){
			if(object instanceof PoiItem){
				PoiItem item = (PoiItem)object;
				selectItem(item);
			}else if(object instanceof Tip){
				// The box is cleared and the tip list hidden before the POI search fills the
				// address list.
				mEditText.setText("");
				mListViewSearch.setVisibility(View.GONE);
				Tip item = (Tip)object;
				startSearchPoi(item);
			}
		}
		
	};
	
	public void selectItem(PoiItem item){
		// Tapping the item that is already selected does nothing. Otherwise the camera moves at
		// the current zoom, and the flag keeps the geocode that follows this move from replacing
		// the list.
		if(!mAddressAdapter.isSelected(item)){
			mAddressAdapter.setSelectItem(item);
			mIsUpdateAdapter = false;
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item.getLatLonPoint().getLatitude(), 
					item.getLatLonPoint().getLongitude()), mMap.getCameraPosition().zoom));
		}
	}
	
	protected void startSearch(String key){
		
		// The progress dialog is closed either in the callback or on the exception below.
		mListViewSearch.setVisibility(View.VISIBLE);
		mSearchAdapter.clear();
		
		showXProgressDialog();
		
		try {
			Inputtips inputtips = new Inputtips(this, new Inputtips.InputtipsListener() {
				
				public void onGetInputtips(List<Tip> tipList, int rCode) {
					ChooseLocationActivity.this.dismissXProgressDialog();
					if(tipList != null){
						mSearchAdapter.replaceAll(tipList);
					}
				}
			});
			
			inputtips.requestInputtips(key, "");
		} catch (AMapException e) {
			e.printStackTrace();
			dismissXProgressDialog();
		}
	}
	protected void startSearchPoi(Tip item){
		mAddressAdapter.clear();
		
		showXProgressDialog();
		
		// Searches the tip's name with an empty category inside the tip's district; page size
		// Integer.MAX_VALUE with page 0 asks for all results in one page.
		PoiSearch.Query query = new PoiSearch.Query(item.getName(), "", item.getDistrict());
		query.setPageSize(Integer.MAX_VALUE);
		query.setPageNum(0);
		
		try {
			PoiSearch poiSearch = new PoiSearch(this, query);
			poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
			
				public void onPoiSearched(PoiResult poiResult, int rCode) {
					ChooseLocationActivity.this.dismissXProgressDialog();
					// Only rCode 0 is taken as success. Results whose query differs from this one
					// are dropped, so a late reply to an earlier search does not overwrite a newer
					// list. The first result is selected, which moves the camera.
					if (rCode == 0) {
						if (poiResult != null && poiResult.getQuery() != null) {// 搜索poi的结果
							if (poiResult.getQuery().equals(query)) {// 是否是同一条
								List<PoiItem> infoList = poiResult.getPois();
								if(infoList != null && infoList.size() > 0){
									mAddressAdapter.replaceAll(infoList);
									if(mAddressAdapter.getCount() > 0){
										selectItem((PoiItem) mAddressAdapter.getItem(0));
									}
								}
							}
						}
					}
				
				}
			
				public void onPoiItemSearched(PoiItem poiItem,
						int rCode) {
				
				}
			});
		
			poiSearch.searchPOIAsyn();
		} catch (AMapException e) {
			e.printStackTrace();
			dismissXProgressDialog();
		}
	}
	
	
	/**
	 * The list is given zero height here and is resized each time the data changes.
	 */
	public static class AddressAdapter extends SetBaseAdapter<PoiItem>{
		
		private Context mContext;
		private ListView mListView;
		
		public AddressAdapter(Context context,ListView listView) {
			mContext = context;
			mListView = listView;
			ViewGroup.LayoutParams vlp = mListView.getLayoutParams();
			vlp.height = 0;
			mListView.setLayoutParams(vlp);
		}
		
		@Override
		public int getCount() {
			// An empty adapter reports 1 so a placeholder row shows, e.g. 0 items gives 1 and 4
			// items give 4.
			return super.getCount() == 0?1:super.getCount();
		}
		
		@Override
		public int getItemViewType(int position) {
			// Type 0 is the empty placeholder and type 1 a real row; two types keep recycled views
			// from being reused for the wrong layout.
			return mListObject.size() == 0?0:1;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			
			// Each row is 65dp, capped at three rows: 1 row (or the placeholder) gives 65dp, 2
			// give 130dp, and 5 give 195dp with the rest scrolling.
			int count = getCount();
			ViewGroup.LayoutParams vlp = mListView.getLayoutParams();
			if(count >= 3){
				vlp.height = SystemUtils.dipToPixel(mContext, 65*3);
			}else if(count == 2){
				vlp.height = SystemUtils.dipToPixel(mContext, 65*2);
			}else{
				vlp.height = SystemUtils.dipToPixel(mContext, 65);
			}
			mListView.setLayoutParams(vlp);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(getItemViewType(position) == 0){
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientmanage_adapter_poi_empty);
				}
				return convertView;
			}
			
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientmanage_adapter_poi);
				vh = new ViewHolder();
				
				FinalActivity.initInjectedView(vh, convertView);
				
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			
			PoiItem address = (PoiItem) getItem(position);
			
			if(isSelected(address)){
				vh.mViewSelect.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps every row the same width whether or not it is
				// selected.
				vh.mViewSelect.setVisibility(View.INVISIBLE);
			}
			
			vh.mTextViewName.setText(address.getTitle());
			if(!TextUtils.isEmpty(address.getCityName())
					&&!TextUtils.isEmpty(address.getAdName())){
				vh.mTextViewAddress.setText(address.getCityName()+address.getAdName()
						+address.getSnippet());
			}else{
				vh.mTextViewAddress.setText(address.getSnippet());
			}
			return convertView;
		}
		
	}
	
	/**
	 * Uses the same placeholder scheme as AddressAdapter but has no selection and does not resize
	 * its list.
	 */
	public static class SearchAdapter extends SetBaseAdapter<Tip>{
		
		@Override
		public int getCount() {
			return super.getCount() == 0?1:super.getCount();
		}
		
		@Override
		public int getItemViewType(int position) {
			return mListObject.size() == 0?0:1;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(getItemViewType(position) == 0){
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientmanage_adapter_poi_empty);
				}
				return convertView;
			}
			
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientmanage_adapter_poi);
				vh = new ViewHolder();
				
				FinalActivity.initInjectedView(vh, convertView);
				
				convertView.setTag(vh);
				// The selection icon is hidden once, when the holder is made; recycled views keep
				// that state.
				vh.mViewSelect.setVisibility(View.GONE);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			
			Tip address = (Tip) getItem(position);
			
			vh.mTextViewName.setText(address.getName());
			vh.mTextViewAddress.setText(address.getDistrict());
		
			return convertView;
		}
		
	}
	
	/**
	 * Holds the row views found by id, injected in getView; both adapters use it with the same row
	 * layout.
	 */
	private static class ViewHolder{
		@ViewInject(idString="ivSelect")
		View mViewSelect;
		@ViewInject(idString="tvName")
		TextView mTextViewName;
		@ViewInject(idString="tvAddress")
		TextView mTextViewAddress;
	}
}
