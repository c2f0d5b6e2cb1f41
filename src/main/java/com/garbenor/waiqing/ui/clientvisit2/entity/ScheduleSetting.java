/*
 * Reads the visit-scheduling switches by pulling the nested data object and letting JsonParseUtils
 * fill the annotated boolean flags. getJSONObject throws JSONException when data is missing, and
 * the declared throws passes that to the caller.
 */
package com.garbenor.waiqing.ui.clientvisit2.entity;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.a.plan.PlanClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleSetting {
    public ScheduleSetting(JSONObject jsonObject) throws JSONException {
        JSONObject data = jsonObject.getJSONObject("data");
        JsonParseUtils.parse(data, this);
    }

    /**
     * 允许计划拜访
     */
    @JsonAnnotation(jsonKey = "enableVisitSchedule")
    public boolean enableVisitSchedule;


    /**
     * 拜访必须按顺序
     */
    @JsonAnnotation(jsonKey = "visitRouteScheduleShouldVisitBySequence")
    public boolean visitRouteScheduleShouldVisitBySequence;


    /**
     * 新拜访需要前一个拜访完成签退后才能创建
     */
    @JsonAnnotation(jsonKey = "previousVisitMustSignOutBeforeNewVisit")
    public boolean previousVisitMustSignOutBeforeNewVisit;

    /**
     * Has no JsonAnnotation, so the constructor leaves it null.
     */
    public PlanClient perUnExitPlanClient;// 前序未离店(离店签退)的，客户信息
}
