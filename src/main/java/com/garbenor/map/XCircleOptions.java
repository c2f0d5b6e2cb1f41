/*
 * Chainable builder: each setter returns this, and the map implementation reads the getters when
 * XMap.addCircle draws the circle.
 */
package com.garbenor.map;

/**
 * What a circle is to look like; XMap.addCircle draws it.
 */
public class XCircleOptions {

	/**
	 * Stays null unless center() is called; in that case GDMap sets no centre on the AMap circle.
	 */
	XLatLng mCenter;
	double mRadius;
	/**
	 * Both colours default to 0, an ARGB value with zero alpha, so the fill and the stroke stay
	 * invisible until they are set.
	 */
	int mFillColor;
	int mStrokeColor;
	float mStrokeWidth;

	public XCircleOptions center(XLatLng center){
		mCenter = center;
		return this;
	}

	public XCircleOptions radius(double radius){
		mRadius = radius;
		return this;
	}

	public XCircleOptions fillColor(int color){
		mFillColor = color;
		return this;
	}

	public XCircleOptions strokeColor(int color){
		mStrokeColor = color;
		return this;
	}

	public XCircleOptions strokeWidth(float width){
		mStrokeWidth = width;
		return this;
	}

	public XLatLng getCenter(){
		return mCenter;
	}

	public double getRadius(){
		return mRadius;
	}

	public int getFillColor(){
		return mFillColor;
	}

	public int getStrokeColor(){
		return mStrokeColor;
	}

	public float getStrokeWidth(){
		return mStrokeWidth;
	}
}
