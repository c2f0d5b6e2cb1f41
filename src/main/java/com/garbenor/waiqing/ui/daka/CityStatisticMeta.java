/*
 * Top-level city-statistics result: the switch flag plus ordered type columns, whose keys index
 * CityStatisticItem.typeCounts.
 */
package com.garbenor.waiqing.ui.daka;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市统计接口顶层返回。
 */
public class CityStatisticMeta {
	public boolean switchOn;
	public List<Column> columns = new ArrayList<>();

	public static class Column {
		public String key;
		public String name;
		public String direction;
		public int round;
	}
}
