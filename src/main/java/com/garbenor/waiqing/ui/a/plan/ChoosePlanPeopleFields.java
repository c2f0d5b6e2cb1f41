package com.garbenor.waiqing.ui.a.plan;

import android.os.Bundle;

import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;

/**
 * The people a plan or route is for: on a form the row opens the chooser set with setLaunchClass,
 * started with the bundle given (its plugins and values); the chooser's answer (ids and names
 * joined by commas) is the value. Without a chooser the row only shows its value.
 */
public class ChoosePlanPeopleFields extends SimpleFieldsItem{

	private Bundle		mBundle;
	private Class<?>	mLaunchClass;
	
	public ChoosePlanPeopleFields(String id, Bundle bundle) {
		super(id);
		mBundle = bundle;
	}
	
	public ChoosePlanPeopleFields setLaunchClass(Class<?> cls){
		mLaunchClass = cls;
		return this;
	}
	
	@Override
	protected void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		if(mLaunchClass == null){
			setCanFill(false);
		}else{
			setFillInfoBuilder(new FillActivity.FillInfoBuilder().canEmpty(isCanEmpty())
					.setBundle(mBundle).launchClass(mLaunchClass));
		}
		super.onBuildFillItem(activity, adapter);
	}
}
