package com.garbenor.waiqing.activity.choose;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;

/**
 * A multi-level chooser whose behaviour comes from the plugins named in its intent. The item class
 * is the one given by the first SimpleMultiLevelChoosePlugin.
 */
public class SimpleMultiLevelChooseActivity extends BaseUserMultiLevelActivity{

	@Override
	public Class<?> getItemClass() {
		for(SimpleMultiLevelChoosePlugin p:getPlugins(SimpleMultiLevelChoosePlugin.class)){
			return p.getItemClass();
		}
		return null;
	}

	public static interface SimpleMultiLevelChoosePlugin extends ActivityBasePlugin{
		public Class<?> getItemClass();
	}
}
