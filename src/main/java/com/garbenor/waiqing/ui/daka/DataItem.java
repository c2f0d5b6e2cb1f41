package com.garbenor.waiqing.ui.daka;

import com.garbenor.utils.JsonAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * A record of a statistic group: the related record's id, the user, the type name, a description
 * of the time, the explanation and photos.
 */
public class DataItem {
	public String id;
	public String uname;
	public String avatar;
	public String typename;
	public String desc;
	public String explain;
	@JsonAnnotation(listItem = String.class)
	public List<String> pics = new ArrayList<String>();
}
