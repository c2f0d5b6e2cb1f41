/*
 * Relative server paths for the driving-reimbursement track feature. Each path is also the event
 * code that TrackManager binds to a request runner and that callers push to fire that request.
 */
package com.garbenor.waiqing.track;

public class TrackURLs {

    /**
     * 设置
     */
    public static final String SettingIndex = "/drivingreimbursement/setting/index";
    public static final String SettingRemarkIndex = "/drivingreimbursement/setting/remarkIndex";
    /**
     * The reply's data.auto_end_time and data.reporting_frequency are saved through TrackUtil.
     */
    public static final String SettingControl = "/drivingreimbursement/setting/getSettingControl";

    /**
     * 科目
     */
    public static final String CostType = "/drivingreimbursement/setting/costType";

    public static final String RecordGetFilterPointJs = "/drivingreimbursement/record/getFilterPointJs";
    /**
     * 签到行
     */
    public static final String SignAdd = "/drivingreimbursement/sign/add";
    public static final String SignEdit = "/drivingreimbursement/sign/edit";
    /**
     * 开始行程
     */
    public static final String RecordAdd = "/drivingreimbursement/record/add";
    /**
     * 结束行程
     */
    public static final String UploadPoint = "/drivingreimbursement/upload/point";
    
    public static final String RecordList = "/drivingreimbursement/record/list";
    /**
     * Pushed on login, on reconnect and when the realtime screen resumes with nothing recording. A
     * reply whose data has an id describes the open trip to resume.
     */
    public static final String RecordDetail = "/drivingreimbursement/record/detail";
    public static final String ChangeSubject = "/drivingreimbursement/record/changeSubject";
    /**
     * 日常报销审批：
     */
    public static final String ApproveAdd = "/drivingreimbursement/approve/add";
    public static final String ApproveList = "/drivingreimbursement/approve/list";
    public static final String ApproveDetail = "/drivingreimbursement/approve/detail";
    public static final String Approve = "/drivingreimbursement/approve/approve";
    public static final String ApproveFixMoney = "/drivingreimbursement/approve/fixMoney";

	/**
	 * 城际 添加消费记录
	 */
	public static final String CostAdd = "/drivingreimbursement/cost/add";
	public static final String CostDelete = "/drivingreimbursement/cost/delete";
	public static final String CostEdit = "/drivingreimbursement/cost/edit";
    
}
