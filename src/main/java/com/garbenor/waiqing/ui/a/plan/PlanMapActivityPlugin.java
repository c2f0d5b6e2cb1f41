/*
 * Draws plan clients on the map as status icons, shows an info panel for the selected client, and
 * passes the panel buttons on to route planning or a mark listener. Clients arrive either through
 * the plan list event, pushed by refresh and returned in onActivityEventEnd, or, when input data
 * is flagged, from PlanClientProtocolDataStore once the map loads. Both paths end in buildMarkers,
 * which replaces every marker, fits the camera and keeps the selection if it still applies. Marker
 * clicks, map clicks and the buttons share mCurrentClient, mLastSelectMarker and mMapIdToMarker.
 * The setters must run before attach, because onAttachActivity reads mHasInputData.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.im.IMKernel;
import com.garbenor.map.MapUtils;
import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XCameraUpdateFactory;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLatLngBounds;
import com.garbenor.map.XLocation;
import com.garbenor.map.XMap;
import com.garbenor.map.XMarker;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class PlanMapActivityPlugin extends ActivityPlugin<XMapActivity>
		implements View.OnClickListener, XMapActivity.OnMapLoadedPlugin, BaseActivity.OnActivityEventEndPlugin, 
		XMapActivity.OnMarkerClickPlugin, XMapActivity.OnMapClickPlugin, XMapActivity.OnCheckMoveCameraToMyLocationPlugin{

	/**
	 * Marker that currently has the selected icon; null when nothing is selected, and reset by
	 * every rebuild and by map clicks.
	 */
	private XMarker mLastSelectMarker;
	
	@ViewInject(idString = "layout_client")
	View mViewClientInfo;
	@ViewInject(idString = "tv_client_name")
	TextView mTextClientName;
	@ViewInject(idString = "tv_client_status")
	TextView mTextClientStatus;
	@ViewInject(idString = "tv_client_loc")
	TextView mTextClientLoc;
	@ViewInject(idString = "btn_goto")
	TextView mTextGoto;
	@ViewInject(idString = "btn_mark")
	TextView mTextMark;
	
	private String mPlanListEventCode;
	
	private PlanClientProtocol mCurrentClient;
	
	/**
	 * Keyed by client id and holding only clients with an effective location; buildMarkers uses it
	 * to remove old markers, and setSelectClient uses it to find the marker to restyle.
	 */
	private HashMap<String, XMarker> mMapIdToMarker = new HashMap<String, XMarker>();
	
	/**
	 * Taken from in_turn_patrol in the returned statistic; when true the mark button appears only
	 * for a client that PlanUtils.isSortRight accepts.
	 */
	private boolean mPlanSort;
	private List<PlanClientGroupProtocol<PlanClientProtocol>> mGroups;
	private OnMarkBtnClickListener mListener;
	
	/**
	 * Chooses the data source: true reads the data store in onMapLoaded, false requests the plan
	 * list on attach.
	 */
	private boolean mHasInputData;
	
	public interface OnMarkBtnClickListener{
		public void onMarkBtnClicked(PlanClientProtocol client);
	}
	
	public PlanMapActivityPlugin setPlanListEventCode(String eventCode){
		mPlanListEventCode = eventCode;
		return this;
	}
	
	public PlanMapActivityPlugin setOnMarkBtnClickListener(OnMarkBtnClickListener listener){
		mListener = listener;
		return this;
	}
	
	public PlanMapActivityPlugin setHasInputData(boolean hasInputData){
		mHasInputData = hasInputData;
		return this;
	}
	
	@Override
	protected void onAttachActivity(XMapActivity activity) {
		super.onAttachActivity(activity);
		
		activity.setIsLocate(true);
		activity.addMyLocationMarker();
		
		// Injection has to come before the next lines, which use the injected views.
		FinalActivity.initInjectedView(this, activity.getWindow().getDecorView());
		activity.setLocateMyViewId(R.id.btnLocate);
		mViewClientInfo.setVisibility(View.GONE);
		mTextGoto.setOnClickListener(this);
		mTextMark.setOnClickListener(this);
		
		if(!mHasInputData){
			refresh();
		}
	}
	
	public static void refresh(BaseActivity activity){
		for(PlanMapActivityPlugin p : activity.getPlugins(PlanMapActivityPlugin.class)){
			p.refresh();
		}
	}
	
	/**
	 * Returns the client of the first attached plugin only, or null when no plugin is attached.
	 */
	public static PlanClientProtocol getCurrentPlanClient(BaseActivity activity){
		for(PlanMapActivityPlugin p : activity.getPlugins(PlanMapActivityPlugin.class)){
			return p.getCurrentPlanClient();
		}
		return null;
	}
	
	public PlanClientProtocol getCurrentPlanClient(){
		return mCurrentClient;
	}
	
	public void refresh(){
		if(!TextUtils.isEmpty(mPlanListEventCode)){
			mActivity.pushEvent(mPlanListEventCode, WUtils.buildHttpValuesByPlugin(mActivity));
			// The panel is hidden because the reload rebuilds every marker and may drop the
			// selection.
			mViewClientInfo.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == mTextGoto){
			if(mLastSelectMarker != null){
				PlanClientProtocol clientProtocol = (PlanClientProtocol) mLastSelectMarker.getObject();
				if(clientProtocol != null){
					WUtils.requestRoutePlanning(mActivity, mActivity.getMyLocation(),
							new XLatLng(clientProtocol.getLat(), clientProtocol.getLng()), clientProtocol.getLocation());
				}
			}
		}else if(v == mTextMark){
			if(mLastSelectMarker != null){
				PlanClientProtocol clientProtocol = (PlanClientProtocol) mLastSelectMarker.getObject();
				if(clientProtocol != null && mListener != null){
					mListener.onMarkBtnClicked(clientProtocol);
				}
			}
		}
	}

	@Override
	public void onActivityEventEnd(Event event) {
		if(event.isSuccess() && event.isEventCode(mPlanListEventCode)){
			// The statistic is optional; without it mPlanSort keeps its previous value.
			PlanStatistic statistic = (PlanStatistic)event.findReturnParam(PlanStatistic.class);
			if(statistic != null){
				mPlanSort = statistic.in_turn_patrol;
			}
			List<PlanClientGroupProtocol<PlanClientProtocol>> groups = 
					((List<PlanClientGroupProtocol<PlanClientProtocol>>)event.findReturnParam(List.class));
			
			ArrayList<PlanClientProtocol> clients = buildPlanClients(groups);
			
			mGroups = groups;
			buildMarkers(clients);
		}
	}
	
	/**
	 * Flattens the groups in order and skips deleted ones: a deleted group of 2 clients followed
	 * by a live group of 3 yields those 3.
	 */
	public static ArrayList<PlanClientProtocol> buildPlanClients(List<? extends PlanClientGroupProtocol> groups){
		ArrayList<PlanClientProtocol> clients = new ArrayList<PlanClientProtocol>();
		for(PlanClientGroupProtocol<? extends PlanClientProtocol> pp : groups){
			if(!pp.isDelete()){
				clients.addAll(pp.getDataItems());
			}
		}
		return clients;
	}
	
	/**
	 * Picks the icon from the status (2 finished, 1 the "un" icon, anything else the "miss" icon)
	 * and uses the "_s" variant when the client id matches mCurrentClient, so the selection must
	 * already be updated before this is called.
	 */
	protected View createClientMarkerView(PlanClientProtocol client){
		ImageView imageView = new ImageView(mActivity);
		int status = client.getStatus();
		if(mCurrentClient != null && client.getClientId().equals(mCurrentClient.getClientId())){
			if(2 == status){
				imageView.setImageResource(R.drawable.tour_map_finish_s);
			}else if(1 == status){
				imageView.setImageResource(R.drawable.tour_map_un_s);
			}else{
				imageView.setImageResource(R.drawable.tour_map_miss_s);
			}
		}else{
			if(2 == status){
				imageView.setImageResource(R.drawable.tour_map_finish);
			}else if(1 == status){
				imageView.setImageResource(R.drawable.tour_map_un);
			}else{
				imageView.setImageResource(R.drawable.tour_map_miss);
			}
		}
		return imageView;
	}

	@Override
	public void onMapLoaded() {
		if(mHasInputData){
			ArrayList<PlanClientProtocol> clients = PlanClientProtocolDataStore.getInstance().getPlanClientProtocols();
			if(clients != null){
				buildMarkers(clients);
			}
		}
	}
	
	public void buildMarkers(List<PlanClientProtocol> clients){
		// The bounds include the user's own location when it is known, so the fitted view shows
		// both the user and the clients.
		mActivity.locateMy();
		XLatLngBounds.Builder builder = XLatLngBounds.builder();
		XLocation mylocation = mActivity.getMyLocation();
		if(mylocation != null){
			builder.include(MapUtils.toLatLng(mylocation));
		}
		
		XMap map = mActivity.getMap();
		for(XMarker oldMarker : mMapIdToMarker.values()){
			oldMarker.remove();
		}
		mMapIdToMarker.clear();
		// The old selected marker has just been removed, so the reference is dropped and set again
		// only if the selected client is found.
		mLastSelectMarker = null;
		boolean locate = false;
		PlanClientProtocol currentClient = null;
		for(PlanClientProtocol pp : clients){
			if(WUtils.isLocationEffective(pp.getLat(), pp.getLng())){
				XMarker marker = map.addMarker(new XMarkerOptions().position(new XLatLng(pp.getLat(), pp.getLng()))
						.icon(XBitmapDescriptorFactory.fromView(createClientMarkerView(pp))));
				marker.setObject(pp);
				mMapIdToMarker.put(pp.getClientId(), marker);
				// The selection survives only if an equal client is in the new list and has an
				// effective location; otherwise mCurrentClient becomes null below.
				if(pp.equals(mCurrentClient)){
					mLastSelectMarker = marker;
					currentClient = pp;
				}
				locate = true;
				builder.include(new XLatLng(pp.getLat(), pp.getLng()));
			}
		}
		// With at least one marker, the camera fits all of them with 50 dp padding; with none, it
		// animates to the user's location at the default zoom; with neither, it stays where it is.
		if(locate){
			map.moveCamera(XCameraUpdateFactory.newLatLngBounds(builder.build(), WUtils.dipToPixel(50)));
		}else{
			if(mylocation != null){
				map.animateCamera(XCameraUpdateFactory.newLatLngZoom(MapUtils.toLatLng(mylocation), 
						mActivity.getDefaultZoom()));
			}
		}
		mCurrentClient = currentClient;
		if(mCurrentClient != null){
			showCurrenClientInfo();
		}
	}

	@Override
	public boolean onMarkerClicked(XMarker marker) {
		Object obj = marker.getObject();
		if(obj != null && obj instanceof PlanClientProtocol){
			setSelectClient((PlanClientProtocol)obj, false);
		}
		// Reports every marker click as handled, including markers that carry no client.
		return true;
	}
	
	/**
	 * mCurrentClient is set first, so redrawing the previous marker gives it the unselected icon.
	 * The client's id must be in mMapIdToMarker, since the marker found there is used without a
	 * null check.
	 */
	protected void setSelectClient(PlanClientProtocol client,boolean reCreate){
		mCurrentClient = client;
		if(mLastSelectMarker != null){
			mLastSelectMarker.setIcon(XBitmapDescriptorFactory.fromView(createClientMarkerView((PlanClientProtocol) mLastSelectMarker.getObject())));
		}
		XMarker marker = mMapIdToMarker.get(mCurrentClient.getClientId());
		mLastSelectMarker = marker;
		if(reCreate){
			// Recreating swaps the marker for a new one at the client's stored position and
			// centres the camera on it at the current zoom.
			marker.remove();
			XMarker addmarker = mActivity.getMap().addMarker(new XMarkerOptions().position(new XLatLng(mCurrentClient.getLat(), mCurrentClient.getLng()))
					.icon(XBitmapDescriptorFactory.fromView(createClientMarkerView(mCurrentClient))));
			addmarker.setObject(mCurrentClient);
			mMapIdToMarker.put(mCurrentClient.getClientId(), addmarker);
			mLastSelectMarker = addmarker;
			mActivity.getMap().moveCamera(XCameraUpdateFactory.newLatLngZoom(new XLatLng(mCurrentClient.getLat(), mCurrentClient.getLng()), 
					mActivity.getMap().getCameraPosition().getZoom()));
		}else{
			marker.setIcon(XBitmapDescriptorFactory.fromView(createClientMarkerView(mCurrentClient)));
		}
		
		showCurrenClientInfo();
	}
	
	/**
	 * Status 2 shows completed and the mark button shows look_detail; any other status shows
	 * uncomplete, and the button shows the work name only when viewing the user's own plan and,
	 * with sorted patrol, the client is next in order.
	 */
	private void showCurrenClientInfo(){
		mViewClientInfo.setVisibility(View.VISIBLE);
		if(mCurrentClient != null){
			int status = mCurrentClient.getStatus();
			mViewClientInfo.setVisibility(View.VISIBLE);
			mTextClientName.setText(mCurrentClient.getClientName());
			mTextMark.setVisibility(View.VISIBLE);
			if(status == 2){
				mTextClientStatus.setText(R.string.completed);
				mTextClientStatus.setTextColor(0xff539f18);
				mTextMark.setText(R.string.look_detail);
			}else{
				mTextClientStatus.setText(R.string.uncomplete);
				SystemUtils.setTextColorResId(mTextClientStatus, R.color.orange);
				if(isSelf()){
					boolean showMarkBtn = true;
					// mGroups is set only by the event path, so with data from the store the order
					// check is skipped.
					if(mPlanSort && mGroups != null){
						showMarkBtn = PlanUtils.isSortRight(mCurrentClient, mGroups);
					}
					if(showMarkBtn){
						mTextMark.setText(mCurrentClient.getWorkName());
					}else{
						mTextMark.setVisibility(View.INVISIBLE);
					}
				}else{
					mTextMark.setVisibility(View.INVISIBLE);
				}
			}
			mTextClientLoc.setText(mCurrentClient.getLocation());
		}
	}

	@Override
	public void onMapClick(XLatLng latlng) {
		mViewClientInfo.setVisibility(View.GONE);
		// The selection is cleared before the redraw so the previous marker gets its unselected
		// icon.
		mCurrentClient = null;
		if(mLastSelectMarker != null){
			mLastSelectMarker.setIcon(XBitmapDescriptorFactory.fromView(createClientMarkerView((PlanClientProtocol) mLastSelectMarker.getObject())));
			mLastSelectMarker = null;
		}
	}
	
	public boolean isSelf(){
		// Compares the "uid" extra of the activity's intent with the local user.
		return IMKernel.isLocalUser(mActivity.getIntent().getStringExtra("uid"));
	}

	@Override
	public boolean onCheckMoveCameraToMyLocation(XLatLng currLatLng) {
		// Returns true only when locating was started by the locate button.
		if(mActivity.isLocateByClickBtn()){
			return true;
		}
		return false;
	}
}
