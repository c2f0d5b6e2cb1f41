package com.garbenor.waiqing.ui.locus;

import com.garbenor.waiqing.function.FunIdBasePlugin;

/**
 * How a function's business records show on a track: map marker, its selected text colour, list
 * and group icons, and whether a record opens its detail.
 */
public interface LocusBusinessUIPlugin extends FunIdBasePlugin {

	public int getMapMarkerResId(BusinessInfo info);

	public int getMapMarkerTextSelectColor(BusinessInfo info);

	public int getListModeIcon(BusinessInfo info);

	public int getGroupDataIcon(BusinessDataGroup group);

	public boolean canLaunchDetail(String funId, BusinessDataGroup group);
}
