package com.garbenor.waiqing.ui.report.goods;

import com.garbenor.core.IDObject;

/**
 * One period group of a goods row: its name is the id ("1", "2"...), count is the number
 * entered for it and time the chosen date in milliseconds (0 = no date chosen).
 */
public class GoodsTimeLimit extends IDObject {

	private static final long serialVersionUID = 1L;

	public int count;
	public long time;

	public GoodsTimeLimit(String id) {
		super(id);
	}

	public GoodsTimeLimit(String id, int count, long time) {
		super(id);
		this.count = count;
		this.time = time;
	}
}
