/*
 * Loads one day's visit plan for the event's parameters. It posts them to the configured URL and
 * splits the returned schedules into route, daily, frequency and temporary sections, each titled
 * with a count. It then posts to a summaries endpoint to build a PlanStatistic for that day,
 * including the days of its month that have scheduled visits. A third request fetches the schedule
 * setting, which decides which clients get visiting limits. The section list, the statistic and
 * the setting are added to the event as return params in that order. startTime is stored on the
 * instance before any parsing because parseList stamps every client with it.
 */
package com.garbenor.waiqing.ui.clientvisit2.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.a.plan.PlanClient;
import com.garbenor.waiqing.ui.a.plan.PlanStatistic;
import com.garbenor.waiqing.ui.clientvisit.PlanVisitActivity;
import com.garbenor.waiqing.ui.clientvisit2.entity.ScheduleSetting;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanVisitGetListRunner extends XHttpRunner {

    /**
     * Endpoint for the first request only; the summary, by-date and setting requests use fixed
     * paths.
     */
    protected final String mUrl;
    /**
     * Seconds, as every use shows by multiplying by 1000 for milliseconds; set for each event and
     * read by parseList.
     */
    private long startTime;

    public PlanVisitGetListRunner(String url){
        mUrl = url;
    }

    @Override
    public void onEventRun(Event event) throws Exception {
        HashMap<String, String> param = event.findParam(HashMap.class);
        RequestParams rp = new RequestParams(param);
        // Long.parseLong throws NumberFormatException when "start_time" is absent or not numeric,
        // so the event never reaches setSuccess.
        startTime = Long.parseLong(param.get("start_time"));
        rp.setUseJsonStreamer(true);
        JSONObject obj = doPost(event, mUrl, rp);
        // getJSONObject throws JSONException if "data" is missing, and the exception leaves
        // onEventRun.
        obj = obj.getJSONObject("data");
        List<PlanVisitActivity.PlanVisitSection> datas = new ArrayList<>();
        PlanVisitActivity.PlanVisitSection routePlanVisit = new PlanVisitActivity.PlanVisitSection();
        routePlanVisit.name = "线路计划";
        JSONArray list1 = obj.getJSONArray("routeSchedules");
        // Route clients are parsed with eliminate_status false, so their scheduleDescription is
        // not copied.
        routePlanVisit.planvisits = parseList(list1, false);
        // Only status 2 (FINISHED) counts as done; with 5 route clients of which 3 are FINISHED
        // the title becomes "线路计划 (3/5)".
        int routeFinishedNumber = (int) routePlanVisit.planvisits.stream().filter(it -> it.status == 2).count();
        routePlanVisit.name = routePlanVisit.name + String.format(" (%d/%d)", routeFinishedNumber, routePlanVisit.planvisits.size());
        datas.add(routePlanVisit);

        PlanVisitActivity.PlanVisitSection dayPlanVisit = new PlanVisitActivity.PlanVisitSection();
        dayPlanVisit.name = "日计划";
        dayPlanVisit.planvisits = parseList(obj.getJSONArray("dailySchedules"), true);
        int dailyFinishedNumber = (int) dayPlanVisit.planvisits.stream().filter(it -> it.status == 2).count();
        dayPlanVisit.name = dayPlanVisit.name + String.format(" (%d/%d)", dailyFinishedNumber, dayPlanVisit.planvisits.size());
        datas.add(dayPlanVisit);

        PlanVisitActivity.PlanVisitSection weekPlanVisit = new PlanVisitActivity.PlanVisitSection();
        weekPlanVisit.name = "频次计划";
        weekPlanVisit.planvisits = parseList(obj.getJSONArray("frequencySchedules"), true);
        int weekFinishedNumber = (int) weekPlanVisit.planvisits.stream().filter(it -> it.status == 2).count();
        weekPlanVisit.name = weekPlanVisit.name + String.format(" (%d/%d)", weekFinishedNumber, weekPlanVisit.planvisits.size());
        datas.add(weekPlanVisit);

        PlanVisitActivity.PlanVisitSection temporaryPlanVIsit = new PlanVisitActivity.PlanVisitSection();
        temporaryPlanVIsit.name = "临时拜访";
        temporaryPlanVIsit.planvisits = parseList(obj.getJSONArray("temporarySchedules"), false);
        // Temporary visits show only a total, with no finished count.
        temporaryPlanVIsit.name = temporaryPlanVIsit.name + String.format(" (%d)", temporaryPlanVIsit.planvisits.size());
        datas.add(temporaryPlanVIsit);
        event.addReturnParam(datas);//线路，日，频次，临时

        // Reuses the first request's params unchanged.
        JSONObject obj2 = doPost(event, "/api/visit-detail-schedule/find-visit-detail-schedule-summaries", rp);
        // When "data" is absent or null, the whole response object is passed to buildObject
        // instead.
        if (obj2.has("data") & !obj2.isNull("data")){
            obj2 = obj2.getJSONObject("data");
        }
        PlanStatistic ps = JsonParseUtils.buildObject(PlanStatistic.class,obj2);
        ps.timeStr = DateFormatUtils.format(startTime,DateFormatUtils.getDateFormat("M.d"));
        ps.dateStr = DateFormatUtils.format(startTime,DateFormatUtils.getDateFormat("yyyy-MM-dd"));
        // startTime is in seconds, so it is converted to milliseconds for the date check.
        ps.isTodayBefore = DateUtils.isBeforeToday(startTime * 1000L);
        ps.user_id = param.get("uid");
        // Filled below with the second-based timestamps, as strings, of days that have at least
        // one scheduled visit.
        ps.has_plan = new ArrayList<>();
        RequestParams rp1 = new RequestParams(param);
        rp1.setUseJsonStreamer(true);
        rp1.put("followerUserId", param.get("followerUserId"));
        // The month bounds come back in milliseconds and are divided by 1000 because format takes
        // seconds, as startTime does.
        rp1.put("startDate", DateFormatUtils.format(DateUtils.getMonthFirstDay(startTime * 1000L) / 1000L, DateFormatUtils.getDateFormat("yyyy-MM-dd")));
        rp1.put("endDate", DateFormatUtils.format(DateUtils.getMonthLastDay(startTime * 1000L) / 1000L, DateFormatUtils.getDateFormat("yyyy-MM-dd")));
        JSONObject obj3 = doPost(event, "/api/visit-detail-schedule/find-visit-detail-schedule-summaries-by-date", rp1);
        // Without "data" has_plan stays empty; entries lacking scheduledVisitTimes count as 0 and
        // are skipped.
        if (obj3.has("data")){
            JSONArray arr = obj3.getJSONArray("data");
            for (int i = 0; i< arr.length(); i++){
                JSONObject obj4 = arr.getJSONObject(i);
                int scheduledVisitTimes = obj4.optInt("scheduledVisitTimes",0);
                if (scheduledVisitTimes > 0){
                    // parseTime yields milliseconds, divided to seconds to match the startTime
                    // convention.
                    ps.has_plan.add(String.valueOf(DateFormatUtils.parseTime(obj4.getString("summaryDate"),"yyyy-MM-dd") / 1000));
                }


            }
        }

        event.addReturnParam(ps);

        JSONObject obj5 = doPost(event, "/api/visit-schedule-setting/find-visit-schedule-setting", rp);

        // The setting is built from the whole response, with no "data" unwrapping as done for the
        // statistic.
        ScheduleSetting setting = JsonParseUtils.buildObject(ScheduleSetting.class, obj5);
        // Only the first route client with status 1 stays open; later status-1 clients are
        // flagged. For statuses [2,1,0,1,1], the clients at positions 3 and 4 get
        // isRouteScheduleLimit, while position 1 and the status-0 client are left alone.
        if (setting.visitRouteScheduleShouldVisitBySequence) {
            if (!routePlanVisit.planvisits.isEmpty()){
                //按顺序拜访 第一个状态为1的线路客户之后，其余状态为1的客户设置 isRouteScheduleLimit = true
                boolean isStartRouteScheduleLimit = false;
                for (PlanClient client : routePlanVisit.planvisits) {
                    if (isStartRouteScheduleLimit){
                        if (client.status == 1){
                            client.isRouteScheduleLimit = true;
                        }
                    }else {
                        if (client.status == 1){
                            isStartRouteScheduleLimit = true;
                        }
                    }
                }
            }
        }
        // Searches the sections in route, daily, frequency, temporary order for the first client
        // signed in but not signed out, and records it in setting.perUnExitPlanClient.
        if (setting.previousVisitMustSignOutBeforeNewVisit){
            // 只要有一个客户已签到未签退  就给其余所有客户设置 isPerUnExistLimit
            boolean hasUnExitClient = false;
            for (PlanVisitActivity.PlanVisitSection data : datas) {
                for (PlanClient planvisit : data.planvisits) {
                   if (planvisit.arrivalSignInTime > 0 && planvisit.departureSignOutTime <= 0){
                       hasUnExitClient = true;
                       setting.perUnExitPlanClient = planvisit;
                   }
                   if (hasUnExitClient){
                       // Both this break and the outer one stop the search at the first match.
                       break;
                   }
                }
                if (hasUnExitClient){
                    break;
                }
            }
            if (hasUnExitClient){
                for (PlanVisitActivity.PlanVisitSection data : datas) {
                    for (PlanClient planvisit : data.planvisits) {
                        // Every client in the signed-in-not-out state is skipped here, not only
                        // the one recorded in the setting.
                        if (planvisit.arrivalSignInTime > 0 && planvisit.departureSignOutTime <= 0){
                            continue;
                        }
                        planvisit.isPerUnExistLimit = true;
                    }
                }
            }
        }
        event.addReturnParam(setting);

        // Reached only when all four requests and parsing finish without an exception.
        event.setSuccess(true);
    }
    /**
     * A null array yields an empty list. If getJSONObject fails on an element, the stack trace is
     * printed and the clients parsed before it are returned. Missing keys fall back to org.json
     * defaults: "" for strings, NaN for doubles, 0 for longs. A zero sign-in time therefore counts
     * as not signed in in the limit checks.
     */
    private List<PlanClient> parseList(JSONArray list, boolean eliminate_status){
        List<PlanClient> datas = new ArrayList<>();
        if (list != null){
            try {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    PlanClient client = new PlanClient(obj.optString("id"));
                    client.cli_id = obj.optString("clienteleId");
                    client.name = obj.optString("clienteleName");
                    client.location = obj.optString("clienteleAddress");
                    client.lat = obj.optDouble("clienteleLatitude");
                    client.lng = obj.optDouble("clienteleLongitude");
                    client.missReason = obj.optString("missReason");
                    client.visitProcessType = obj.optString("visitProcessType");
                    client.departureSignOutTime = obj.optLong("departureSignOutTime");
                    client.arrivalSignInTime = obj.optLong("arrivalSignInTime");
                    client.actualVisitId = obj.optString("actualVisitId");
                    client.followerUserId = obj.optString("followerUserId");
                    // Known miss-reason codes are replaced by display text; unknown codes and the
                    // empty default pass through unchanged.
                    switch (client.missReason){
                        case "I_HAVE_OTHER_BUSINESS":
                            client.missReason = "我有其他事务";
                            break;
                        case "CLIENTELE_HAS_OTHER_BUSINESS":
                            client.missReason = "客户有其他事务";
                            break;
                        case "CLIENTELE_TEMPORARILY_CLOSED":
                            client.missReason = "客户暂时停业";
                            break;
                        case "CLIENTELE_PERMANENTLY_CLOSED":
                            client.missReason = "客户永久停业";
                            break;
                        case "OTHER_REASONS":
                            client.missReason = "其他原因";
                            break;
                    }
                    // Only the daily and frequency sections pass true; a null or absent
                    // description leaves the field untouched.
                    if (eliminate_status){
                        if (!obj.isNull("scheduleDescription")){
                            client.scheduleDescription = obj.optString("scheduleDescription");
                        }
                    }
                    // With two orders of amounts 10.5 and 4 the text is "订单2个，订单金额14.50元"; when
                    // orderReports is absent it is an empty string.
                    JSONArray array = obj.optJSONArray("orderReports");
                    StringBuilder sb = new StringBuilder();
                    if (array != null){
                        float totalAmount = 0;
                        sb.append(String.format("订单%d个",array.length()));
                        for (int r =0;r< array.length(); r++){
                            JSONObject obj2 = array.getJSONObject(r);
                            totalAmount += obj2.optDouble("amount");
                        }
                        sb.append(String.format("，订单金额%.2f元",totalAmount));
                    }
                    client.orderDescription = sb.toString();
                    client.status = parseStatus(obj);
                    // Every client carries the requested day in milliseconds, not a time of its
                    // own.
                    client.time = startTime * 1000;
                    datas.add(client);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return datas;
    }

    /**
     * 0.待拜访
     * 1.其他状态
     * 2.已拜访
     * 4.拜访错过
     * 5.终止拜访
     */
    private int parseStatus(JSONObject obj){
        // Any status string not listed, including the empty string for a missing key, maps to 1;
        // no code produces 3.
        int status = 0;
        switch (obj.optString("scheduleStatus")){
            case "NOT_VISITED":
                status = 0;
                break;
            case "FINISHED":
                status = 2;
                break;
            case "MISSED":
                status = 4;
                break;
            case "TERMINATED":
                status = 5;
                break;
            default:
                status = 1;
        }
        return status;
    }

}
