package com.garbenor.waiqing.ui.a.plan;

/**
 * Plan fill screens expose their plan type and pat cli id through this.
 */
public interface PlanFillActivityProtocol {

	public int getPlanType();
	public String getPatCliId();
	/** The user whose plan is filled. */
	public String getUid();
}
