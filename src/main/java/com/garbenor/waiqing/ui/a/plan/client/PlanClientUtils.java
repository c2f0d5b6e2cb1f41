package com.garbenor.waiqing.ui.a.plan.client;

import com.garbenor.core.EventCode;

/**
 * The plan client chooser's own events (SelectClientActivity registers their runners): the client
 * list, the clients on the map, the areas, the levels, the sorts and the "choose all" list. Each
 * takes a new shared event code at class load.
 */
public class PlanClientUtils {

	public static final int HTTP_GetClientList = EventCode.generateEventCode();
	public static final int HTTP_GetClientWithMap = EventCode.generateEventCode();
	public static final int HTTP_GetClientArea = EventCode.generateEventCode();
	public static final int HTTP_getClientLevel = EventCode.generateEventCode();
	public static final int HTTP_GetSynthesizeLevel = EventCode.generateEventCode();
	public static final int HTTP_ChooseAll = EventCode.generateEventCode();
}
