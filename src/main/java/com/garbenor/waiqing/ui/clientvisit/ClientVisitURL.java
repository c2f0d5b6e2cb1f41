/*
 * Holds one mutable path per server call. The five UrlProvider getters return the list, detail,
 * add, edit and delete fields, so a subclass that reassigns one of those fields also changes what
 * its getter gives. Screens get an instance per function from ClientVisitUtils.getUrlProvider and
 * use the fields both as request paths and as event codes for their runners.
 */
package com.garbenor.waiqing.ui.clientvisit;

import com.garbenor.waiqing.function.UrlProvider;

/**
 * The server paths of a visit function (fun 8 and the functions that share its screens). The
 * fields are public and not final: a function's subclass (farmer, terminal visits) reassigns the
 * paths it serves elsewhere and keeps the rest.
 */
public abstract class ClientVisitURL implements UrlProvider {

	/**
	 * Visit records, their comments, the comment messages and the follow setup.
	 */
	public String ClientVisitList = "/visit/list";
	public String ClientVisitCommentList = "/visitComm/commlist";
	public String ClientVisitComment = "/visitComm/comm";
	public String ClientVisitCommentDel = "/visitComm/delcomm";
	public String VisitMsgGet = "/visitComm/msgcomm";
	public String ClientVisitAdd = "/visit/add";
	public String ClientVisitModify = "/visit/edit";
	public String ClientVisitDelete = "/visit/del";
	public String ClientVisitDetail = "/visit/detail";
	public String ClientVisitNewAddList = "/visit/newadd";
	public String ClientVisitBranch = "/visit/branch";
	public String ClientVisitSetUser = "/visit/setuser";
	public String ClientVisitCover = "/visit/cover";
	public String ClientVisitSettingQuery = "/client/visit/setting";

	/**
	 * Visit plan calls; PlanVisitActivity uses the list, org, add, edit, delete, delete-client and
	 * search paths.
	 */
	public String PlanVisitList = "/visitplan/list";
	public String PlanVisitOrg = "/visitplan/branch";
	public String PlanVisitSetImportant = "/visitplan/important";
	public String PlanVisitDeleteClient = "/visitplan/delcli";
	public String PlanVisitDeletePlan = "/visitplan/del";
	public String PlanVisitAddPlan = "/visitplan/add";
	public String PlanVisitModifyPlan = "/visitplan/edit";
	public String PlanVisitSetRemindTime = "/visitplan/markalert";
	public String PlanVisitSearch = "/visitplan/search";

	public String VisitAnalyzee = "/analyzee/visit";
	public String VisitTimes = "/visit/timecli";
	public String PlanVisitAddRemark = "/cliplanvisit/planRemark";

	/**
	 * Client attribute lookups: type, level and area.
	 */
	public String ClientVisitGetType = "/client/clienteleAttr/gettype";
	public String ClientVisitGetLevel = "/client/clienteleAttr/level";
	public String ClientVisitGetArea = "/client/clienteleAttr/getarea";

	@Override
	public String getList() {
		return ClientVisitList;
	}

	@Override
	public String getDetail() {
		return ClientVisitDetail;
	}

	@Override
	public String getAdd() {
		return ClientVisitAdd;
	}

	@Override
	public String getEdit() {
		return ClientVisitModify;
	}

	@Override
	public String getDelete() {
		return ClientVisitDelete;
	}
}
