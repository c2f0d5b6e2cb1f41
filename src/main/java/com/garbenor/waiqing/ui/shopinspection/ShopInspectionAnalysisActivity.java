package com.garbenor.waiqing.ui.shopinspection;

import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisSubActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

/**
 * The inspection data analysis (the record list's "数据分析" button): the function's chart page on
 * the web server (ShopInspectionURL.Web_Data_Analysis). Its links to the progress lists and the
 * coverage go to ShopInspectionFunctionConfiguration.
 */
public class ShopInspectionAnalysisActivity extends BusinessAnalysisSubActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, String> values = WUtils.buildHttpValuesByPlugin(this);
		values.put("fun_id", WUtils.getFunId(this));
		pushEvent(WQEventCode.Http_GetWebViewUrl, ShopInspectionURL.Web_Data_Analysis, values);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.shopinspection_data_analyze;
	}
}
