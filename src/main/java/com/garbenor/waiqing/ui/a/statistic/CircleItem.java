package com.garbenor.waiqing.ui.a.statistic;

/**
 * One figure of a statistic header: its type, name, count and colour (hex without "#", or none
 * for the type's colour).
 */
public class CircleItem {
	public int		type;
	public String	name;
	public int		num;
	public String	color;
}
