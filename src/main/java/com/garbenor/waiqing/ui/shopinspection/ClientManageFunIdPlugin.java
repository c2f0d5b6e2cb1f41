package com.garbenor.waiqing.ui.shopinspection;

import com.garbenor.waiqing.ui.a.viewbuilder.ViewUpdater;
import com.garbenor.waiqing.ui.a.viewbuilder.ViewUpdaterPlugin;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkViewUpdater;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The client list's line of the store's inspections (count "patrol_num" and last time
 * "last_patrol_time"), shown for the inspection sorts of ShopInspectionFunctionConfiguration
 * (1 and 2: by count, highlighted; 3: by time since the last inspection).
 */
public class ClientManageFunIdPlugin implements ViewUpdaterPlugin {

	@Override
	public List<ViewUpdater> onCreateViewUpdaters(String funId) {
		List<ViewUpdater> viewUpdaters = new ArrayList<ViewUpdater>();
		viewUpdaters.add(new ClientWorkViewUpdater(R.drawable.track_timeline_shop, "patrol_num", "last_patrol_time",
				"", WUtils.getString(R.string.shopinspection))
				.addHighlightSortId("1").addHighlightSortId("2").addHighlightSortId("3")
				.addShowSortId("1").addShowSortId("2").addShowSortId("3"));
		return viewUpdaters;
	}
}
