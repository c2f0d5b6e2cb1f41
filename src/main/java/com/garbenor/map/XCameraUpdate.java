package com.garbenor.map;

/**
 * A camera move, made by XCameraUpdateFactory and passed to XMap.moveCamera/animateCamera.
 */
public interface XCameraUpdate {
}
