/*
 * Maps an approval tab index to its scope string: index 1, 2 and 3 give pending, mine and cc,
 * while 0, negative numbers and any other index fall back to all.
 */
package com.garbenor.waiqing.ui.approval;

/**
 * 审批 tab 下标与 scope 的映射。
 *
 * <p>1=pending 2=mine 3=cc，其余为 all。</p>
 */
public final class ApprovalScope {

    public static final String ALL = "all";
    public static final String PENDING = "pending";
    public static final String MINE = "mine";
    public static final String CC = "cc";

    private ApprovalScope() {}

    public static String forTabIndex(int tabIndex) {
        switch (tabIndex) {
            case 1: return PENDING;
            case 2: return MINE;
            case 3: return CC;
            case 0:
            default: return ALL;
        }
    }
}
