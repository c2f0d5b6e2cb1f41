/*
 * Contract for adding common HTTP parameters to an activity's event request by filling the given
 * map.
 */
package com.garbenor.web;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;

import java.util.HashMap;

public interface WebFunCommonHttpParamProvider {

	public void onAddHttpParams(BaseActivity activity,Event event,HashMap<String, String> hashMap);
}
