/*
 * Draws avatar marker views over an AMap for subordinate locations, using MarkerClusterManager to
 * group nearby ones into clusters. Incoming locations are queued, the tracked bounds are widened
 * to cover them, and the camera is animated to show them. When the camera settles,
 * onMapCameraChangeFinish regroups every known location, hands out pooled views, then adds the
 * queued locations and gives each new single-user cluster a drop animation. While the camera
 * moves, onMapCameraChange repositions views by projecting each cluster's point to the screen. The
 * ismapanimation flag and each cluster's isAnimation/isWaiteAnimation flags gate adding, so new
 * items wait until no camera move or drop is running.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.SubordinateLocation;
import com.garbenor.waiqing.ui.locus.realtimereview.MarkerClusterManager.MarkerCluster;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives camera-moving and camera-settled callbacks through the two implemented interfaces; both
 * are ignored while stopLoading is true.
 */
public class MappingMarkerView extends FrameLayout implements BaseMapActivity.OnMapCameraChangePlugin,InWorkActivity.onCameraChangeFinish{
	private AMap map;// 高德地图
	private LatLngBounds bounds; // 地图可见区域
	/**
	 * Items whose points are already in bounds and for which a camera move was requested;
	 * onMapCameraChangeFinish drains them into clusters.
	 */
	private List<SubordinateLocation> waiteAddAnimateList; // 没有充满地图时待添加和需要播放动画的队列
	/**
	 * Items that arrived while the camera or a drop animation was busy; they are flushed on the
	 * next checkAddMarkerWithAdd call made while nothing is animating.
	 */
	private List<SubordinateLocation> waiteAddList; // 没有充满地图时待添加的队列

	/**
	 * Clusters marked isWaiteAnimation whose drop animation cannot start until the camera has
	 * stopped.
	 */
	private List<MarkerCluster> waiteAnimateList; // 待播放进入动画的队列
	/**
	 * Rebuilt on every camera-settled callback from pooled views, so a view belongs to a cluster
	 * only until the next regrouping.
	 */
	private HashMap<MarkerCluster, View> markerToView; // 每个聚合标记对应的view
	private MarkerClusterManager markercluster; // 对标记的聚合处理
	/**
	 * Set when a fresh bounds box is started, and kept as the anchor for squaring the box as more
	 * points are added.
	 */
	private LatLng center; // 地图中心
	/**
	 * True from animateCamera or the first move callback until the settled callback; while true,
	 * additions and drops are only queued.
	 */
	private boolean ismapanimation; // 地图正在移动动画
	private boolean stopLoading = false; // 是否停止更新，如果停止则不再添加和更新标记
	/**
	 * Measured from the first inflated marker view; used to anchor each view's bottom-centre on
	 * its map point.
	 */
	private int markerhight;
	private int markerwidth;
	/**
	 * The first camera-move callback is swallowed.
	 */
	private boolean isfirstMapCameraChange = true;
	private MarkerViewRecycle markerviewRecyle;

	public MappingMarkerView(Context context, AMap map) {
		super(context);
		init(map);
	}

	private void init(AMap map) {
		this.map = map;
		waiteAnimateList = new LinkedList<MarkerClusterManager.MarkerCluster>();
		waiteAddList = new LinkedList<LookSubordinatePlugin.SubordinateLocation>();
		waiteAddAnimateList = new LinkedList<LookSubordinatePlugin.SubordinateLocation>();
		markercluster = new MarkerClusterManager(map);
		markerToView = new HashMap<MarkerClusterManager.MarkerCluster, View>();
		markerviewRecyle = new MarkerViewRecycle();
	}

	public void start() {
		stopLoading = false;
	}

	/**
	 * Besides clearing queues and clusters, this detaches every child view through removeAll, and
	 * nulls bounds so the next add starts a new box.
	 */
	public void stop() {
		stopLoading = true;
		waiteAnimateList.clear();
		waiteAddList.clear();
		waiteAddAnimateList.clear();
		markercluster.cleanAll();
		markerToView.clear();
		markerviewRecyle.removeAll();
		ismapanimation = false;
		bounds = null;
	}

