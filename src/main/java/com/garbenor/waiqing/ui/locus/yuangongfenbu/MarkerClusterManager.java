package com.garbenor.waiqing.ui.locus.yuangongfenbu;

import android.graphics.Point;

import com.garbenor.map.XLatLng;
import com.garbenor.map.XLatLngBounds;
import com.garbenor.map.XMap;
import com.garbenor.map.XMarker;
import com.garbenor.map.XProjection;
import com.garbenor.waiqing.LocationInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Groups places (any LocationInterface) on an XMap into clusters. Each cluster covers a square of
 * 2 x GRID_SIZE pixels around its first place's screen point, at the zoom in effect when the
 * clusters were built; a place joins the first cluster whose square holds it. Without clustering
 * every place is a cluster of its own. The clusters may be built off the UI thread and read on it
 * (getCopyMarkerClusters).
 */
public class MarkerClusterManager<T extends LocationInterface>{
	private static final int GRID_SIZE = 100;

	private final List<T> mItems = new ArrayList<T>();
	private List<MarkerCluster<T>> mMarkerClusters = new ArrayList<MarkerCluster<T>>();
	private final XMap map;
	private boolean mUseCluster = true;

	public MarkerClusterManager(XMap map){
		this.map = map;
	}

	public void setUseCluster(boolean useCluster){
		mUseCluster = useCluster;
	}

	public synchronized void replaceAll(List<T> items){
		mItems.clear();
		if(items != null){
			mItems.addAll(items);
		}
		updateMarkerClusters();
	}

	/**
	 * Builds the clusters again from all places, at the map's current projection, northernmost
	 * first.
	 */
	public synchronized void updateMarkerClusters(){
		List<MarkerCluster<T>> clusters = new ArrayList<MarkerCluster<T>>();
		XProjection projection = map.getProjection();
		for(T item : mItems){
			// places with no position (latitude or longitude of 1 or less) form no cluster
			if(item == null || item.getLat() <= 1 || item.getLng() <= 1){
				continue;
			}
			XLatLng ll = new XLatLng(item.getLat(), item.getLng());
			MarkerCluster<T> markered = null;
			if(mUseCluster){
				for(MarkerCluster<T> cluster : clusters){
					if(cluster.getBounds().contains(ll)){
						cluster.includeUsers.add(item);
						markered = cluster;
						break;
					}
				}
			}
			if(markered == null){
				clusters.add(new MarkerCluster<T>(item, projection, GRID_SIZE));
			}
		}
		Collections.sort(clusters);
		mMarkerClusters = clusters;
	}

	/**
	 * A copy of the clusters, safe to walk while they are being built again.
	 */
	public synchronized List<MarkerCluster<T>> getCopyMarkerClusters(){
		return new ArrayList<MarkerCluster<T>>(mMarkerClusters);
	}

	public static class MarkerCluster<T extends LocationInterface> implements Comparable<MarkerCluster<T>>{
		public XMarker marker;
		public T showUser;
		public XLatLng showUserPointLatLng;
		public ArrayList<T> includeUsers = new ArrayList<T>();
		public XLatLngBounds bounds;

		public MarkerCluster(T user, XProjection projection, int gridSize){
			showUser = user;
			showUserPointLatLng = new XLatLng(user.getLat(), user.getLng());
			includeUsers.add(user);
			Point p = projection.toScreenLocation(showUserPointLatLng);
			// screen y grows downward, so the south-west corner has the larger y
			XLatLng southwest = projection.fromScreenLocation(new Point(p.x - gridSize, p.y + gridSize));
			XLatLng northeast = projection.fromScreenLocation(new Point(p.x + gridSize, p.y - gridSize));
			bounds = new XLatLngBounds(XMap.getMapCreator().createXLatLngBounds(southwest, northeast));
		}

		public XLatLngBounds getBounds(){
			return bounds;
		}

		@Override
		public int compareTo(MarkerCluster<T> another) {
			return Double.compare(another.showUser.getLat(), showUser.getLat());
		}
	}
}
