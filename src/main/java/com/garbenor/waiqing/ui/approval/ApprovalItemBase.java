package com.garbenor.waiqing.ui.approval;

/**
 * A record that goes through approval (a request, an order...): its approval process, and its
 * status, which an approval decision sets.
 */
public interface ApprovalItemBase {
	public ApprovalProcessDetail getProcessDetail();

	public void setStatus(String status);
}