	public void add(List<SubordinateLocation> items) {
		for (SubordinateLocation item : items) {
			add(item);
		}
	}

	public void add(SubordinateLocation items) {
		checkAddMarkerWithAdd(items);
	}

	/**
	 * A null item only retries the queue, which is how finished drops re-trigger pending
	 * additions; returns true only when a camera animation was actually started.
	 */
	protected boolean checkAddMarkerWithAdd(SubordinateLocation item) {
		boolean result = false;
		if (stopLoading) {
			return result;
		}
		if (item != null)
			waiteAddList.add(item);
		// Flushing happens only when neither the camera nor any drop animation is active;
		// otherwise the item simply stays queued.
		if (!ismapanimation && !hasMarkerAnimate() && waiteAddList.size() > 0) {
			boolean changemap = false;
			for (SubordinateLocation sub : waiteAddList) {
				updateMapViewBounds(new LatLng(sub.lr.lat, sub.lr.lng));
				changemap = true;
			}
			waiteAddAnimateList.addAll(waiteAddList);
			waiteAddList.clear();
			if (changemap) {
				// Returns false if loading is stopped or no bounds exist.
				result = updateMapPosition();
			}
		}
		return result;
	}

	protected void updateMarkers() {
		for (MarkerCluster marker : markercluster.mMarkerClusters) {
			updateMarker(marker);
		}
	}

	/**
	 * Clusters mid-drop are skipped so the animator keeps control of Y. The view's bottom-centre
	 * sits on the point: for a point at (300,500) and a 60x80 marker, X is 270 and Y is 420.
	 */
	protected void updateMarker(MarkerCluster marker) {
		if (marker.isAnimation || marker.isWaiteAnimation) {
			return;
		}
		Projection p = map.getProjection();
		View view = markerToView.get(marker);
		if (view != null) {
			Point point = p.toScreenLocation(marker.showUserPointLatLng);
			ViewHelper.setX(view, point.x - markerwidth / 2);
			ViewHelper.setY(view, point.y - markerhight);
		}
	}

	@Override
	public void onMapCameraChange(CameraPosition cameraPosition) {
		// While stopped, callbacks are ignored without setting ismapanimation, and the first
		// callback only clears isfirstMapCameraChange.
		if (stopLoading||isfirstMapCameraChange) {
			isfirstMapCameraChange = false;
			return;
		}
		updateMarkers();
		// Set here too, so additions that arrive during user-driven pans are also queued.
		ismapanimation = true;
	}

	@Override
	public void onMapCameraChangeFinish(CameraPosition cameraPosition) {
		if (stopLoading) {
			return;
		}
		// The flag is cleared before the queued additions below, so
		// checkNeedAnimateMarkerWithAddMarker starts their drops at once instead of deferring
		// them.
		ismapanimation = false;
		// Regrouping uses the new projection, because cluster areas are sized in screen pixels and
		// a zoom change alters which points group together.
		markercluster.updateMarkerClustersUnsort();
		// Every current view goes back to the pool hidden and is then reassigned, so views are not
		// tied to particular clusters.
		for (View markerview : markerToView.values()) {
			markerviewRecyle.recycleMarkerView(markerview);
		}
		markerToView.clear();
		for (MarkerCluster marker : markercluster.getMarkerClusters()) {
			View view = markerviewRecyle.getMarkerView();
			updateMarkerCluster(marker, view);
		}
		updateMarkers();
		// A queued location that founds a new cluster gets a fresh view and a drop; one that joins
		// an existing cluster only refreshes that cluster's name and count badge.
		while (waiteAddAnimateList.size() > 0) {
			SubordinateLocation sub = waiteAddAnimateList.remove(0);
			MarkerCluster marker = markercluster.add(sub);
			if (marker != null && marker.includeUsers.size() == 1) {
				View view = markerviewRecyle.getMarkerView();
				updateMarkerCluster(marker, view);
				checkNeedAnimateMarkerWithAddMarker(marker);
			} else if (marker != null) {
				updateMarkerCluster(marker, markerToView.get(marker));
			}
		}
		// Clusters are sorted by descending latitude and raised in that order, so the southernmost
		// cluster ends up drawn on top.
		markercluster.sortMarkerClusters();
		for (MarkerCluster marker : markercluster.getMarkerClusters()) {
			markerToView.get(marker).bringToFront();
		}
	}

