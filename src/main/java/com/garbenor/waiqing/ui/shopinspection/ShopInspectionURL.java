/*
 * Request path constants for the shop patrol screens, held as static final strings on one class
 * with no state. Each value is a path without a host, starting with a slash, and letter case is
 * kept exactly as written.
 */
package com.garbenor.waiqing.ui.shopinspection;

public class ShopInspectionURL {
    public static final String Record_List= "/patrol/Patrol/NewRecordList";
    public static final String StoreDetail = "/patrol/det";
    public static final String StoreSign = "/Patrol/Sign";
    public static final String StorePlanStaff = "/patrol/plan";
    public static final String StorePlanStaffDay = "/patrol/planuser";
    public static final String StoreGetModules = "/patrol/set/modules";
    public static final String StoreGetShowModules = "/patrol/set/showModules";
    public static final String FlowGet = "/patrol/set/rememberGet";
    public static final String FlowList = "/patrol/set/list";
    public static final String Analysis_Client_List = "/patrol/Patrol/ClientList";
    //巡店工作覆盖率
    public static final String ShopInpsectionCover ="/patrol/patrol/cover";
    public static final String CheckReport="/patrol/set/checkReport";
    /**
     * These two sit under /web/chart rather than /patrol, unlike every other constant here.
     */
    public static final String Web_Data_Analysis="/web/chart/patrol";
    public static final String Web_Data_AnalysisProgress = "/web/chart/patrolProgress";
}
