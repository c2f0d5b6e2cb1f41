/*
 * Relative paths for the visit web pages and API endpoints, kept as string constants; each %s is a
 * placeholder filled in order, as with String.format.
 */
package com.garbenor.waiqing.ui.clientvisit2;

public class ClientVisitURL {
	public final static String Web_Visit = "/visit";
	/**
	 * Takes two arguments, in order.
	 */
	public final static String Web_Visit_DO = "/visit/%s/%s";
	public final static String Web_Visit_Edit = "/visit/edit/%s/%s";
	/**
	 * Two-argument detail page; Web_Visit_Detail below is the one-argument form of the same path.
	 */
	public final static String Web_Visit_Detail2 = "/visit/detail/%s/%s";
	public final static String Web_Visit_Plan = "/visit-plan";
	public final static String Web_Visit_Plan_Day = "/visit-plan/day";

	public final static String Web_Discover_Client = "/discover-client";

	public final static String Web_Visit_Detail = "/visit/detail/%s";
	// 陌拜页面
	public final static String Web_Visit_Cold = "/visit/cold";

	/**
	 * Endpoints under /api are data APIs; the others without that prefix are page paths.
	 */
	public final static String Visit_Summaries = "/api/visit-detail-schedule/find-visit-detail-schedule-summaries";// 拜访总汇api
	public final static String VISIT_FIND_NEAREST_SCHEDULE = "/api/visit-detail-schedule/find-nearest-schedule"; // 找出离我最近的客户拜访计划

	public final static String FindAvailableVisitProcesses = "/api/visit-process/find-available-visit-processes";

	public final static String Organization_List = "/organization-architecture/list-organization-architectures"; // 组织架构
	public final static String CustomOrganizationArchitectures = "/visit/customOrganizationArchitectures/getCustomOrganizationArchitectures"; // 获取自定义组织架构实体

	public final static String Record_List = "/api/actual-visit/find-actual-visit-list";// 拜访记录列表api

	/**
	 * Takes two arguments, like the detail and edit pages.
	 */
	public final static String Web_Visit_Schedule_Line = "/visit-schedule/line/%s/%s"; // 拜访路线h5页面
	public final static String Web_Visit_Miss_Detail = "/visit/miss/detail/%s"; // 错过拜访	
}
