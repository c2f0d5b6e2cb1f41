package com.garbenor.waiqing.ui.clientterminal;

import android.app.Activity;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.HttpParamProvider;
import com.garbenor.waiqing.ui.clientmanage.ClientManageFunctionConfiguration;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.managereport.ManageReportSetActivity;

import java.util.HashMap;

/**
 * Terminal clients (fun 101): the client management on the same client paths, its requests
 * carrying its fun_id so that the server keeps terminals apart from other clients (as the terminal
 * visits and orders do). Its work is terminal visits (102) and orders (103).
 */
public class TerminalClientFunctionConfiguration extends ClientManageFunctionConfiguration {

	public TerminalClientFunctionConfiguration(String funId) {
		super(funId);
		setExtendFunId("", "");
		setIsSaveDbByFunId(true);
		setNoticeAddType("terminal_add");
		setShortNameId(R.string.terminal);
		setCommonHttpParamProvider(new HttpParamProvider() {
			
			@Override
			public void onAddHttpParam(HashMap<String, String> params) {
				params.put("fun_id", getFunId());
			}
		});
	}

	@Override
	public void onAddSetItem(ManageReportSetActivity activity) {
	}

	@Override
	public boolean onOverrideUrlLoading(Activity activity, String url) {
		return false;
	}

	@Override
	public BaseCustomJSFunPlugin create(BaseActivity activity) {
		return null;
	}

	@Override
	public void onLocusActivityCreated(BaseActivity ba) {
	}

	/**
	 * New terminals need no verification.
	 */
	@Override
	public String getVerifyMessageBodyType() {
		return "";
	}
}
