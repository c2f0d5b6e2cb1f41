package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.waiqing.adapter.DataGroupAdapter;

/**
 * The list of a plan: its groups (a route, a day's plan...) as heads, each followed by its
 * clients. The plan screens give the head and client views.
 */
public abstract class PlanClientGroupAdapter<Item extends PlanClientProtocol, Group extends PlanClientGroupProtocol<Item>>
	extends DataGroupAdapter<Item, Group> {
}
