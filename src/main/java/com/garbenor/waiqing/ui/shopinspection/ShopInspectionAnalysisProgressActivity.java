package com.garbenor.waiqing.ui.shopinspection;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisSubActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

/**
 * The inspection progress of one user ("uid") or one department ("dept_id") between "start_time"
 * and "end_time" (seconds), as the analysis page's progress links open it: the chart page
 * ShopInspectionURL.Web_Data_AnalysisProgress, titled with the "name" extra.
 */
public class ShopInspectionAnalysisProgressActivity extends BusinessAnalysisSubActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, String> values = WUtils.buildHttpValuesByPlugin(this);
		values.put("fun_id", WUtils.getFunId(this));
		putIfHas(values, "uid");
		putIfHas(values, "dept_id");
		values.put("time_start", String.valueOf(getIntent().getLongExtra("start_time", 0)));
		values.put("time_end", String.valueOf(getIntent().getLongExtra("end_time", 0)));
		pushEvent(WQEventCode.Http_GetWebViewUrl, ShopInspectionURL.Web_Data_AnalysisProgress, values);
	}

	private void putIfHas(HashMap<String, String> values, String key){
		String value = getIntent().getStringExtra(key);
		if(!TextUtils.isEmpty(value)){
			values.put(key, value);
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		String name = getIntent().getStringExtra("name");
		if(TextUtils.isEmpty(name)){
			ba.mTitleTextStringId = R.string.shopinspection_data_analyze;
		}else{
			ba.mTitleText = name;
		}
	}
}
