package com.garbenor.waiqing.ui.promotion.promotioninspection;

import com.garbenor.waiqing.activity.fun.BaseItem;

/**
 * The promotion inspection's records (fun 39): what a record is.
 */
public class PromotionInspectionRecordActivity {

	/**
	 * A promotion inspection record kept as a draft: the draft upgrade (DraftUpgradeManager) moves
	 * the old version's PromotionInspectionDraft to it.
	 */
	public static class InspectionRecord extends BaseItem {

		private static final long serialVersionUID = 1L;

		public InspectionRecord(String id) {
			super(id);
		}
	}
}
