package com.garbenor.waiqing.activity;

/**
 * A screen with a sliding menu on the side, whose shower puts a screen into the menu.
 */
public interface SlidingMenuParent {

	public SlidingMenuActivityShower getSlidingMenuActivityShower();
}
