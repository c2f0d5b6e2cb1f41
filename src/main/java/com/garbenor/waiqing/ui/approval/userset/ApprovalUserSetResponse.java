/*
 * Serializable holder for one setting: its key, its string value and its update time as a long.
 */
package com.garbenor.waiqing.ui.approval.userset;

import java.io.Serializable;

/** N4 个人设置读取响应. */
public class ApprovalUserSetResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    public String set_key;
    public String value;
    public long update_time;
}
