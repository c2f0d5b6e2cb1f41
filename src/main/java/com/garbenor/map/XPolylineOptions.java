/*
 * Chainable line builder whose getters GDMap reads when XMap.addPolyline turns it into AMap
 * options.
 */
package com.garbenor.map;

import java.util.ArrayList;
import java.util.List;

/**
 * What a line is to look like; XMap.addPolyline draws it.
 */
public class XPolylineOptions {

	/**
	 * getPoints returns this list as it is. add keeps nulls and duplicates, and GDMap copies the
	 * list when it draws, where a null point throws NullPointerException.
	 */
	List<XLatLng> mPoints = new ArrayList<XLatLng>();
	/**
	 * The defaults are opaque black (ARGB 0xff000000) and width 10; the geodesic, dotted and
	 * texture flags start false.
	 */
	int mColor = 0xff000000;
	float mWidth = 10;
	boolean mGeodesic;
	boolean mDottedLine;
	boolean mUseTexture;
	/**
	 * GDMap casts this to GDBitmapDescriptor, so it must come from XBitmapDescriptorFactory under
	 * the AMap implementation; when it is null, no custom texture is passed.
	 */
	XBitmapDescriptor mCustomTexture;

	public XPolylineOptions add(XLatLng point){
		mPoints.add(point);
		return this;
	}

	public XPolylineOptions addAll(List<XLatLng> points){
		mPoints.addAll(points);
		return this;
	}

	public XPolylineOptions color(int color){
		mColor = color;
		return this;
	}

	public XPolylineOptions width(float width){
		mWidth = width;
		return this;
	}

	public XPolylineOptions geodesic(boolean geodesic){
		mGeodesic = geodesic;
		return this;
	}

	public XPolylineOptions setDottedLine(boolean dotted){
		mDottedLine = dotted;
		return this;
	}

	public XPolylineOptions setUseTexture(boolean use){
		mUseTexture = use;
		return this;
	}

	public XPolylineOptions setCustomTexture(XBitmapDescriptor texture){
		mCustomTexture = texture;
		return this;
	}

	public List<XLatLng> getPoints(){
		return mPoints;
	}

	public int getColor(){
		return mColor;
	}

	public float getWidth(){
		return mWidth;
	}

	public boolean isGeodesic(){
		return mGeodesic;
	}

	public boolean isDottedLine(){
		return mDottedLine;
	}

	public boolean isUseTexture(){
		return mUseTexture;
	}

	public XBitmapDescriptor getCustomTexture(){
		return mCustomTexture;
	}
}
