/*
 * Groups subordinate locations into clusters by how close they are on screen under the map's
 * current projection. Every added location is kept in mIdToUser. addMarker puts it into the first
 * existing cluster whose bounds contain it, or else starts a new cluster around it. Cluster bounds
 * are a square of screen pixels around the founding user, converted back to LatLng. Rebuilding
 * after a zoom through updateMarkerClustersUnsort therefore regroups the same locations. Clusters
 * sort by descending latitude.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.graphics.Point;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.SubordinateLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarkerClusterManager{
	/**
	 * Half-width, in screen pixels, of each cluster's square area.
	 */
	private static final int GRID_SIZE = 100;
	/**
	 * Holds every added location, including filtered ones; each rebuild applies the filter again.
	 */
	protected List<SubordinateLocation> mIdToUser = new ArrayList<LookSubordinatePlugin.SubordinateLocation>();
	protected List<MarkerCluster> mMarkerClusters = new ArrayList<MarkerCluster>();
	private MarkerClusterManagerFilter filter;
	private AMap map;
	
	public MarkerClusterManager(AMap map){
		this.map = map;
	}
	public void setFilter(MarkerClusterManagerFilter filter) {
		this.filter = filter;
	}

	public void cleanAll(){
		mIdToUser.clear();
		mMarkerClusters.clear();
	}
	

	public void replaceAll(List<SubordinateLocation> items){
		mIdToUser.clear();
		mIdToUser.addAll(items);
		updateMarkerClusters();
	}
	
	
	public void add(List<SubordinateLocation> item){
		for(SubordinateLocation s:item){
			add(s);
		}
	}
	

	/**
	 * The location is stored even when it is rejected; returns null if it is filtered out or
	 * clustering throws.
	 */
	public MarkerCluster add(SubordinateLocation item){
		mIdToUser.add(item);
		return addMarker(item);
	}
	


	/**
	 * Iteration order of mIdToUser decides which location founds each cluster.
	 */
	public void updateMarkerClustersUnsort(){
		mMarkerClusters.clear();

		for(SubordinateLocation user:mIdToUser) {
			addMarker(user);
		}
	}
	
	public void sortMarkerClusters() {
		Collections.sort(mMarkerClusters);
	}

	protected void updateMarkerClusters(){
		updateMarkerClustersUnsort();
		sortMarkerClusters();
	}


	private MarkerCluster addMarker(SubordinateLocation user){
		try {
			if (filter(user)){
				return null;
			}
			LatLng ll = new LatLng(user.lr.lat, user.lr.lng);
			MarkerCluster markered = null;
			// The first cluster whose area contains the point takes it. The area is fixed around
			// the founder's point, not the group's centre.
			for(MarkerCluster markercluster :mMarkerClusters){
				if (markercluster.getBounds().contains(ll)){
					markercluster.addGroundUser(user);
					markered = markercluster;
					break;
				}
			}
			if (markered==null){
				markered = new MarkerCluster(user, map.getProjection(), GRID_SIZE);
				mMarkerClusters.add(markered);
			}
			return markered;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Rejects on the custom filter, a missing position, or a latitude or longitude of 1 or less,
	 * such as (0,0).
	 */
	private boolean filter(SubordinateLocation user){
		if ((filter != null && filter.interfacefilter(user)) || 
				user.lr == null || user.lr.lat <= 1 || user.lr.lng <= 1 ) {
			return true;
		}
		return false;
	}


	public List<MarkerCluster> getMarkerClusters() {
		return mMarkerClusters;
	}
	public static interface MarkerClusterManagerFilter{
		boolean interfacefilter(SubordinateLocation loc);
	}
	public static class MarkerCluster implements Comparable<MarkerCluster>{
		public Marker marker;
		public SubordinateLocation showUser;
		public SubordinateLocation showUserInMarker;
		public LatLng showUserPointLatLng;
		public ArrayList<SubordinateLocation> includeUsers;
		public LatLngBounds bounds;
		public boolean isAnimation;
		public boolean isWaiteAnimation;
		public MarkerCluster(SubordinateLocation user
				,Projection projection,int gridSize){
			includeUsers = new ArrayList<LookSubordinatePlugin.SubordinateLocation>();
			this.showUser = user;
			this.showUserPointLatLng = new LatLng(user.lr.lat, user.lr.lng);
			updateLatLngBounds(projection, gridSize);
			includeUsers.add(user);
			
		}
		public void updateLatLngBounds(Projection projection,int gridSize){
			Point showUserPoint = projection.toScreenLocation(showUserPointLatLng);
			// Screen y grows downward, so the larger y is south: a founder at (400,600) with size
			// 100 gives SW (300,700) and NE (500,500).
			Point southwestPoint = new Point(showUserPoint.x-gridSize,showUserPoint.y+gridSize);
			Point northeastPoint = new Point(showUserPoint.x+gridSize, showUserPoint.y-gridSize);
			bounds = new LatLngBounds(projection.fromScreenLocation(southwestPoint),projection.fromScreenLocation(northeastPoint));
		}
		public void addGroundUser(SubordinateLocation u) {
			if (showUser == null) {
				showUser = u;
			}
			includeUsers.add(u);
		}
		public LatLngBounds getBounds(){
			return bounds;
		}
		@Override
		public int compareTo(MarkerCluster another) {
			// The arguments are swapped to sort descending, so latitude 31 sorts before latitude
			// 30.
			return Double.compare(another.showUser.lr.lat, showUser.lr.lat);
		}
	}
}
