package com.garbenor.waiqing.ui.clientmanage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.RefreshActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.List;

/**
 * The clients near the user. On a map screen (BaseMapActivity) it asks the client function's
 * nearby clients (GetNearbyClient, around the user's last location, with the values of the
 * screen's filters), puts a marker on each and lists them, nearest first, in the list view when
 * one is given; a row opens the client's detail. With setUseRefreshActivityPlugin the screen's
 * filter (ActivityFindReceiver) asks them again. With setAddTabBtn (the track screen) a title
 * button opens the nearby clients' map of the function.
 */
public class NearbyClientActivityPlugin extends ActivityPlugin<BaseActivity> implements 
		BaseActivity.OnActivityEventEndPlugin, RefreshActivityPlugin, AdapterView.OnItemClickListener,
		BaseMapActivity.OnCheckMoveCameraToMyLocationPlugin{
	
	private String				mFunId;
	private boolean				mAddTabBtn;
	private boolean				mUseRefreshActivityPlugin;
	private ListView			mListView;
	private String				mEventCode;
	private LatLng				mFix;
	private final NearbyAdapter	mAdapter = new NearbyAdapter();
	
	public NearbyClientActivityPlugin(){
	}
	
	public NearbyClientActivityPlugin(String funId){
		mFunId = funId;
	}
	
	public NearbyClientActivityPlugin setAddTabBtn(boolean add){
		mAddTabBtn = add;
		return this;
	}
	
	public NearbyClientActivityPlugin setUseRefreshActivityPlugin(boolean use){
		mUseRefreshActivityPlugin = use;
		return this;
	}
	
	public NearbyClientActivityPlugin setListView(ListView listView){
		mListView = listView;
		return this;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		if(mFunId == null){
			mFunId = ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(activity));
		}
		if(mAddTabBtn){
			activity.addTextButtonInTitleRight(R.string.clientmanage_nearby_client)
				.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FunUtils.launchActivity(mActivity, mFunId, ClientManageDistributionTabActivity.class, null);
				}
			});
		}
		if(activity instanceof BaseMapActivity){
			mEventCode = ClientManageUtils.getUrlProvider(mFunId).GetNearbyClient;
			com.garbenor.core.AndroidEventManager.getInstance().registerEventRunner(mEventCode, new SimpleGetListRunner<Company>(mEventCode, Company.class));
			if(mListView != null){
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(this);
			}
			requestNearby();
		}
	}
	
	public void requestNearby(){
		HashMap<String, String> values = new HashMap<String, String>();
		XLocation location = XLocationManager.getLastKnownLocation();
		if(mFix != null){
			values.put("lat", String.valueOf(mFix.latitude));
			values.put("lng", String.valueOf(mFix.longitude));
		}else if(location != null){
			values.put("lat", String.valueOf(location.getLatitude()));
			values.put("lng", String.valueOf(location.getLongitude()));
		}else{
			// no fix yet: the screen's own fix asks them
			return;
		}
		values.put("fun_id", mFunId);
		WUtils.buildHttpValuesByPlugin(mActivity, values);
		mActivity.pushEventNoProgress(mEventCode, values);
	}

	/**
	 * The screen's own fix (its camera goes there): the clients are asked again around it.
	 */
	@Override
	public boolean onCheckMoveCameraToMyLocation(LatLng latLng) {
		if(mEventCode != null){
			mFix = latLng;
			requestNearby();
		}
		return true;
	}

	@Override
	public void onRefresh() {
		if(mUseRefreshActivityPlugin && mEventCode != null){
			requestNearby();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityEventEnd(Event event) {
		if(mEventCode != null && event.isEventCode(mEventCode) && event.isSuccess()){
			List<Company> companys = event.findReturnParam(List.class);
			mAdapter.replaceAll(companys);
			BaseMapActivity activity = (BaseMapActivity)mActivity;
			if(activity.getMap() != null){
				activity.clear();
				for(Company c : companys){
					if(WUtils.isLocationEffective(c.lat, c.lng)){
						Marker marker = activity.getMap().addMarker(new MarkerOptions()
								.position(new LatLng(c.lat, c.lng)).title(c.company).snippet(c.location));
						marker.setObject(c);
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Company c = (Company)parent.getItemAtPosition(position);
		ClientManageUtils.launchDetailActivity(mActivity, mFunId, c.getId(), c.company);
	}
	
	private static class NearbyAdapter extends SetBaseAdapter<Company>{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView)convertView;
			if(tv == null){
				tv = new TextView(parent.getContext());
				int padding = SystemUtils.dipToPixel(parent.getContext(), 12);
				tv.setPadding(padding, padding, padding, padding);
			}
			Company c = (Company)getItem(position);
			tv.setText(c.company + "  " + parent.getContext().getString(R.string.clientmanage_within_metre, c.distance));
			return tv;
		}
	}
}
