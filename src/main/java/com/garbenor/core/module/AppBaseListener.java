package com.garbenor.core.module;

/**
 * Base of the listeners and plugins that are registered with XApplication.addManager and found
 * again with XApplication.getManagers(cls).
 */
public interface AppBaseListener {
}
