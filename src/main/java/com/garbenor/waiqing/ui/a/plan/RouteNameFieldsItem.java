package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * The name of a route: typed on the route form, shown on its detail; a route's value is its
 * "route_name".
 */
public class RouteNameFieldsItem extends SimpleFieldsItem{

	public RouteNameFieldsItem(String id) {
		super(id, R.string.plan_route_name);
		setUseEdit();
		setValuesDataContextCreator(new SimpleValuesDataContextCreator("route_name"));
	}
}