	private boolean hasMarkerAnimate() {
		boolean hasAnimate = false;
		for (MarkerCluster marker : markercluster.mMarkerClusters) {
			if (marker.isAnimation || marker.isWaiteAnimation) {
				hasAnimate = true;
				break;
			}
		}
		return hasAnimate;
	}

	private boolean updateMapPosition() {
		boolean result = false;
		if (stopLoading) {
			return result;
		}
		CameraUpdate update = getMapViewSize();
		if (update != null) {
			// The flag is set before animateCamera so additions arriving during the move are
			// queued.
			ismapanimation = true;
			map.animateCamera(update);
			result = true;
		}
		return result;
	}

	/**
	 * Each finished or cancelled drop retries the pending-add queue.
	 */
	private void onMarkerAnimateFinish() {
		checkAddMarkerWithAdd(null);
	}

	/**
	 * Queues the given cluster and, if the camera is still, starts drops for all queued clusters;
	 * returns true when at least one drop started.
	 */
	protected boolean checkNeedAnimateMarkerWithAddMarker(
			final MarkerCluster markered) {
		if (markered != null) {
			markered.isAnimation = false;
			markered.isWaiteAnimation = true;
			waiteAnimateList.add(markered);
		}
		if (ismapanimation) {
			return false;
		}
		boolean animated = false;
		// Each drop moves the view from just above the top edge to its resting Y over 200 ms with
		// accelerating motion; with markerhight 80 and point.y 500, Y goes from -80 to 420.
		while (waiteAnimateList.size() > 0) {
			animated = true;
			final MarkerCluster marker = waiteAnimateList.remove(0);
			Projection p = map.getProjection();
			final View view = markerToView.get(marker);
			Point point = p.toScreenLocation(marker.showUserPointLatLng);
			ValueAnimator drop = ValueAnimator.ofFloat(0 - markerhight,
					point.y - markerhight);
			drop.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					ViewHelper.setY(view, (Float) animation.getAnimatedValue());
				}
			});

			drop.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					marker.isAnimation = true;
					marker.isWaiteAnimation = false;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Ending and cancelling both reset the flags, snap the view to its current
					// projected spot and retry the pending additions.
					marker.isAnimation = false;
					marker.isWaiteAnimation = false;
					updateMarker(marker);
					onMarkerAnimateFinish();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					marker.isAnimation = false;
					marker.isWaiteAnimation = false;
					updateMarker(marker);
					onMarkerAnimateFinish();
				}
			});
			drop.setInterpolator(new AccelerateInterpolator(1.4f));
			drop.setDuration(200);
			drop.start();// 开始执行动画
			// X is set once, because only Y is animated.
			ViewHelper.setX(view, point.x - markerwidth / 2);
		}
		return animated;
	}

	/**
	 * The first point starts a 0.004-degree square. Its centre is shifted 0.002 east, so the point
	 * lies on the west edge: (30.000,120.000) gives centre (30.000,120.002) with SW
	 * (29.998,120.000) and NE (30.002,120.004). A later point outside the box is included, and the
	 * box is then widened to a square around centre. That square's half-width max comes from the
	 * corners before the new point was added.
	 */
	protected void updateMapViewBounds(LatLng latlng) {
		if (bounds == null) {
			center = new LatLng(latlng.latitude, latlng.longitude + 0.002);
			bounds = new LatLngBounds(new LatLng(center.latitude - 0.002,
					center.longitude - 0.002), new LatLng(center.latitude
					+ 0.002, center.longitude + 0.002));
		}
		if (latlng != null && bounds.contains(latlng) == false) {
			LatLng northeast = bounds.northeast;
			LatLng southwest = bounds.southwest;
			bounds = bounds.including(latlng);
			double max = Math.abs(northeast.latitude - center.latitude);
			final double eastSpan = Math.abs(northeast.longitude
					- center.longitude);
			double southSpan = Math.abs(southwest.latitude - center.latitude);
			double westSpan = Math.abs(southwest.longitude - center.longitude);
			if (max < eastSpan) {
				max = eastSpan;
			}
			if (max < southSpan) {
				max = southSpan;
			}
			if (max < westSpan) {
				max = westSpan;
			}
			bounds = bounds.including(new LatLng(center.latitude + max,
					center.longitude + max));
			bounds = bounds.including(new LatLng(center.latitude - max,
					center.longitude - max));

		}
	}

	/**
	 * The camera fits bounds with 50 dp of padding; null until a location has been added since the
	 * last stop.
	 */
	protected CameraUpdate getMapViewSize() {
		if (bounds != null) {
			return CameraUpdateFactory.newLatLngBounds(bounds,
					SystemUtils.dipToPixel(getContext(), 50));
		}

		return null;

	}

	/**
	 * Shows the cluster's showUser avatar and name, and shows the count badge only for clusters of
	 * two or more. A null view is skipped and never mapped.
	 */
	protected void updateMarkerCluster(MarkerCluster c, View view) {
		if (view != null) {
			ImageView head = (ImageView) view.findViewById(R.id.head);
			TextView number = (TextView) view.findViewById(R.id.number);
			TextView name = (TextView) view.findViewById(R.id.name);
			XApplication.setBitmap(head, c.showUser.subordinate.getPicUrl(), R.drawable.avatar_user);
			name.setText(c.showUser.subordinate.getName());
			if (c.includeUsers.size() > 1) {
				view.findViewById(R.id.numberbg).setVisibility(View.VISIBLE);
				number.setText(String.valueOf(c.includeUsers.size()));
			} else {
				view.findViewById(R.id.numberbg).setVisibility(View.GONE);
			}
			markerToView.put(c, view);
		}
	}

	/**
	 * Pool of inflated child views. Recycled views are hidden with GONE and stay attached to this
	 * layout.
	 */
	private class MarkerViewRecycle {
		private List<View> recycleviews;

		public MarkerViewRecycle() {
			recycleviews = new LinkedList<View>();
		}

		/*
		 * 从回收的Marker队列中获取一个Marker。
		 */
		public View getMarkerView() {
			View view;
			// The oldest recycled view is reused first; new views are inflated only when the pool
			// is empty.
			if (recycleviews.size() > 0) {
				view = recycleviews.remove(0);
				view.setVisibility(View.VISIBLE);
			} else {
				view = createMarkerView();
			}
			return view;
		}

		/*
		 * 回收有用的Marker
		 */
		public void recycleMarkerView(View view) {
			recycleviews.add(view);
			view.setVisibility(View.GONE);
		}

		/**
		 * Also detaches every child of this layout, so every later marker view is inflated fresh.
		 */
		public void removeAll() {
			recycleviews.clear();
			removeAllViews();
		}

		private View createMarkerView() {
			View view = LayoutInflater.from(getContext()).inflate(
					R.layout.locus_realtimereview_ampview_avatarmarker, null);
			view.findViewById(R.id.marker).setBackgroundResource(
					R.drawable.track_map2_user);
			// Only the first created view is measured, and its size is used for every marker.
			if (markerhight == 0) {
				view.measure(
						MeasureSpec.makeMeasureSpec(0,
								MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0,
								MeasureSpec.UNSPECIFIED));
				view.requestLayout();
				markerhight = view.getMeasuredHeight();
				markerwidth = view.getMeasuredWidth();
			}
			addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			return view;
		}
	}
}
