/*
 * One table row: city name, total count, and counts keyed by type column key.
 */
package com.garbenor.waiqing.ui.daka;

import java.util.HashMap;

/**
 * 单行：城市 + 总计 + 各分型次数。
 */
public class CityStatisticItem {
	public String city;
	public int total;
	public HashMap<String, Integer> typeCounts = new HashMap<>();
}
