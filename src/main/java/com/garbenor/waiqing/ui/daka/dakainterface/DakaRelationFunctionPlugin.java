package com.garbenor.waiqing.ui.daka.dakainterface;

import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.daka.DakaTableColorInfo;

/**
 * A function related to attendance (fun "1"): its status filter, circle colour and launch, the
 * key of its list in a day's record detail (/attendance/daydet) and the type name of such an
 * item.
 */
public interface DakaRelationFunctionPlugin extends DakaStatusFilterItemPlugin, DakaCircleItemTypeColorPlugin,
		DakaTypeLaunchPlugin {
	public String getFunId();

	public String getDayRecordDetailListKey();

	public String getDayRecordDetailTypename(IdAndName idandname);

	public DakaTableColorInfo getTableColorInfo();
}
