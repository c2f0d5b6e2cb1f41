package com.garbenor.waiqing.ui.a.statistic;

import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.waiqing.adapter.DataGroupAdapter;

/**
 * A group of a statistic list: its name, type, colour (hex without "#") and counts (people, and
 * times where they differ).
 */
public abstract class SimpleDataGroup<Item> implements DataGroupAdapter.DataGroupInterface<Item>,VCardProvider.NameProtocol{
	public String	name;
	public int		type;
	public String	color;
	public int		num;
	public String	time_num;
	public String	person_num;
	
	public String getName(){
		return name;
	}
}
