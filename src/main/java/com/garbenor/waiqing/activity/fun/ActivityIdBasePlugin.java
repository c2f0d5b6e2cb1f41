package com.garbenor.waiqing.activity.fun;

/**
 * A plugin that answers for one field id.
 */
public interface ActivityIdBasePlugin {
}
