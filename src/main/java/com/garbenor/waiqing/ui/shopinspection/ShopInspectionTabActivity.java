package com.garbenor.waiqing.ui.shopinspection;

import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.Auth;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * The shop inspection function's first screen (fun 25): the inspection plan, when the login's
 * flags let the user plan (use_plan), and the inspection records, one tab each. The "page" extra
 * picks the tab shown first (1: the records, as the H5 history link asks).
 */
public class ShopInspectionTabActivity extends TitleTabViewPagerActivityGroup {

	private int mPlanType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the plan page offers routes, editing and adding by the user's plan type in the function
		// (its auth), as the card's plan button passes it
		AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_GetAuth, new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event evt) {
				// closed before the answer: no pages (their screens would live on, unclosed)
				if(isDestroyed()){
					return;
				}
				Auth auth = evt.isSuccess() ? evt.findReturnParam(Auth.class) : null;
				mPlanType = auth == null ? 0 : auth.mPlanType;
				FunctionConfiguration fc = FunctionManager.getFunctionConfiguration(getFunctionId());
				if(!(fc instanceof ShopInspectionFunctionConfiguration) || ((ShopInspectionFunctionConfiguration)fc).use_plan){
					addTab(R.string.shopinspection_plan, ShopInspectionPlanActivity.class);
				}
				addTab(R.string.shopinspection_record, ShopInspectionRecordActivity.class);
				initViewPager();
			}
		}, getFunctionId());
	}

	@Override
	protected void onInitTabIntent(String id, Intent intent) {
		super.onInitTabIntent(id, intent);
		intent.putExtra("fun_id", getFunctionId());
		intent.putExtra("plan_type", mPlanType);
	}
}
