/*
 * Shows a slide-to-start screen on the realtime track activity and removes itself once a track
 * record begins. onAttachActivity collects the views and map, then in a posted runnable either
 * builds the start view or drops the plugin if TrackService is already recording. useStartView
 * loads the subject list and a filter script, fills a bottom-sheet grid and arms the seek bar.
 * Sliding past 90 calls start, which either begins recording and opens the AMap route page in
 * navigation mode, or posts a record-add request and starts TrackService with the returned id. The
 * starting field is shared by start and updateLocateIcon so that location updates keep the bar
 * disabled while a start is pending.
 */
package com.garbenor.waiqing.track.activity.plugin.trackrealtime;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.AmapPageType;
import com.amap.api.navi.AmapRouteActivity;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.map.MapUtils;
import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XCameraUpdateFactory;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.map.XMap;
import com.garbenor.map.XMarker;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.track.Adapter.SubjectListAdapter;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.TrackService;
import com.garbenor.waiqing.track.activity.TrackRealtimeActivity;
import com.garbenor.waiqing.track.entity.SubjectDTO;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartTrackPlugin extends UiPlugin {
	
	TrackRealtimeActivity activity;
	
	/**
	 * Becomes 1 when progress rises above 90 and returns to 0 when it drops to 90 or below;
	 * useStartView resets it to 0.
	 */
	int flag=0;
	int flag_start=0;
	
	public SeekBar seekbar;
	private View start;
	private GridView list;
	private SubjectListAdapter adapter;
	@Override
	public void onServerInit(TrackService trackService) {
		
	}

	@Override
	public void onStartTrackRecord(TrackService trackService) {
		// Recording may begin through any path, so the service callback also tears down the start
		// screen and this plugin.
		super.onStartTrackRecord(trackService);
		removeStartView(activity);
	}

	@Override
	public void onGpsChanged(TrackService trackService) {
		// The start view is INVISIBLE while settings load and GONE after removal, so the marker
		// only moves once the screen is shown; start must already be set by onAttachActivity.
		if(start.getVisibility()==View.VISIBLE){
			// With no cached position, the last known fix is used, or the fixed coordinate pair
			// below when there is none, so a GPS status change can still draw the icon.
			if(cacheLatLng==null){
				XLocation lastKnownLocation = XLocationManager.getLastKnownLocation();
				if(lastKnownLocation==null){
					cacheLatLng = new XLatLng(39.91, 116.4);
				}else{
					cacheLatLng = MapUtils.toLatLng(lastKnownLocation);
				}
			}		
			updateLocateIcon(cacheLatLng, trackService
					.getGpsStatus());
		}
	}
	
	@Override
	public void onLocateChange(TrackService trackService, XLocation location) {
		if(start.getVisibility()==View.VISIBLE){
			updateLocateIcon(MapUtils.toLatLng(location), trackService
					.getGpsStatus());
		}
	}
	/**
	 * Created lazily on the first location update and removed in removeStartView.
	 */
	protected XMarker mMyLocationMarker;
	private XMap map;
	private boolean isNavigation = false;
	@Override
	public void onAttachActivity(final TrackRealtimeActivity activity) {
		this.activity = activity;
		// A missing extra means false; the flag picks the seek bar drawables and which start path
		// runs.
		isNavigation = activity.getIntent().getBooleanExtra("isNavigation", false);
		start = activity.findViewById(R.id.start);
		seekbar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The bar stays disabled until the first location update reaches updateLocateIcon, which
		// enables it unless a start is in progress.
		WUtils.setViewEnable(seekbar, false);
		map = activity.getMap();
		// Posting defers the choice until the activity's queue runs; if recording is already
		// active, the plugin removes itself instead of showing the start screen.
		activity.post(new Runnable() {
			public void run() {
				if(!TrackService.isStartTrackRecord()){
					useStartView(activity);
				}else{
					activity.removeUiPlugin(StartTrackPlugin.this);
				}
			}
		});
	}
	/**
	 * Last position drawn; onGpsChanged reuses it so a status change redraws the icon in place.
	 */
	private XLatLng cacheLatLng;
	private void updateLocateIcon(XLatLng latlng,int gpsStatus){
		if(mMyLocationMarker==null){
			mMyLocationMarker = map.addMarker(new XMarkerOptions().position(latlng).anchor(0.5f, 0.4f)
					.icon(XBitmapDescriptorFactory.fromResource(R.drawable.track_map_myloc)));
		}else{
			mMyLocationMarker.setPosition(latlng);
		}
		
		// Status values of 1 or less show the info window with the track_map_myloc icon; higher
		// values hide it and use the normal icon.
		if(gpsStatus <= 1){
			mMyLocationMarker.showInfoWindow();
			mMyLocationMarker.setIcon(XBitmapDescriptorFactory.fromResource(R.drawable.track_map_myloc));
		}else{
			mMyLocationMarker.hideInfoWindow();
			mMyLocationMarker.setIcon(XBitmapDescriptorFactory.fromResource(R.drawable.track_map_myloc_normal));
		}
		if(isNavigation){
			seekbar.setBackgroundResource(R.drawable.bg_drag_virtify_progress);
		}else{
			seekbar.setBackgroundResource(R.drawable.track_bg_drag_virtify_progress);
		}
		seekbar.setThumb(activity.getResources().getDrawable(R.drawable.track_bg_drag_virtify));
		WUtils.setViewEnable(seekbar, !starting);
		// The camera centre sits 0.05 degrees of latitude south of the marker at zoom 12, e.g.
		// 39.91 becomes 39.86, so the marker appears above the screen centre.
		map.animateCamera(
				XCameraUpdateFactory.newLatLngZoom(new XLatLng(latlng.getLat()-0.05, latlng.getLng()), 12));
		cacheLatLng = latlng;
	}
	@Override
	public void onDestroy() {
		// Releases the info window adapter set on the shared map.
		map.setInfoWindowAdapter(null);
	}

	private void useStartView(final TrackRealtimeActivity activity){
		// INVISIBLE keeps the layout space while settings load; map gestures stay off until
		// removeStartView turns them back on.
		start.setVisibility(View.INVISIBLE);
		map.getUiSettings().setAllGesturesEnabled(false);
    	
    	Drawable grayDrawable = activity.getResources().getDrawable(R.drawable.track_bg_drag_virtify_gray);
    	seekbar.setThumb(grayDrawable);
    	if(isNavigation){
    		seekbar.setBackgroundResource(R.drawable.bg_drag_virtify_progress_gray);
    	}else{
    		seekbar.setBackgroundResource(R.drawable.track_bg_drag_virtify_progress_gray);
    	}

    	// Horizontal padding is half the thumb's bounds width on each side; a 40px-wide thumb
    	// gives 20px per side.
    	seekbar.setPadding(grayDrawable.getBounds().width()/2, 0, grayDrawable.getBounds().width()/2, 0);
    	flag=0;
    	seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release, progress above 90 triggers start with the adapter's current
				// selection after 100ms; anything lower springs back through reset.
				if(seekbar.getProgress()>90){
					XApplication.getMainThreadHandler().postDelayed(new Runnable() {
						public void run() {
							start(activity,adapter.getSelected());
						}
					}, 100);
				}else{
					XApplication.getMainThreadHandler().postDelayed(new Runnable() {
						public void run() {
							reset();
						}
					}, 100);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
				if(seekbar.getProgress()>90&&flag==0){
					flag=1;
				}else if(seekbar.getProgress()<=90&&flag==1){
					flag=0;
				}
			}
		});
    	
    	activity.showXProgressDialog();
    	AndroidEventManager.getInstance().pushEventEx("/drivingreimbursement/setting/index", new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				// The request can finish after the activity closes, so UI work is skipped in that
				// case.
				if(activity.isDestroyed()||activity.isFinishing()){
					return ;
				}
				activity.dismissXProgressDialog();
				// Without settings there are no subjects to choose, so a failure shows a timeout
				// toast and closes the activity.
				if(!event.isSuccess()){
					ToastManager.getInstance().show(R.string.track_start_timeout_net);
					activity.finish();
					return ;
				}
				// Return parameter 0 holds the "list" array of subjects; a missing array yields an
				// empty list.
				JSONObject jobj = (JSONObject) event.getReturnParamAtIndex(0);
				JSONArray jarray = jobj.optJSONArray("list");
					List<SubjectDTO> listDTO = new ArrayList<SubjectDTO>();
					if(jarray!=null){
						for(int i=0;i<jarray.length();i++){
							listDTO.add(new SubjectDTO(jarray.optJSONObject(i)));
						}
					}
					start.setVisibility(View.VISIBLE);
				BottomSheetLayout bsl = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
				// Rows are 59dp; if 59dp converts to 118px and 10dp to 20px, the peek translation
				// is 118*4+20 = 492px and the hide translation is 118+20 = 138px.
				int height = SystemUtils.dipToPixel(activity, 59);
				bsl.setPeekSheetTranslation(height*4+SystemUtils.dipToPixel(activity, 10));
				bsl.setHideSheetTranslation(height+SystemUtils.dipToPixel(activity, 10));

				bsl.showWithSheetView(LayoutInflater.from(activity).inflate(R.layout.view_start_list, bsl, false));
					list = (GridView) bsl.findViewById(R.id.list);
					list.setVerticalSpacing(SystemUtils.dipToPixel(activity, 25));
					list.setHorizontalSpacing(SystemUtils.dipToPixel(activity, 20));
					list.setAdapter(adapter = new SubjectListAdapter());
					adapter.replaceAll(listDTO);
					// Return parameter 1 must contain data.js for TrackService's point filter; any
					// missing key ends in a RuntimeException.
					try {
						jobj = (JSONObject) event.getReturnParamAtIndex(1);
						jobj = jobj.getJSONObject("data");
						TrackService.setFilterPointJS(jobj.getString("js"));
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					
					// The first subject is preselected so a slide has a subject; an empty list
					// leaves none, and start then shows the null-subject toast.
					if(listDTO.size()>0){
						adapter.setSelected(listDTO.get(0));
					}
			}
		},new Object[0]);
	}
	
	/**
	 * Removes the plugin, hides the start view, re-enables map gestures and drops the location
	 * marker.
	 */
	public void removeStartView(final TrackRealtimeActivity activity){
		activity.removeUiPlugin(this);
		start.setVisibility(View.GONE);
		map.getUiSettings().setAllGesturesEnabled(true);
		if(mMyLocationMarker != null){
			mMyLocationMarker.remove();
		}
	}
	
	/**
	 * True from the start request until it fails.
	 */
	public boolean starting = false;
	private void start(final TrackRealtimeActivity activity,final SubjectDTO dto) {
		// Snaps the bar to full, animated on API 24 and above.
		if(Build.VERSION.SDK_INT>=24){
			seekbar.setProgress(100, true);
		}else{
			seekbar.setProgress(100);
		}
		// Returns before the progress dialog or the starting flag are set.
		if(dto==null){
			ToastManager.getInstance(XApplication.getApplication()).show(R.string.track_start_subject_isnull);
			return;
		}
		
		activity.showXProgressDialog();
		starting=true;
		WUtils.setViewEnable(seekbar, false);
		// Navigation mode starts recording through the activity right away and opens the route
		// page; exceptions are only printed.
		if(isNavigation){
			try {
				activity.startTrackRecord(dto);
				AmapNaviParams amapNaviParams = getAmapNaviParams(activity);
				AmapNaviPage.getInstance().showRouteActivity(activity, amapNaviParams, activity, AmapRouteActivity.class);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}else{
			XLocation lastKnownLocation = XLocationManager.getLastKnownLocation();
			// Without a last known fix there is no start point to send, so the UI is restored so
			// the user can retry.
			if(lastKnownLocation==null){
				activity.dismissXProgressDialog();
				reset();
				starting=false;
				WUtils.setViewEnable(seekbar, true);
				return;
			}
			// Start coordinates are sent as strings; record_type "1" matches the type later passed
			// to TrackService.startTrackRecord.
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("start_lng", String.valueOf(lastKnownLocation.getLongitude()));
			hashMap.put("start_lat", String.valueOf(lastKnownLocation.getLatitude()));
			hashMap.put("subject_id", dto.getId());
			hashMap.put("record_type", "1");
			
			AndroidEventManager.getInstance().pushEventEx("/drivingreimbursement/record/add", new EventManager.OnEventListener() {
				@Override
				public void onEventRunEnd(Event event) {
					if(activity.isDestroyed()||activity.isFinishing()){
						return ;
					}
					activity.dismissXProgressDialog();
					if(event.isSuccess()){
						try{
							JSONObject jobj = (JSONObject) event.getReturnParamAtIndex(0);
							// The returned id becomes the record id; a missing id or bad payload
							// falls through to the reset path and shows the failure message.
							int recordid = jobj.getInt("id");
							
							removeStartView(activity);
							activity.setTitle("");
							activity.setTrackService(TrackService.startTrackRecord(dto,recordid,"1",isNavigation));
							ToastManager.getInstance(XApplication.getApplication()).show(R.string.track_start_ok);
							return;
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					reset();
					starting=false;
					WUtils.setViewEnable(seekbar, true);
					ToastManager.getInstance(XApplication.getApplication()).show(event.getFailMessage());
				}
			}, new Object[]{hashMap});
		}
	}
	
	/**
     * 构造自定义参数
     */
    private AmapNaviParams getAmapNaviParams(TrackRealtimeActivity activity) {
    	AmapNaviParams params = null;
    	// When the activity requests a route, the destination POI is built from its target
    	// description and location; otherwise the route page opens with no endpoints.
    	if(activity.isRequestRoute()){
    		params=new AmapNaviParams(null, null, new Poi(activity.getToDesc(), new LatLng(activity.getToLocation().latitude, activity.getToLocation().longitude), ""), AmapNaviType.DRIVER, AmapPageType.ROUTE);
    	}else{
    		params=new AmapNaviParams(null, null, null, AmapNaviType.DRIVER, AmapPageType.ROUTE);
    	}
        params.setUseInnerVoice(true);
        // Keeps the drive manager instance alive after navigation exits.
        params.setNeedDestroyDriveManagerInstanceWhenNaviExit(false);
        return params;
    }

	/**
	 * Only moves the bar back to 0, animated on API 24 and above; callers restore starting and the
	 * enabled state themselves.
	 */
	public void reset(){
		if(Build.VERSION.SDK_INT>=24){
			seekbar.setProgress(0, true);
		}else{
			seekbar.setProgress(0);
		}
		
	}
	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		
	}
}
