package com.garbenor.core;

/**
 * The base type of what is registered with BaseActivity.registerPlugin and found again with
 * BaseActivity.getPlugins(cls).
 */
public interface ActivityBasePlugin {
}
