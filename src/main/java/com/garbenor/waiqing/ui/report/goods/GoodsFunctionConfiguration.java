package com.garbenor.waiqing.ui.report.goods;

import com.garbenor.waiqing.function.FunctionConfiguration;

/**
 * The goods catalogue (fun 30): its first screen lists the goods by type (GoodsActivity); a goods
 * opens its detail (GoodsDetailActivity, named by the Goods reflect prefix).
 */
public class GoodsFunctionConfiguration extends FunctionConfiguration{

	public GoodsFunctionConfiguration(String funId, Class<?> tabActivityClass) {
		super(funId, tabActivityClass);
		setReflectPrefix(Goods.class.getName());
	}
}
