/*
 * Keeps map markers for subordinate locations grouped by a MarkerClusterManager that is built on
 * the activity's map at attach time. Data comes in through replaceAll or add; each path updates
 * the manager and then redraws the affected markers. On each camera stop every marker is removed,
 * clusters are recomputed only if the scale changed by at least 0.01, and only clusters inside the
 * visible region get a new marker. Each marker stores its MarkerCluster as its object, which the
 * detail plugin reads back on click. Starting a load wipes the manager and the map; stopping it
 * reloads from the first registered LookSubordinateFromParentListener.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.LookSubordinateFromParentListener;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.SubordinateLocation;
import com.garbenor.waiqing.ui.locus.realtimereview.MarkerClusterManager.MarkerCluster;
import com.garbenor.waiqing_core.R;

import java.util.List;

public class MapViewWithMarkerClusterPlugin extends ActivityPlugin<BaseMapActivity>
		implements  InWorkActivity.onCameraChangeFinish,
					LookSubordinatePlugin.LookSubordinateViewAnimateListener,MapViewMarkerDetailPluginWithListView.MapViewMarkerCreater,
					MarkerClusterManager.MarkerClusterManagerFilter,SubjectListenerManager.BaseSubjectListener{

	private MarkerClusterManager markercluster;
	/**
	 * 0 means no scale has been seen yet, so the first redraw always recomputes the clusters.
	 */
	private float mLastScale = 0f;
	/**
	 * Holds the listeners added through addSubjectListener; stopLoadingProgressAnimate reads its
	 * data source from here.
	 */
	protected SubjectListenerManager listenermanager = new SubjectListenerManager();
	
	public void addSubjectListener(SubjectListenerManager.BaseSubjectListener listener){
		listenermanager.addSubjectListener(listener);
	}
	
	@Override
	protected void onAttachActivity(BaseMapActivity activity) {
		super.onAttachActivity(activity);
		// Needs the activity's map to exist when the plugin is attached.
		markercluster = new MarkerClusterManager(mActivity.getMap());
		markercluster.setFilter(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		markercluster.cleanAll();
		listenermanager.cleanAll();
	}

	public void replaceAllWithMoveMap(List<SubordinateLocation> initialsigns) {
		replaceAll(initialsigns);
		// The camera moves only when there is at least one cluster and the map has loaded.
		CameraUpdate cu = changeMapViewSize();
		if(cu != null && mActivity.isMapLoaded()){
			mActivity.getMap().moveCamera(cu);
		}
	}
	
	public void replaceAll(List<SubordinateLocation> initialsigns) {
		// Old markers are removed while the manager still lists the old clusters; after replaceAll
		// they could no longer be reached through getMarkerClusters.
		cleanAllMarkerUI();
		markercluster.replaceAll(initialsigns);
		updateAllMarkerUI();
	}

	public void add(List<SubordinateLocation> signs) {
		for (SubordinateLocation sign : signs) {
			add(sign);
		}
	}

	public void add(SubordinateLocation sign) {
		// Only the cluster returned for this sign is redrawn; updateMarkerUI ignores null.
		MarkerCluster mc = markercluster.add(sign);
		updateMarkerUI(mc);
	}

	@Override
	public boolean interfacefilter(SubordinateLocation user) {
		// Returns false for every user.
		return false;
	}

	public void cleanMap() {
		cleanAllMarkerUI();
		markercluster.cleanAll();
	}

	@Override
	public void onMapCameraChangeFinish(CameraPosition cameraPosition) {
		cleanAllMarkerUI();
		updateAllMarkerUI();
	}

	protected void cleanAllMarkerUI() {
		for (MarkerCluster mc : markercluster.getMarkerClusters()) {
			if (mc.marker != null) {
				mc.marker.remove();
			}
		}
	}

	protected void updateAllMarkerUI() {
		float scale = mActivity.getMap().getScalePerPixel();
		// If the last scale was 2.000 and the new one is 2.005, the difference of 0.005 is below
		// 0.01 and the clusters are kept; at 2.020 they are recomputed.
		if (mLastScale == 0f || Math.abs(mLastScale - scale) >= 0.01) {
			mLastScale = scale;

			markercluster
					.updateMarkerClusters();
		}

		// Markers are rebuilt for every cluster even when the clusters were kept.
		for (MarkerCluster mc : markercluster.getMarkerClusters()) {
			updateMarkerUI(mc);
		}
	}

	protected View createMarkerView(MarkerCluster mc){
		View markview = LayoutInflater.from(WQApplication.getApplication()).inflate(R.layout.locus_realtimereview_ampview_avatarmarker, null);
		markview.findViewById(R.id.marker).setBackgroundResource(R.drawable.track_map2_user);
		return markview;
	}

	protected void updateMarkerUI(MarkerCluster mc) {
		if (mc != null) {
			// Removes the old marker first so a cluster never has two markers on the map.
			if (mc.marker != null) {
				mc.marker.remove();
				mc.marker = null;
			}
			// Clusters outside the visible region keep a null marker until a later redraw.
			if (mActivity.getMap().getProjection().getVisibleRegion().latLngBounds.intersects(mc.bounds)) {
				// showUserInMarker, when set, supplies the name and avatar; the marker position
				// still comes from showUser in updateMarkerCluster.
				if(mc.showUserInMarker != null){
					updateMarkerCluster(mc,
							createMarkerView(mc.showUserInMarker.subordinate.getName(),
											mc.showUserInMarker.subordinate.getPicUrl(),
											mc.includeUsers.size(),mc));
				}else{
					updateMarkerCluster(mc,
							createMarkerView(mc.showUser.subordinate.getName(), 
											mc.showUser.subordinate.getPicUrl(), 
											mc.includeUsers.size(),mc));
				}
			} 
		}
	}
	
	@Override
	public View createMarkerView(String pname,String pheadurl,int pnumber,MarkerCluster mc) {
		View markview = createMarkerView(mc);
		ImageView head = (ImageView) markview.findViewById(R.id.head);
		TextView tvnumber = (TextView) markview.findViewById(R.id.number);
		TextView tvname = (TextView) markview.findViewById(R.id.name);
		XApplication.setBitmap(head, pheadurl, R.drawable.avatar_user);
		tvname.setText(pname);
		// The count badge appears only when the cluster holds more than one user; otherwise
		// numberbg is hidden.
		if(pnumber > 1){
			tvnumber.setText(pnumber+"");
		}else{
			markview.findViewById(R.id.numberbg).setVisibility(View.GONE);
		}
		return markview;
	}
	
	protected void updateMarkerCluster(MarkerCluster mc,View marker){
		
		try{
			// No marker is added before the map has loaded, and an OutOfMemoryError while building
			// the icon also leaves mc.marker null.
			if(mActivity.isMapLoaded()){
				Marker markermain = mActivity.getMap().addMarker(
						new MarkerOptions().position(new LatLng(mc.showUser.lr.lat, mc.showUser.lr.lng)).icon(BitmapDescriptorFactory.fromView(marker))
						);
				// Anchors the marker at its bottom centre, so the bottom of the icon sits on the
				// location.
				markermain.setAnchor(0.5f, 1f);
				// onMarkerClicked in the detail plugin reads this object back to find the tapped
				// cluster.
				markermain.setObject(mc);
				mc.marker = markermain;
			}
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
	}
	
	protected CameraUpdate changeMapViewSize() {
		CameraUpdate cu = null;
		// One cluster gives bounds around a single point; two or more start from the first point
		// and grow to include each one. Both use 100 px of padding.
		if(markercluster.getMarkerClusters().size() == 1){
			cu = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(markercluster.getMarkerClusters().get(0).showUserPointLatLng, markercluster.getMarkerClusters().get(0).showUserPointLatLng), 100);
		}else if(markercluster.getMarkerClusters().size() > 1){
			LatLngBounds bounds = new LatLngBounds(markercluster.getMarkerClusters().get(0).showUserPointLatLng, markercluster.getMarkerClusters().get(0).showUserPointLatLng);;
			for (int i = 0, size = markercluster.getMarkerClusters().size(); i < size; i++) {
				MarkerCluster markercluster = this.markercluster.getMarkerClusters().get(i);
				bounds = bounds.including(markercluster.showUserPointLatLng);
			}
			cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
		}
		return cu;
	}
	
	public static Bitmap getViewBitmap(View view) {
		// Measures the view at its natural size, lays it out at that size, and returns its drawing
		// cache as a bitmap.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	@Override
	public void startLoadingProgressAnimate() {
		// Clears the manager's clusters and, once the map has loaded, everything drawn on the map.
		markercluster.cleanAll();
		if(mActivity.isMapLoaded())
			mActivity.getMap().clear();
	}




	
	@Override
	public void stopLoadingProgressAnimate() {
		// Only the first listener of this type supplies data; with none registered, nothing is
		// reloaded.
		for(LookSubordinateFromParentListener listener:listenermanager.getSubjectListener(LookSubordinateFromParentListener.class)){
			replaceAll(listener.getSubordinateFromParent());
			break;
		}
	}
	
	public interface MapViewMarkerDetailViewMarginListener{
		int topMargin();
	}

}
