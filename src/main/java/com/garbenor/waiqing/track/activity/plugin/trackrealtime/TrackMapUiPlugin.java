/*
 * Draws the live track while a recording runs: a rotating marker for the current position, one
 * polyline per point segment, one polyline through pending location points, and a marker per sign
 * record. TrackService pushes updates through onLocateChange, onTrackChanged and onSignChanged.
 * Each does nothing unless recording is running, and drawing also waits for the map to load, after
 * which onMapLoaded forces a full redraw. Touching the map pauses camera follow for five seconds,
 * and a TRACK_LOC_MY event recentres on the track's last point.
 */
package com.garbenor.waiqing.track.activity.plugin.trackrealtime;

import android.view.LayoutInflater;
import android.view.View;

import com.TrackEventCode;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.map.MapUtils;
import com.garbenor.map.OnMapTouchListener;
import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XCameraUpdateFactory;
import com.garbenor.map.XInfoWindowAdapter;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocation;
import com.garbenor.map.XMap;
import com.garbenor.map.XMarker;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.map.XMotionEvent;
import com.garbenor.map.XPolyline;
import com.garbenor.map.XPolylineOptions;
import com.garbenor.map.impl.gd.GDLocation;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.TrackDetailActivity;
import com.garbenor.waiqing.track.TrackService;
import com.garbenor.waiqing.track.TrackUtil;
import com.garbenor.waiqing.track.activity.TrackRealtimeActivity;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;
import com.garbenor.waiqing.track.entity.TrackLocationInfoPO;
import com.garbenor.waiqing.track.entity.TrackSignPO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TrackMapUiPlugin extends UiPlugin implements OnMapTouchListener,EventManager.OnEventListener {

	private TrackRealtimeActivity activity;
	private XMap map;
	/**
	 * Segments are matched by TrackDetailDTO.Points equals and hashCode; a drawn segment stays
	 * until it no longer appears in listLines.
	 */
	private Map<TrackDetailDTO.Points, XPolyline> mPolylines = new HashMap<TrackDetailDTO.Points, XPolyline>();
	/**
	 * Rebuilt on every onTrackChanged from listLocation followed by listOfflineInvalid.
	 */
	private XPolyline mPolyline;
	/**
	 * Sign markers are added once per sign and nothing in this class removes them.
	 */
	private Map<TrackSignPO, XMarker> mMarkers = new HashMap<TrackSignPO, XMarker>();
	
	private XMarker mMyLocationMarker;
	/**
	 * Previous fix, used to derive heading from movement.
	 */
	private XLocation lastLocation;
	@Override
	public void onServerInit(TrackService trackService) {
		
	}

	@Override
	public void onGpsChanged(TrackService trackService) {
		
	}
	
	@Override
	public void onAttachActivity(final TrackRealtimeActivity activity) {
		this.activity = activity;
		map = activity.getMap();
		map.setOnMapTouchListener(this);
		map.setInfoWindowAdapter(new XInfoWindowAdapter() {
			public View getInfoWindow(XMarker marker) {
				return LayoutInflater.from(activity).inflate(R.layout.view_map_gps_info,null);
			}
			public View getInfoContents(XMarker marker) {
				return null;
			}
		});
		// Registered on attach and removed in onDestroy, so the listener does not outlive the
		// page.
		AndroidEventManager.getInstance().addEventListener(TrackEventCode.TRACK_LOC_MY, this);
	}
	@Override
	public void onDestroy() {
		AndroidEventManager.getInstance().removeEventListener(TrackEventCode.TRACK_LOC_MY, this);
	}
	@Override
	public void onStartTrackRecord(TrackService trackService) {
		// Puts the marker at the service's last location as soon as recording starts, wrapping the
		// XLatLng in a GDLocation.
		XLatLng lastLocation = trackService.getLastLocation();
		if(lastLocation!=null){
			onLocateChange(trackService, new GDLocation(lastLocation));
		}
	}
	@Override
	public void onMapLoaded() {
		super.onMapLoaded();
		if(TrackService.isStartTrackRecord()){
			TrackService trackService = TrackService.isRun();
			// Map loading can come after data arrived, so the service is asked to resend the
			// track, which is now drawable because isMapLoaded is true; the marker and signs are
			// then redrawn.
			trackService.forceNotifyTrackChanged();
			
			XLatLng lastLocation = trackService.getLastLocation();
			if(lastLocation!=null){
				onLocateChange(trackService, new GDLocation(lastLocation));
			}
			onSignChanged(trackService, trackService.getTrackSigns());
		}
	}

	@Override
	public void onLocateChange(TrackService trackService,XLocation location) {
		if(TrackService.isStartTrackRecord()){
			if(location!=null){
				if(mMyLocationMarker!=null){
					if(lastLocation!=null){
						// Heading runs from the previous fix to the new one; a negative result
						// keeps the old rotation. Rotation is 360 minus the angle, so a bearing of
						// 90 gives 270.
						int angle = TrackUtil.calculateBearing(lastLocation,location);
						if(angle>=0){
							mMyLocationMarker.setRotateAngle(360 - angle);
						}
					}else{
						// Without a previous fix, the location's own bearing is used.
						mMyLocationMarker.setRotateAngle(360 - (int)location.getBearing());
					}
					mMyLocationMarker.setPosition(MapUtils.toLatLng(location));
				}else{
					// The marker is created only after the map loads; until then, fixes just
					// update lastLocation.
					if(activity.isMapLoaded()){
						mMyLocationMarker = map.addMarker(new XMarkerOptions().position(MapUtils.toLatLng(location)).anchor(0.5f, 0.4f).rotateAngle(360 - (int)location.getBearing())
								.icon(XBitmapDescriptorFactory.fromResource(R.drawable.track_map_myloc_normal)));
					}
				}
				// The camera follows at zoom 17 unless the map was touched within 5000 ms; after a
				// touch at t, a fix at t+3 s is not followed but one at t+6 s is.
				if(System.currentTimeMillis()-lastTouchMapTime>5*1000){
					map.animateCamera(XCameraUpdateFactory.newLatLngZoom(MapUtils.toLatLng(location), 17));
				}
				if(activity.isMapLoaded()){
					// A GPS status of 1 or lower shows the info window with the track_map_myloc
					// icon; higher values hide it.
					if(trackService.getGpsStatus() <= 1){
						mMyLocationMarker.showInfoWindow();
						mMyLocationMarker.setIcon(XBitmapDescriptorFactory.fromResource(R.drawable.track_map_myloc));
					}else{
						mMyLocationMarker.hideInfoWindow();
						mMyLocationMarker.setIcon(XBitmapDescriptorFactory.fromResource(R.drawable.track_map_myloc_normal));
					}
				}
			}
		}
		// Stored even when no recording runs, so the first heading after a start comes from real
		// movement.
		if(location!=null){
			lastLocation = location;
		}
	}

	@Override
	public void onTrackChanged(TrackService trackService,
			List<TrackDetailDTO.Points> listLines, List<TrackLocationInfoPO> listLocation,
			List<TrackLocationInfoPO> listOfflineInvalid) {
		if(TrackService.isStartTrackRecord()){
			if(activity.isMapLoaded()){
				for(TrackDetailDTO.Points l : listLines){
					if(!mPolylines.containsKey(l)){
						XPolylineOptions polylineOption = null;
						// Segments with status 3 use the ShiLian style; all others use the normal
						// style.
						if(l.status == 3){
							polylineOption = TrackDetailActivity.buildShiLianPolylineOptions();
							for(TrackDetailDTO.Point p : l.points){
								polylineOption.add(p.toLatLng());
							}
						}else{
							polylineOption = TrackDetailActivity.buildNormalPolylineOptions();
							for(TrackDetailDTO.Point p : l.points){
								polylineOption.add(p.toLatLng());
							}
						}
						mPolylines.put(l, map.addPolyline(polylineOption));
					}
				}
				// Loops over a copy of the key set because entries are removed while iterating.
				for(TrackDetailDTO.Points l : new ArrayList<TrackDetailDTO.Points>(mPolylines.keySet())){
					if(!listLines.contains(l)){
						XPolyline line = mPolylines.remove(l);
						if(line!=null){
							line.remove();
						}
					}
				}
				if(mPolyline!=null){
					mPolyline.remove();
				}
				mPolyline = null;
				// Drawn only if either list alone has two or more points; one point in each gives
				// two points in total but no line.
				if(listLocation.size()>1||listOfflineInvalid.size()>1){
					List<TrackLocationInfoPO> listTotal = new LinkedList<TrackLocationInfoPO>(listLocation);
					listTotal.addAll(listOfflineInvalid);
					XPolylineOptions polylineOption = TrackDetailActivity.buildNormalPolylineOptions();
					for(TrackLocationInfoPO lip : listTotal){
						polylineOption.add(lip.toXLatLng());
					}
					mPolyline = map.addPolyline(polylineOption);
				}
			}
		}
	}

	@Override
	public void onSignChanged(TrackService trackService, List<TrackSignPO> data) {
		if(TrackService.isStartTrackRecord()){
			if(activity.isMapLoaded()){
				for(TrackSignPO track : data){
					if(mMarkers.containsKey(track)){
						continue;
					}
					XMarker marker = null;
					// Types 1, 2 and 3 each get their own layout as icon; other types are skipped
					// without being stored, so they are checked again on each call.
					if(track.dataType == 1){
						// Anchor 0.5, 0.95 places the icon's bottom centre on the sign's position.
						marker = map.addMarker(new XMarkerOptions().position(track.toLatLng()).anchor(0.5f, 0.95f)
								.icon(XBitmapDescriptorFactory.fromView(LayoutInflater.from(trackService.getApplication()).inflate(R.layout.view_map_track_xundian_info, null))));
					}else if(track.dataType == 2){
						marker = map.addMarker(new XMarkerOptions().position(track.toLatLng()).anchor(0.5f, 0.95f)
								.icon(XBitmapDescriptorFactory.fromView(LayoutInflater.from(trackService.getApplication()).inflate(R.layout.view_map_track_baifang_info, null))));
					}else if(track.dataType == 3){
						marker = map.addMarker(new XMarkerOptions().position(track.toLatLng()).anchor(0.5f, 0.95f)
								.icon(XBitmapDescriptorFactory.fromView(LayoutInflater.from(trackService.getApplication()).inflate(R.layout.view_map_track_paizhao_info, null))));
					}else{
						continue;
					}
					mMarkers.put(track, marker);
				}
			}
		}
	}
	private long lastTouchMapTime = 0;
	@Override
	public void onTouch(XMotionEvent event) {
		// The timestamp is read by onLocateChange to pause camera follow.
		lastTouchMapTime = System.currentTimeMillis();
	}
	@Override
	public void onEventRunEnd(Event event) {
		// Recentres at zoom 17 on the track's last point even right after a touch; does nothing if
		// no service runs or no point exists.
		if(event.getEventCode() == TrackEventCode.TRACK_LOC_MY){
			TrackService trackService = TrackService.isRun();
			if(trackService!=null){
				XLatLng lastLocation = trackService.getTrackLastPoint();
				if(lastLocation!=null){
					map.animateCamera(XCameraUpdateFactory.newLatLngZoom(lastLocation, 17));
				}
			}
		}
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		
	}
}
