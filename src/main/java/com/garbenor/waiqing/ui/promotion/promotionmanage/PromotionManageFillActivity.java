package com.garbenor.waiqing.ui.promotion.promotionmanage;

import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.StartAndEndTimeFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.promotion.Promotion;

import android.text.InputType;

import java.util.HashMap;

/**
 * Adds a promotion, or modifies the one in the "data" extra (its creator only), posted to
 * "/sales/promotionadd" (with its "id" when modifying): name, days, budget, explanation and
 * pictures. A new promotion is in the charge of the user who adds it.
 */
public class PromotionManageFillActivity extends FillActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mReadDraft = false;
		super.onCreate(savedInstanceState);
		setFillEventCode("/sales/promotionadd", null, "id");
		mEventManager.registerEventRunner("/sales/promotionadd",
				new SimpleGetDetailRunner("/sales/promotionadd", Promotion.class));
		getFillSubmitButtonInterface().setIsShow(true);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleText = getString(R.string.promotion_activity);
	}

	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.FillVersion2;
	}

	@Override
	public void onAddFieldsItem() {
		new SimpleFieldsItem("name", R.string.promotion_name).setUseEdit().setSimpleValuesDataContextCreator().addToBuild(this);
		new StartAndEndTimeFieldsItem("time").setFillValuesDataContextCreator()
				.setStartAndEndName(getString(R.string.ask_leave_start_time), getString(R.string.ask_leave_end_time))
				.addToBuild(this);
		new SimpleFieldsItem("budget", R.string.promotion_budget)
				.setUseEdit(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL).setSimpleValuesDataContextCreator().addToBuild(this);
		new SimpleFieldsItem("explain", R.string.promotion_explain).setUseEdit().setCanEmpty(true).setSimpleValuesDataContextCreator().addToBuild(this);
		new PhotoFieldsItem("pics").setSimplePhotoValuesDataContextCreator().setName(R.string.photo).setCanEmpty(true).addToBuild(this);
	}

	@Override
	protected void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		if(!isModify()){
			values.put("charge_uid", IMKernel.getLocalUser());
		}
	}
}
