/*
 * Holds aggregate visit figures from a statistics response, filled entirely by JsonParseUtils from
 * the annotated keys. The constructor expects the inner data object, not the whole response.
 */
package com.garbenor.waiqing.ui.clientvisit2.entity;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONObject;

public class ClientVisitStatistics {
    /**
     * 合计总金额
     */
    @JsonAnnotation(jsonKey = "totalAmount")
    public float totalAmount;
    /**
     * 总拜访次数
     */
    @JsonAnnotation(jsonKey = "totalVisitNumbers")
    public int visitNumbers;
    /**
     * 总缺访次数
     */
    @JsonAnnotation(jsonKey = "totalMissVisitNumbers")
    public int missVisitNumbers;
    /**
     * 最早拜访时间
     */
    @JsonAnnotation(jsonKey = "earliestVisitDate")
    public String earliestVisitDate;

    /**
     * startDate and endDate come from the response when present. GetVisitOrgRunner overwrites both
     * right after construction.
     */
    @JsonAnnotation(jsonKey = "startDate")
    public String startDate;
    @JsonAnnotation(jsonKey = "endDate")
    public String endDate;

    public ClientVisitStatistics(JSONObject json) {
        JsonParseUtils.parse(json, this);
    }
}
