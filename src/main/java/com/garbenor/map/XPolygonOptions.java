/*
 * Chainable polygon builder whose getters the map implementation reads when XMap.addPolygon draws
 * the polygon.
 */
package com.garbenor.map;

import java.util.ArrayList;
import java.util.List;

/**
 * What a polygon is to look like; XMap.addPolygon draws it.
 */
public class XPolygonOptions {

	/**
	 * getPoints returns this list itself, so changes made through it alter the options. GDMap
	 * copies the points when it draws, so later changes never reach a polygon already drawn.
	 */
	List<XLatLng> mPoints = new ArrayList<XLatLng>();
	/**
	 * The colours and the stroke width default to 0, and a zero colour has zero alpha.
	 */
	int mFillColor;
	int mStrokeColor;
	float mStrokeWidth;

	public XPolygonOptions add(XLatLng point){
		mPoints.add(point);
		return this;
	}

	public XPolygonOptions addAll(List<XLatLng> points){
		mPoints.addAll(points);
		return this;
	}

	public XPolygonOptions fillColor(int color){
		mFillColor = color;
		return this;
	}

	public XPolygonOptions strokeColor(int color){
		mStrokeColor = color;
		return this;
	}

	public XPolygonOptions strokeWidth(float width){
		mStrokeWidth = width;
		return this;
	}

	public List<XLatLng> getPoints(){
		return mPoints;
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
