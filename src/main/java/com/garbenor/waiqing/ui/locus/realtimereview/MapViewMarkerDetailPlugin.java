/*
 * Abstract base for a popup detail panel pinned to a map marker, placed in a cover view taken from
 * the activity. setPosition converts the marker's LatLng to screen pixels and clamps the panel to
 * the screen edges and the top margin. It then slides the arrow under the marker, pans the map
 * when the marker falls outside those limits, and scales the panel in from the arrow. While the
 * panel is visible, camera moves keep it over the marker using the saved XOffset/YOffset. A zoom
 * change, a map click, the close button or the start of loading hides it. Subclasses add content
 * through onAddSubViewInLinearLayout.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing_core.R;

public abstract class MapViewMarkerDetailPlugin extends ActivityPlugin<BaseMapActivity>
		implements View.OnClickListener,
		BaseMapActivity.OnMapCameraChangePlugin, BaseMapActivity.OnMapClickPlugin, BaseMapActivity.OnMarkerClickPlugin,
		LookSubordinatePlugin.LookSubordinateViewAnimateListener, SubjectListenerManager.BaseSubjectListener {
	
	FrameLayout bg;
	ImageView ivArrow;
	View markerDetailView;
	TextView title;
	/**
	 * Zoom seen on the previous camera change; it is updated on every change, even while hidden,
	 * so a zoom change can be detected.
	 */
	protected float oldzoom;

	/**
	 * Marker position the panel follows; it is cleared on hide.
	 */
	private LatLng markerorignal;
	/**
	 * Screen distance from the marker point to the panel's translation, computed in setPosition
	 * and applied on each camera move.
	 */
	private int XOffset;
	private int YOffset;
	
	private int backgroundid = R.drawable.track_map_tips_green;
	
	/**
	 * False while moveMap's pan animation runs, so tracking pauses until the callback sets it back
	 * to true.
	 */
	private boolean moveMapEnd = true;
	/**
	 * Edge paddings in pixels, computed once from the application context when the plugin is
	 * constructed.
	 */
	final int maxedgpadding = SystemUtils.dipToPixel(WQApplication.getApplication(), 33);
	final int minedgpadding = SystemUtils.dipToPixel(WQApplication.getApplication(), 3);
	final int arrowpadding = SystemUtils.dipToPixel(WQApplication.getApplication(), 7);
	final int arrowwidth = SystemUtils.dipToPixel(WQApplication.getApplication(), 5);
	/**
	 * Panel width taken as screen width minus 74dp; it bounds the arrow position.
	 */
	private int detailViewwidth;

	/**
	 * Height of an avatar marker minus 6dp, so the panel sits just above the marker icon.
	 */
	private int markeritemheight ;
	private MapViewWithMarkerClusterPlugin.MapViewMarkerDetailViewMarginListener marginListener;
	private int mLocusDetailXOffset;
	private int mLocusDetailYOffset;
	@Override
	protected void onAttachActivity(BaseMapActivity activity) {
		super.onAttachActivity(activity);

		markerDetailView = LayoutInflater.from(activity).inflate(
				R.layout.locus_realtimeview_inworkmarkerdetail, null);
		// Subclass content is added here, inside the base attach, before the panel is put into the
		// cover view.
		this.onAddSubViewInLinearLayout((LinearLayout) markerDetailView.findViewById(R.id.contentll));
		bg = (FrameLayout) activity.addCoverView();
		bg.addView(markerDetailView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		markerDetailView.findViewById(R.id.ivDetailClose).setOnClickListener(this);
		title = (TextView)markerDetailView.findViewById(R.id.title);
		ivArrow = (ImageView) markerDetailView.findViewById(R.id.ivArrow);
		detailViewwidth = WQApplication.getScreenWidth()-SystemUtils.dipToPixel(mActivity, 74);
		View childview = LayoutInflater.from(activity).inflate(R.layout.locus_realtimereview_ampview_avatarmarker, null);
		// Measuring with UNSPECIFIED gives the natural height of the inflated view, without
		// needing a parent.
		childview.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		markeritemheight = childview.getMeasuredHeight() - SystemUtils.dipToPixel(mActivity, 6);
		bg.setVisibility(View.GONE);
	}

	public void setMarginListener(MapViewWithMarkerClusterPlugin.MapViewMarkerDetailViewMarginListener listener){
		marginListener = listener;
	}
	
	@Override
	public void onMapClick(LatLng arg0) {
		this.hideMarkerDetailPlugin();
	}

	@Override
	public void onMapCameraChange(CameraPosition cameraPosition) {
		if (bg.getVisibility() == View.VISIBLE) {// 可见且地图放大缩小时变化
			// Translation is the marker's new screen point minus the stored offsets, so the panel
			// moves with the map.
			if (markerorignal != null && moveMapEnd) {
				Point markerPoint = mActivity.getMap().getProjection()
						.toScreenLocation(markerorignal);
				ViewHelper.setTranslationX(markerDetailView, markerPoint.x
						- XOffset);
				ViewHelper.setTranslationY(markerDetailView, markerPoint.y
						- YOffset);
			}
			// The offsets are pixel distances that hold only at one scale, so any zoom change
			// closes the panel.
			if (oldzoom != cameraPosition.zoom) {
				this.hideMarkerDetailPlugin();
			}
		}
		oldzoom = cameraPosition.zoom;
	}

	public MapViewMarkerDetailPlugin setBackground(int backResId){
		backgroundid = backResId;
		return this;
	}
	
	protected void onAddSubViewInLinearLayout(LinearLayout ll){
		// A resource id of 0 means no background is set.
		if (backgroundid != 0) {
			ll.setBackgroundResource(backgroundid);
		}
	}
	
	protected void setPosition(LatLng latlngmarker) {
		// The two offset calculations must run before setArrow, which reads mLocusDetailXOffset
		// set by calculateLocusDetailOffset.
		Point pointmarker = getProjection().toScreenLocation(latlngmarker);
		int xoffset = calculateLocusDetailOffset(pointmarker);
		int yoffset = calculateLocusDetailOffsetY(pointmarker);
		int arrowoffset = setArrow(pointmarker);

		ViewHelper.setX(markerDetailView, mLocusDetailXOffset);
		ViewHelper.setY(markerDetailView, mLocusDetailYOffset);
		markerorignal =  latlngmarker;
		// The returned shift is added because the pan moves the marker by that many pixels.
		// Example: marker x 500, panel offset 0, shift 0 gives XOffset 500, so a later marker x of
		// 520 gives translationX 20.
		XOffset = pointmarker.x - mLocusDetailXOffset + xoffset;
		YOffset = pointmarker.y - mLocusDetailYOffset + yoffset;
		if (xoffset != 0 || yoffset != 0) {
			moveMap(xoffset, yoffset);
		}

		// The scale pivot sits at the arrow tip (33dp plus the arrow padding, 14dp above the
		// bottom), so the panel grows out of the arrow.
		ViewHelper.setPivotX(markerDetailView,
				SystemUtils.dipToPixel(mActivity, 33) + arrowoffset);
		ViewHelper.setPivotY(markerDetailView, markerDetailView.getHeight()
				- SystemUtils.dipToPixel(mActivity, 14));
		ObjectAnimator.ofFloat(markerDetailView, "scaleX", 0.0f, 1.0f)
				.setDuration(200).start();
		ObjectAnimator.ofFloat(markerDetailView, "scaleY", 0.0f, 1.0f)
				.setDuration(200).start();

	}
	/**
	 * Sets mLocusDetailXOffset when the marker is within maxedgpadding of either edge, clamped to
	 * ±(max−min). It returns the pan needed to bring an off-screen marker to 15px inside the
	 * screen. Example at 3x density (99/9 px) on a 1080px screen: x 1200 gives 219, clamped to 90,
	 * and a return of −135. x 1050 gives 69 and a return of 0.
	 */
	protected int calculateLocusDetailOffset(Point pointmarker) {
		int offset = 0;

		if (pointmarker.x < maxedgpadding || pointmarker.x > WQApplication.getScreenWidth() - maxedgpadding) {
			if(pointmarker.x > WQApplication.getScreenWidth() - maxedgpadding){
				mLocusDetailXOffset = pointmarker.x - WQApplication.getScreenWidth()  + maxedgpadding;
			}else{
				mLocusDetailXOffset = -maxedgpadding + pointmarker.x ;
			}
			//根据箭头位置调整布局，防止超出屏幕区域
			if(mLocusDetailXOffset > 0 && mLocusDetailXOffset > maxedgpadding - minedgpadding){
				mLocusDetailXOffset = maxedgpadding - minedgpadding;
			}else if(mLocusDetailXOffset<0&&mLocusDetailXOffset<minedgpadding - maxedgpadding){
				mLocusDetailXOffset = minedgpadding - maxedgpadding;
			}
			if (pointmarker.x > WQApplication.getScreenWidth()) {
				offset = -pointmarker.x
						+ WQApplication.getScreenWidth() - 15;
			} else if (pointmarker.x < 0) {
				offset = -pointmarker.x + 15;
			}

		}else{
			mLocusDetailXOffset = 0;
		}

		return offset;
	}

	/**
	 * Puts the panel's top at marker y minus the panel height and the marker height. The panel
	 * height reads 0 until it has been laid out. If that top is above the top margin plus
	 * minedgpadding, the top is pinned there plus 5, and the return is the pan that makes room.
	 * Example: y 200, height 300, item 120, margin 0, min 9 gives top −220, a return of 234 and a
	 * top of 14.
	 */
	protected int calculateLocusDetailOffsetY(Point pointmarker) {
		int offset = 0;
		int measureheight =markerDetailView.getHeight();
		mLocusDetailYOffset = pointmarker.y -  measureheight - markeritemheight +getFixOffsetY();
		if (mLocusDetailYOffset < minedgpadding + getParentActivitySearchTipHight()) {
			offset = minedgpadding + getParentActivitySearchTipHight()- mLocusDetailYOffset+5;
			mLocusDetailYOffset = minedgpadding + getParentActivitySearchTipHight()+5;
		}

		return offset;
	}
	/**
	 * Hook for subclasses to shift the panel vertically; the default is 0.
	 */
	protected int getFixOffsetY(){
		return 0;
	}
	/**
	 * Top margin reported by the listener, or 0 when none is set.
	 */
	protected int getParentActivitySearchTipHight(){
		if(marginListener != null){
			return marginListener.topMargin();
		}
		return 0;
	}
	
	/**
	 * Sets the arrow's left padding. When the panel is not shifted, the arrow follows the marker's
	 * x, clamped between arrowpadding and width − arrowwidth − arrowpadding. When the panel is
	 * shifted right it goes to the far right, and otherwise to the far left. The padding is
	 * returned for the scale pivot.
	 */
	protected int setArrow(Point pointmarker) {
		int padding = 0;
		if (mLocusDetailXOffset == 0) {
			padding = pointmarker.x -maxedgpadding -arrowwidth;
			if (padding > detailViewwidth - arrowwidth - arrowpadding) {
				padding = detailViewwidth - arrowwidth - arrowpadding;
			} else if (padding < arrowpadding) {
				padding = arrowpadding;
			}
		}else if(mLocusDetailXOffset > 0){
			padding = detailViewwidth - arrowwidth - arrowpadding;
		}else {
			padding = arrowpadding;
		}

		ivArrow.setPadding(padding, 0, 0, 0);
		return padding;
	}

	/**
	 * Moves the camera target by the negated offset in screen pixels, so map content shifts by
	 * +offset over 120 ms. moveMapEnd is restored whether the pan finishes or is cancelled.
	 */
	protected void moveMap(int xoffset, int yoffset) {
		LatLng locuscenter = mActivity.getMap().getCameraPosition().target;
		Point locuscenterpoint = getProjection().toScreenLocation(locuscenter);
		locuscenterpoint.offset(-xoffset, -yoffset);
		moveMapEnd = false;
		mActivity.getMap().animateCamera(
				CameraUpdateFactory.changeLatLng(getProjection()
						.fromScreenLocation(locuscenterpoint)), 120, new AMap.CancelableCallback() {
					
					@Override
					public void onFinish() {
						moveMapEnd = true;
					}
					
					@Override
					public void onCancel() {
						moveMapEnd = true;
					}
				});
	}

	protected Projection getProjection() {
		return mActivity.getMap().getProjection();
	}

	/**
	 * Does nothing when the panel is already hidden; otherwise it also hides every fence plugin.
	 */
	public void hideMarkerDetailPlugin() {
		if (bg.getVisibility() == View.VISIBLE) {
			markerorignal = null;
			bg.setVisibility(View.GONE);
			for(MapViewWithMarkerFencePlugin frencePlugin : mActivity.getPlugins(MapViewWithMarkerFencePlugin.class)){
				frencePlugin.hideMarkerFencePlugin();
			}
		}
	}
	
	public boolean MarkerDetailVisible(){
		return bg.getVisibility() == View.VISIBLE ;
	}

	@Override
	public void onClick(View view) {
		// A click on the cover view itself or on the close icon closes the panel.
		if(bg==view||view.getId() == R.id.ivDetailClose){
			this.hideMarkerDetailPlugin();
		}
	}

	@Override
	public void startLoadingProgressAnimate() {
		this.hideMarkerDetailPlugin();
	}

	@Override
	public void stopLoadingProgressAnimate() {
		
	}
}
