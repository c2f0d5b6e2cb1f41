package com.garbenor.waiqing.map;

import com.garbenor.core.BaseActivity;

public class XMapActivity extends BaseActivity {
	public static interface OnMapClickPlugin{}
	public static interface OnMapLoadedPlugin{}
	public static interface OnMarkerClickPlugin{}
	public static interface OnCheckMoveCameraToMyLocationPlugin{}
	public static interface OnMapCameraChangePlugin{}
}
