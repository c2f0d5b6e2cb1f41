package com.garbenor.waiqing.ui.shopinspection;

import com.garbenor.waiqing.ui.report.PatrolParams;

/**
 * The store inspection a sign belongs to: its plan's store (pat_cli_id, empty before the first
 * sign in) and the inspection's parameters.
 */
public interface PatrolParamsProvider {

	public PatrolParams getPatrolParams();

	public String getPatCliId();
}
