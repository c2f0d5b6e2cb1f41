package com.garbenor.core.module;

/**
 * Marks a manager that works with the IM service (it is found by this type among the managers).
 */
public interface IMServicePlugin extends AppBaseListener {
}
