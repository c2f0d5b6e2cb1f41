package com.garbenor.waiqing.ui.a.plan;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;

import java.util.HashMap;

/**
 * The people a plan or route is for: on a form the row opens the chooser set with setLaunchClass,
 * started with the bundle given (its plugins and values); the chooser's answer (ids and names
 * joined by commas) is the value. Without a chooser the row only shows its value. The value goes
 * under the field's id into the form's own requests too (HttpParamActivityPlugin), such as the
 * plan days of the people on the route's calendar (HasPlanCalendarViewActivityPlugin's "uid").
 */
public class ChoosePlanPeopleFields extends SimpleFieldsItem implements HttpParamActivityPlugin{

	private Bundle		mBundle;
	private Class<?>	mLaunchClass;
	private FillActivity	mActivity;
	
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
		if(mActivity == null){
			mActivity = activity;
			activity.registerPlugin(this);
		}
	}

	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		DataContext people = mActivity.getFindResult(getId());
		if(people == null && mActivity.getModifyDataOrDraft() instanceof BaseItem){
			// the record's people before its values go in (the route's calendar asks in the screen's onCreate)
			people = buildDataContext(((BaseItem)mActivity.getModifyDataOrDraft()).mPropertys);
		}
		if(people != null && !TextUtils.isEmpty(people.getId())){
			params.put(getId(), people.getId());
		}
	}
}
