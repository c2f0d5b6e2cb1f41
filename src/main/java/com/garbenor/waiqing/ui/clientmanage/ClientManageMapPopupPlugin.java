/*
 * Shows one reusable popup card above a client's map marker with the client's company and
 * location, keeps it pinned to that marker as the map camera moves, and starts route planning to
 * the client when its go button is tapped. The static show passes the same client and marker to
 * every instance of this plugin registered on an activity. The instance show inflates and attaches
 * the card on first use, then fills, measures and positions it. The card and the followed marker
 * are shared state: hide clears the marker, so camera changes stop moving the card until show is
 * called again.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.map.XBitmapDescriptor;
import com.garbenor.map.XCameraPosition;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XMarker;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

public class ClientManageMapPopupPlugin extends ActivityPlugin<XMapActivity> implements
		XMapActivity.OnMapCameraChangePlugin,OnClickListener{
	
	/**
	 * Created on first show and reused after that; its tag holds the ClientManage being shown,
	 * which onClick reads back to plan the route.
	 */
	private View mCurrentSelectView;
	/**
	 * Marker the card follows on camera changes; null after hide, which turns repositioning into a
	 * no-op.
	 */
	private XMarker mCurrentMarker;
	
	public static void show(BaseActivity activity,ClientManage clientManage,XMarker marker){
		// Every plugin of this type registered on the activity gets the same client and marker, so
		// no plugin present means nothing is shown.
		for(ClientManageMapPopupPlugin p:activity.getPlugins(ClientManageMapPopupPlugin.class)){
			p.show(clientManage,marker);
		}
	}
	
	public View show(ClientManage clientManage,XMarker marker){
		if(mCurrentSelectView == null){
			mCurrentSelectView = SystemUtils.inflate(mActivity, R.layout.map_simple_popup);
			mCurrentSelectView.findViewById(R.id.tvGo).setOnClickListener(this);
			ViewGroup vg = (ViewGroup)mActivity.findViewById(R.id.viewContent);
			if(vg == null){
				// no content container: overlay a frame covering the map's visible area
				Rect mapRect = new Rect();
				mActivity.getMapView().getGlobalVisibleRect(mapRect);
				
				Rect windowRect = new Rect();
				mActivity.getWindow().findViewById(android.R.id.content).getGlobalVisibleRect(windowRect);
				
				vg = new FrameLayout(mActivity);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				// The margins line the new frame up with the map's on-screen bounds, e.g. map top
				// at 200 px and content top at 80 px gives a top margin of 120 px.
				lp.topMargin = mapRect.top - windowRect.top;
				lp.bottomMargin = windowRect.bottom - mapRect.bottom;
				mActivity.addContentView(vg, lp);
			}
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			vg.addView(mCurrentSelectView,flp);
		}else{
			mCurrentSelectView.setVisibility(View.VISIBLE);
		}
		
		TextView tvName = (TextView)mCurrentSelectView.findViewById(R.id.tvName);
		TextView tvLocation = (TextView)mCurrentSelectView.findViewById(R.id.tvLocation);
		tvName.setText(clientManage.company);
		tvLocation.setText(clientManage.location);
		mCurrentSelectView.setTag(clientManage);
		
		// Measured here, before any layout pass, because positioning needs the measured size. A
		// card wider than the screen is measured again with the screen width as its exact width,
		// e.g. a natural width of 1300 px on a 1080 px screen becomes exactly 1080 px so the text
		// wraps.
		mCurrentSelectView.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		if(mCurrentSelectView.getMeasuredWidth() >WQApplication.getScreenWidth()){
			mCurrentSelectView.measure(MeasureSpec.makeMeasureSpec(WQApplication.getScreenWidth(),MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		
		// Stored before positioning so that later camera changes keep following this marker.
		mCurrentMarker = marker;
		
		updateCurrentSelectViewPos(mCurrentMarker);
		
		return mCurrentSelectView;
	}
	
	public void hide(){
		mCurrentMarker = null;
		if(mCurrentSelectView != null){
			mCurrentSelectView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Centres the card on the marker's screen point and puts its bottom edge above the marker
	 * icon, using the first icon's height or 37 dp when there is none. E.g. point (500, 800), icon
	 * 60 px and card 300 x 150 give translation (350, 590).
	 */
	public void updateCurrentSelectViewPos(XMarker marker){
		if(marker != null && mCurrentSelectView != null && mCurrentSelectView.getVisibility() == View.VISIBLE){
			XBitmapDescriptor bd = WUtils.getFirstItem(marker.getIcons());
			Point screenPoint = mActivity.getMap().getProjection()
					.toScreenLocation(marker.getPosition());
			// When the projection gives no screen point, the card keeps its previous translation.
			if(screenPoint != null){
				ViewHelper.setTranslationX(mCurrentSelectView,
						screenPoint.x - mCurrentSelectView.getMeasuredWidth()/2);
				ViewHelper.setTranslationY(mCurrentSelectView,
						screenPoint.y-(bd == null ? SystemUtils.dipToPixel(mActivity, 37) : bd.getHeight())
						- mCurrentSelectView.getMeasuredHeight());
			}
		}
	}

	@Override
	public void onMapCameraChange(XCameraPosition position) {
		updateCurrentSelectViewPos(mCurrentMarker);
	}

	@Override
	public void onClick(View v) {
		// Routes from the user's current location to the client's lat and lng, using the client's
		// location text as the destination label.
		if(v.getId() == R.id.tvGo){
			if(mCurrentSelectView != null){
				ClientManage clientManage = (ClientManage)mCurrentSelectView.getTag();
				if(clientManage != null){
					WUtils.requestRoutePlanning(mActivity, 
							mActivity.getMyLocation(), 
							new XLatLng(clientManage.lat,clientManage.lng),
							clientManage.location);
				}
			}
		}
	}
}
