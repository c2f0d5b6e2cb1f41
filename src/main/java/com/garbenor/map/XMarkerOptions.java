/*
 * Chainable marker builder. GDMap always applies the anchor and rotation, but sets the position
 * and the icon only when they are not null.
 */
package com.garbenor.map;

/**
 * What a marker is to look like; XMap.addMarker draws it.
 */
public class XMarkerOptions {

	XLatLng mPosition;
	XBitmapDescriptor mIcon;
	/**
	 * The anchor is a fraction of the icon size. The default (0.5, 1.0) puts the bottom centre of
	 * the icon on the position, for example pixel (20, 60) of a 40×60 icon.
	 */
	float mAnchorU = 0.5f;
	float mAnchorV = 1.0f;
	float mRotateAngle;

	public XMarkerOptions position(XLatLng position){
		mPosition = position;
		return this;
	}

	public XMarkerOptions icon(XBitmapDescriptor icon){
		mIcon = icon;
		return this;
	}

	public XMarkerOptions anchor(float u, float v){
		mAnchorU = u;
		mAnchorV = v;
		return this;
	}

	public XMarkerOptions rotateAngle(float angle){
		mRotateAngle = angle;
		return this;
	}

	public XLatLng getPosition(){
		return mPosition;
	}

	public XBitmapDescriptor getIcon(){
		return mIcon;
	}

	public float getAnchorU(){
		return mAnchorU;
	}

	public float getAnchorV(){
		return mAnchorV;
	}

	public float getRotateAngle(){
		return mRotateAngle;
	}
}
