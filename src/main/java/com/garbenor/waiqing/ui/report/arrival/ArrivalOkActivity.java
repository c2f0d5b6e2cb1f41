package com.garbenor.waiqing.ui.report.arrival;

import android.app.Activity;
import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;

import java.util.HashMap;

/**
 * Confirms that an order's delivery arrived (the "id" extra: the order, or its delivery), with a
 * remark and pictures of the goods received: "/distribution/deliveryup/arrivalsureadd". The order
 * screens and the map of deliveries refresh on its answer.
 */
public class ArrivalOkActivity extends FillActivity {

	public static void launch(Activity activity, String id){
		SystemUtils.launchIDActivity(activity, ArrivalOkActivity.class, id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mReadDraft = false;
		super.onCreate(savedInstanceState);
		setFillEventCode("/distribution/deliveryup/arrivalsureadd", null, null);
		getFillSubmitButtonInterface().setIsShow(true);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleText = getString(R.string.report_arrival_sure);
	}

	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.FillVersion2;
	}

	@Override
	public void onAddFieldsItem() {
		new SimpleFieldsItem("remark", R.string.remark).setUseEdit().setCanEmpty(true).addToBuild(this);
		new PhotoFieldsItem("pics").setName(R.string.photo).setCanEmpty(true).addToBuild(this);
	}

	@Override
	protected void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		values.put("id", getIntent().getStringExtra("id"));
	}
}
