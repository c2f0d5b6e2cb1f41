package com.garbenor.waiqing.ui.approval;

import java.io.Serializable;

/**
 * An entry of an approval's "process_det" list (the process as the server details it), kept with
 * the ApprovalProcessDetail.
 */
public class ProcessDet implements Serializable {

	private static final long serialVersionUID = 1L;
}
