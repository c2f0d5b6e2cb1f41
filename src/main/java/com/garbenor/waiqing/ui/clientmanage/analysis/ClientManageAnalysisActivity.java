package com.garbenor.waiqing.ui.clientmanage.analysis;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisSubActivity;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

/**
 * The client analysis of a client function: its analysis page on the web server (the function's
 * ClientManageAnalysis path), or, opened from that page ("extra_is_child"), the page it names
 * ("extra_child_url"). Its links open the analysis lists (ClientManageFunctionConfiguration).
 */
public class ClientManageAnalysisActivity extends BusinessAnalysisSubActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String funId = ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(this));
		String path = getIntent().getBooleanExtra("extra_is_child", false)
				? getIntent().getStringExtra("extra_child_url")
				: ClientManageUtils.getUrlProvider(funId).ClientManageAnalysis;
		HashMap<String, String> values = WUtils.buildHttpValuesByPlugin(this);
		values.put("fun_id", funId);
		pushEvent(WQEventCode.Http_GetWebViewUrl, path, values);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		String title = getIntent().getStringExtra("title");
		if(TextUtils.isEmpty(title)){
			ba.mTitleTextStringId = R.string.clientmanage_analysis;
		}else{
			ba.mTitleText = title;
		}
	}
}
