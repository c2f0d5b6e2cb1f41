package com.garbenor.waiqing.ui.daka;

import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.a.statistic.SimpleDataGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of a user's month statistic (/attendance/monthuser "items"): its name, type, times and
 * total duration (seconds), with the records of the group; also the groups of a day's abnormal summary
 * (/attendance/exceptionday), whose leave and trip groups open their records.
 */
public class DataGroup extends SimpleDataGroup<DataItem> implements VCardProvider.NameProtocol{

	public long duration;

	@JsonAnnotation(listItem = DataItem.class)
	public List<DataItem> data_list = new ArrayList<DataItem>();

	@Override
	public List<DataItem> getDataItems() {
		return data_list;
	}

	public boolean canItemClick() {
		// Only groups named after functions "2" and "3" are clickable. The same names get the
		// leave colour in the bar chart.
		return FunUtils.getFunName("2", null).equals(name) ||
				FunUtils.getFunName("3", null).equals(name);
	}
}
