package com.garbenor.waiqing.ui.a.plan.client;

import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.model.IdAndName;

import java.util.List;

/**
 * A function's extra sorts of the clients to choose for a plan (SelectClientActivity), set on the
 * function's interface helper: the sorts it adds, the one chosen first, and the line shown under
 * a client for a sort.
 */
public interface PlanClientSortProvider {

	/** Adds the function's sorts (id and name) to the list of sorts offered. */
	public void onAddClientSortInfo(List<IdAndName> list);

	/** The id of the sort chosen when the screen opens; empty for the default sort. */
	public String getDefaultClientSortId();

	/** The line shown under a client (its properties) for the sort id, or empty to hide it. */
	public CharSequence onShowExtraInfo(Propertys p, String sortId);
}
