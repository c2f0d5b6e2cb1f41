package com.garbenor.waiqing.ui.approval;

/**
 * The view range of an approval list (the name the abnormal-request list gives the
 * ApprovalLookRangeFilterItem).
 */
public class ViewRangLookFilterItem extends ApprovalLookRangeFilterItem {
}
