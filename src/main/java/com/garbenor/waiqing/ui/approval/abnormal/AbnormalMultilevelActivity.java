package com.garbenor.waiqing.ui.approval.abnormal;

import com.garbenor.waiqing.ui.clientmanage.ClientManageMultiLevelActivity;

/**
 * The chooser of the abnormal-request list's type filter: the types of its url
 * (/approve/abnormal/getType) as ClientManageMultiLevelActivity loads them from the launch
 * bundle.
 */
public class AbnormalMultilevelActivity extends ClientManageMultiLevelActivity {
}
