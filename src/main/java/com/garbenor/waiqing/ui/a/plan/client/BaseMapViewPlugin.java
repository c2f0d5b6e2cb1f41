package com.garbenor.waiqing.ui.a.plan.client;

import android.support.v4.app.Fragment;
import android.view.View;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.map.OnCameraChangeListener;
import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XCameraPosition;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XMap;
import com.garbenor.map.XMarker;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The clients of the plan's client chooser on a map (R.id.viewMap, holding the map fragment):
 * when shown, and after the map is moved, it asks for the clients around the map's centre (the
 * event given by setGetCompanyEventCodeWithMap, with the listener's values) and puts a marker on
 * each, one look for the chosen and one for the others. Tapping a marker tells the listener and
 * chooses the client, or unchooses it when it was chosen.
 */
public class BaseMapViewPlugin extends ActivityPlugin<BaseActivity> implements BaseActivity.OnActivityEventEndPlugin,
		XMap.OnMarkerClickListener, OnCameraChangeListener {

	/**
	 * A place on the map.
	 */
	public static interface SimpleMapElement {
		public double getLat();

		public double getlng();
	}

	public static interface BaseMapViewPluginListener {
		public void onRemoveSelect(SimpleMapElement element);

		public boolean isSelected(SimpleMapElement element);

		public void onAddSelect(SimpleMapElement element);

		public void onAddMapRequestParams(HashMap<String, String> httpValues);

		public void onElementClick(SimpleMapElement element);
	}

	private View mViewMap;
	private XMap mMap;
	private int mEventCode;
	private BaseMapViewPluginListener mListener;
	private final List<XMarker> mMarkers = new ArrayList<XMarker>();

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mViewMap = activity.findViewById(R.id.viewMap);
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(XMap.getMapCreator().getFragmentLayoutMapId());
		mMap = new XMap(fragment);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnCameraChangeListener(this);
	}

	public void setGetCompanyEventCodeWithMap(int eventCode) {
		mEventCode = eventCode;
	}

	public void setListener(BaseMapViewPluginListener listener) {
		mListener = listener;
	}

	public int getVisibility() {
		return mViewMap.getVisibility();
	}

	/**
	 * Shows the map (and asks for the clients around it) or hides it.
	 */
	public void setVisible(int visibility) {
		mViewMap.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			requestGetNearbyClient();
		}
	}

	/**
	 * Asks for the clients around the map's centre.
	 */
	public void requestGetNearbyClient() {
		HashMap<String, String> values = new HashMap<String, String>();
		WUtils.buildHttpValuesByPlugin(mActivity, values);
		XCameraPosition position = mMap.getCameraPosition();
		if (position != null && position.getTarget() != null) {
			values.put("lat", String.valueOf(position.getTarget().latitude));
			values.put("lng", String.valueOf(position.getTarget().longitude));
		}
		mListener.onAddMapRequestParams(values);
		mActivity.pushEvent(mEventCode, values);
	}

	@Override
	public void onActivityEventEnd(Event event) {
		if (event.getEventCode() == mEventCode && event.isSuccess()) {
			@SuppressWarnings("unchecked")
			List<SimpleMapElement> elements = event.findReturnParam(List.class);
			for (XMarker marker : mMarkers) {
				marker.destroy();
			}
			mMarkers.clear();
			if (elements != null) {
				for (SimpleMapElement element : elements) {
					if (WUtils.isLocationEffective(element.getLat(), element.getlng())) {
						XMarker marker = mMap.addMarker(new XMarkerOptions()
								.position(new XLatLng(element.getLat(), element.getlng()))
								.icon(XBitmapDescriptorFactory.fromResource(markerIcon(element))));
						marker.setObject(element);
						mMarkers.add(marker);
					}
				}
			}
		}
	}

	private int markerIcon(SimpleMapElement element) {
		return mListener.isSelected(element) ? R.drawable.tour_map_finish : R.drawable.map_client_blue_n;
	}

	@Override
	public boolean onMarkerClick(XMarker marker) {
		SimpleMapElement element = (SimpleMapElement) marker.getObject();
		mListener.onElementClick(element);
		if (mListener.isSelected(element)) {
			mListener.onRemoveSelect(element);
		} else {
			mListener.onAddSelect(element);
		}
		marker.setIcon(XBitmapDescriptorFactory.fromResource(markerIcon(element)));
		return true;
	}

	@Override
	public void onCameraChange(XCameraPosition position) {
	}

	@Override
	public void onCameraChangeFinish(XCameraPosition position) {
		if (mViewMap.getVisibility() == View.VISIBLE) {
			requestGetNearbyClient();
		}
	}
}
