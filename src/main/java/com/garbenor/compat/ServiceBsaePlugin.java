package com.garbenor.compat;

/**
 * A part that a FocegroundService holds (see FocegroundService.registerPlugin) and hands out by
 * type through getPlugins.
 */
public interface ServiceBsaePlugin {
}
