/*
 * Configures the farmer variant of client visits on top of ClientVisitFunctionConfiguration. The
 * constructor sets the IM notice type strings, installs a URL provider whose visit and visit-plan
 * endpoints sit under /farmer/, saves to the database by fun id and turns the analysis flag off.
 * onOverrideUrlLoading handles one native navigation URL by opening the visit record screen for
 * this function. getClientFunId names the farmer function as this function's client.
 * FarmerFunctionConfiguration.onInterceptVariable compares that value against its own fun id.
 */
package com.garbenor.waiqing.ui.farmer;

import android.app.Activity;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.a.common_modules.CommonModulesPlugin;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitFunctionConfiguration;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitURL;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitUtils;
import com.garbenor.waiqing.ui.managereport.ManageReportSetActivity;
import com.garbenor.waiqing.utils.WUtils;

public class FarmerVisitFunctionConfiguration extends ClientVisitFunctionConfiguration{

	public FarmerVisitFunctionConfiguration(String id) {
		super(id);
		// The five notice type strings are passed by position, so their order must match the
		// parameter order of the base method.
		setIMNoticeType("farmer_visit_add","push_add_farmer_visit",
				"farmer_visit_comm","farmer_visit_plan_lock",
				"farmer_visit_plan_unlock");
		setUrlProvider(new FarmerVisitUrl());
		setIsSaveDbByFunId(true);
		setHasAnalysis(false);
	}

	@Override
	public void onAddSetItem(ManageReportSetActivity activity) {
	}

	@Override
	public boolean onOverrideUrlLoading(Activity activity, String url) {
		// This is a prefix match, so query parameters after the scheme and path still match.
		// Returning true tells the caller the URL was handled. Any other URL returns false.
		if(url.startsWith("xbwq://navigate.native.farmer_visit_record_list")){
			// The record screen opens under this function's fun id, with the client id and name
			// read from the URL's "cli_id" and "cli_name" parameters.
			ClientVisitUtils.launchClientVisitRecordActivity(activity, 
					getFunId(), 
					WUtils.getUrlParam(url, "cli_id"), 
					WUtils.getUrlParam(url, "cli_name"));
			return true;
		}
		return false;
	}

	@Override
	public BaseCustomJSFunPlugin create(BaseActivity activity) {
		return null;
	}

	/**
	 * Returning the farmer fun id lets the farmer configuration treat visit screens as its own
	 * context when choosing variable text.
	 */
	@Override
	public String getClientFunId() {
		return CommonModulesPlugin.FunId_Farmer;
	}
	
	/**
	 * The three clienteleAttr endpoints at the end reuse the same paths that FarmerUrlProvider
	 * sets for client type, level and area.
	 */
	private static class FarmerVisitUrl extends ClientVisitURL{
		public FarmerVisitUrl(){
			ClientVisitList = "/farmer/visit/list";
			ClientVisitCommentList = "/farmer/visitComm/commlist";
			ClientVisitComment = "/farmer/visitComm/comm";
			ClientVisitCommentDel = "/farmer/visitComm/delcomm";
			VisitMsgGet = "/farmer/visitComm/msgcomm";
			ClientVisitAdd = "/farmer/visit/add";
			ClientVisitModify = "/farmer/visit/edit";
			ClientVisitDelete = "/farmer/visit/del";
			ClientVisitDetail = "/farmer/visit/detail";
			ClientVisitNewAddList = "/farmer/visit/newadd";
			ClientVisitBranch = "/farmer/visit/branch";
			ClientVisitSetUser = "/farmer/visit/setuser";
			ClientVisitCover = "/farmer/visit/cover";
			
			PlanVisitList = "/farmer/visitplan/list";
			PlanVisitOrg = "/farmer/visitplan/branch";
			PlanVisitSetImportant = "/farmer/visitplan/important";
			PlanVisitDeleteClient = "/farmer/visitplan/delcli";
			PlanVisitDeletePlan = "/farmer/visitplan/del";
			PlanVisitAddPlan = "/farmer/visitplan/add";
			PlanVisitModifyPlan = "/farmer/visitplan/edit";
			PlanVisitSetRemindTime = "/farmer/visitplan/markalert";
			PlanVisitSearch = "/farmer/visitplan/search";
			
			VisitAnalyzee = "/farmer/analyzee/visit";
			VisitTimes = "/farmer/visit/timecli";
			PlanVisitAddRemark = "/farmer/cliplanvisit/planRemark";
			
			ClientVisitGetType = "/farmer/clienteleAttr/gettype";		
			ClientVisitGetLevel = "/farmer/clienteleAttr/level";
			ClientVisitGetArea = "/farmer/clienteleAttr/getarea";		
		}
	}

}
