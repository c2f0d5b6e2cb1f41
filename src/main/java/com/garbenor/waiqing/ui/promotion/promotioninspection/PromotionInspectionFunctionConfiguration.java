package com.garbenor.waiqing.ui.promotion.promotioninspection;

import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * The promotion inspection function (fun 39): its first screen is the promotions to inspect.
 */
public class PromotionInspectionFunctionConfiguration extends FunctionConfiguration {

	public PromotionInspectionFunctionConfiguration(String funId, Class<?> tabActivityClass) {
		super(funId, tabActivityClass);
		setShortNameId(R.string.fun_promotioninspection);
	}
}
