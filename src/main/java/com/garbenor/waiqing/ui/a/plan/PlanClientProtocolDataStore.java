package com.garbenor.waiqing.ui.a.plan;

import java.util.ArrayList;

/**
 * Hands a plan's clients from the plan screen to its route map (too many to pass in an intent):
 * set before the map opens, read when it shows.
 */
public class PlanClientProtocolDataStore {

	private static final PlanClientProtocolDataStore sInstance = new PlanClientProtocolDataStore();

	private ArrayList<PlanClientProtocol> mPlanClientProtocols = new ArrayList<PlanClientProtocol>();

	public static PlanClientProtocolDataStore getInstance() {
		return sInstance;
	}

	public void setPlanClientProtocols(ArrayList<PlanClientProtocol> clients) {
		mPlanClientProtocols = clients;
	}

	public ArrayList<PlanClientProtocol> getPlanClientProtocols() {
		return mPlanClientProtocols;
	}
}
