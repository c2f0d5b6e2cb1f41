/*
 * Stand-in for AMap's map fragment (the map renderer): the served SDK's SupportMapFragment is
 * drawn by native OpenGL code, which cannot run under Robolectric. This one is a support-library
 * fragment too, showing a plain view; its
 * AMap is the served AMap class driven by stubs.amap.StandInMap, which keeps the map's state
 * (camera, markers, circles, lines, listeners) and computes screen points, so the app's own map
 * code runs unchanged. Only getMap and the view are provided.
 */
package com.amap.api.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import android.support.v4.app.Fragment;

import stubs.amap.StandInMap;

public class SupportMapFragment extends Fragment {

	private StandInMap mStandIn;

	public AMap getMap() {
		if (mStandIn == null) {
			mStandIn = new StandInMap();
		}
		if (getView() != null) {
			mStandIn.setView(getView());
		}
		return mStandIn.getAMap();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		// a light grey-green ground, where the map would be drawn
		view.setBackgroundColor(Color.rgb(0xe8, 0xee, 0xe0));
		return view;
	}
}
