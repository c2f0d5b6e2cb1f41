package com.garbenor.waiqing.ui.promotion.promotioninspection;

import com.garbenor.waiqing.ui.promotion.promotionmanage.PromotionManageActivity;

import java.util.HashMap;

/**
 * The promotion inspection function's first screen (fun 39): the promotions as the promotion
 * management lists them, asked for the inspection ("is_inspection" 1).
 */
public class PromotionInspectionActivity extends PromotionManageActivity {

	@Override
	public void onBuildHttpValues(HashMap<String, String> map) {
		super.onBuildHttpValues(map);
		map.put("is_inspection", "1");
	}
}
