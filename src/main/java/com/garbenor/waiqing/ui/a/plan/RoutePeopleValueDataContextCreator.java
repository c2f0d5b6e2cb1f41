package com.garbenor.waiqing.ui.a.plan;

import android.text.TextUtils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;

/**
 * The executor of a route (Route.uid and user_name) as the people field's value.
 */
public class RoutePeopleValueDataContextCreator implements ValuesDataContextCreator{

	@Override
	public DataContext createDataContext(Propertys p) {
		String uid = p.getStringValue("uid");
		if(TextUtils.isEmpty(uid)){
			return null;
		}
		return new DataContext(uid, p.getStringValue("user_name"));
	}
}
