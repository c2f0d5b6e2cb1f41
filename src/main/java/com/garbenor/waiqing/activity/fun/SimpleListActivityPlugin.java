package com.garbenor.waiqing.activity.fun;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The find button of a plain list screen: when the screen stands alone (not a page of a tab
 * host, whose own button finds) and has filter items, its title gets the function's find button,
 * which opens the find screen.
 */
public class SimpleListActivityPlugin extends ActivityPlugin<BaseActivity>{

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		if(activity.getParent() != null){
			return;
		}
		boolean hasFilter = false;
		for(FindReceiver r : activity.getPlugins(FindReceiver.class)){
			hasFilter |= !r.getAllFilterItems().isEmpty();
		}
		if(activity instanceof FindReceiver){
			hasFilter |= !((FindReceiver)activity).getAllFilterItems().isEmpty();
		}
		if(hasFilter){
			FindStyle findStyle = FunctionManager.getFunctionConfiguration(WUtils.getFunId(activity)).getFindStyle();
			findStyle.addListActivityFindButton(activity.getBaseScreen(), findStyle.getFindActivityShower(activity));
		}
	}
}
