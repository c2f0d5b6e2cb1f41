package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.core.http.impl.SimpleDeleteRunner;

/**
 * Deletes a route: the event's id is sent as "route_id" (the key Route reads its id from).
 */
public class DeleteRouteRunner extends SimpleDeleteRunner {

	public DeleteRouteRunner() {
		super("/Patrol/RouteDel");
		setIdHttpKey("route_id");
	}
}
