package com.garbenor.waiqing.ui.a.plan.client;

import com.garbenor.core.IDObject;

import org.json.JSONObject;

/**
 * One choice of a client condition list (an area, a level or a sort) in the plan's client chooser:
 * its id (empty for "all"), its name and whether it has lower levels (an area holding areas is
 * marked "istype" by the attribute lists).
 */
public class ClientConditionItem extends IDObject {

	private static final long serialVersionUID = 1L;

	private final String mName;

	private final boolean mHasChild;

	public ClientConditionItem(JSONObject json) {
		super(json.optString("id"));
		mName = json.optString("name");
		mHasChild = json.optBoolean("istype");
	}

	public String getName() {
		return mName;
	}

	public boolean hasChild() {
		return mHasChild;
	}
}
