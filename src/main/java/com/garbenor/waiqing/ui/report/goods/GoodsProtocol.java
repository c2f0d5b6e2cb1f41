package com.garbenor.waiqing.ui.report.goods;

/**
 * What a goods row shows and prices: id, name, standard, unit price and picture.
 */
public interface GoodsProtocol {

	public String getGoodsId();

	public String getGoodsName();

	public String getGoodsStandard();

	public double getGoodsPrice();

	public String getGoodsPic();
}
