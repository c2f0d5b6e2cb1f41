package com.garbenor.waiqing.ui.farmerpig;

import com.garbenor.waiqing.activity.fun.PerspectiveTab3Activity;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.ui.a.common_modules.CommonModulesPlugin;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientNeedable;

/**
 * The livestock report (fun 52, in the farmer folder): reports made at farmer clients, listed on
 * the common record tabs; its clients come from the farmer function (47).
 */
public class FarmerpigFunctionConfiguration extends FunctionConfiguration implements ClientNeedable {

	public FarmerpigFunctionConfiguration(String funId) {
		super(funId, PerspectiveTab3Activity.class);
	}

	@Override
	public String getClientFunId() {
		return CommonModulesPlugin.FunId_Farmer;
	}
}
