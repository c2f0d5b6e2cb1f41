/*
 * Configures the terminal visit function on top of the client visit base. The constructor sets IM
 * notice types, an empty URL subclass, saving by function id and the fun_id request parameter.
 * onLoad adds a remote UI manager with no title resource. The client work plugin is registered
 * under the terminal client function id and skips verification. Only links to the terminal visit
 * record list are intercepted, and they open the native record screen.
 */
package com.garbenor.waiqing.ui.clientterminal;

import android.app.Activity;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.function.SimpleRemoteUIManager;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.HttpParamProvider;
import com.garbenor.waiqing.ui.a.common_modules.CommonModulesPlugin;
import com.garbenor.waiqing.ui.clientmanage.plugin.SimpleClientWorkExecutePlugin;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitFunctionConfiguration;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitURL;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitUtils;
import com.garbenor.waiqing.ui.managereport.ManageReportSetActivity;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.List;

public class TerminalVisitFunctionConfiguration extends ClientVisitFunctionConfiguration{

	public TerminalVisitFunctionConfiguration(String funId) {
		super(funId);
		setIMNoticeType("terminal_visit_add", 
				"push_add_terminal_visit", 
				"terminal_visit_comm",
				"terminal_visit_plan_lock",
				"terminal_visit_plan_unlock");
		setUrlProvider(new TerminalVisitUrl());
		
		setIsSaveDbByFunId(true);
		
		setHasAnalysis(false);
		setValue("recent_fun_id", true);
		
		setCommonHttpParamProvider(new HttpParamProvider() {
			
			@Override
			public void onAddHttpParam(HashMap<String, String> params) {
				// Each request built with this provider carries the configured function id under
				// "fun_id".
				params.put("fun_id", getFunId());
			}
		});
	}

	@Override
	protected void onInitClientFunIdPlugin() {
		// The plugin is keyed by the terminal client function id but built with this visit
		// function id, and verification is skipped because ignoreVerify returns true.
		manageFunIdPlugin(getClientFunId(), new SimpleClientWorkExecutePlugin(getFunId()){
			@Override
			public boolean ignoreVerify() {
				return true;
			}
		});
	}

	@Override
	protected void onLoad() {
		super.onLoad();
		
		// A zero is passed where a title resource id would go.
		manageAppPlugin(new SimpleRemoteUIManager(getFunId(),
				0, com.garbenor.waiqing.ui.common_module.R.drawable.notify2_solid_8));
	}

	/**
	 * This class adds nothing, so every URL comes from ClientVisitURL.
	 */
	private static class TerminalVisitUrl extends ClientVisitURL{}

	@Override
	public com.garbenor.common.jsbridge.BaseCustomJSFunPlugin create(
			BaseActivity activity) {
		// No custom JS function plugin is supplied for this function.
		return null;
	}

	@Override
	public String getClientFunId() {
		return CommonModulesPlugin.FunId_Terminal;
	}

	@Override
	public boolean onOverrideUrlLoading(Activity activity, String url) {
		// Matching is by prefix only. cli_id and cli_name are read from the URL and passed
		// together with this function id. Returning true marks the URL as handled, and any other
		// URL gives false.
		if (url.startsWith("xbwq://navigate.native.terminal_visit_record_list")) {
			ClientVisitUtils.launchClientVisitRecordActivity(activity, getFunId(), 
					WUtils.getUrlParam(url, "cli_id"), WUtils.getUrlParam(url, "cli_name"));
			return true;
		}
		return false;
	}

	@Override
	public void onAddSetItem(ManageReportSetActivity activity) {
		
	}

	@Override
	public String getDefaultClientSortId() {
		// An empty string is returned as the default client sort id, and no sort options are added
		// below.
		return "";
	}

	@Override
	public void onAddClientSortInfo(List<IdAndName> outList) {
		
	}
}
