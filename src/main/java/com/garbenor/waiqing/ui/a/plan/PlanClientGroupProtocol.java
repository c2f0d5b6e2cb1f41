package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.waiqing.adapter.DataGroupAdapter;

/**
 * A group of a plan's clients (a route, a day's plan...): its name, whether it is a route,
 * whether it was deleted, and its clients.
 */
public interface PlanClientGroupProtocol<T extends PlanClientProtocol> extends DataGroupAdapter.DataGroupInterface<T> {

	public boolean isRoute();

	public String getName();

	public boolean isDelete();
}
