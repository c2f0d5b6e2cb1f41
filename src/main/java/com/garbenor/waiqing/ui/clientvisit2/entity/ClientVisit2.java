/*
 * Holds one visit record from a visit list response. JsonParseUtils fills the public fields from
 * JSON, using each field's JsonAnnotation key. The constructor then rewrites the timestamp strings
 * in place as display text. The getters choose between cold-visit values and ordinary values by
 * comparing visitType and visitStatus with fixed codes, so callers get strings ready for display.
 * Because the date fields are overwritten during construction, they no longer hold numeric values
 * afterwards and cannot be parsed as numbers again.
 */
package com.garbenor.waiqing.ui.clientvisit2.entity;

import android.text.TextUtils;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import org.json.JSONObject;

public class ClientVisit2 extends BaseItem {

    private static final long serialVersionUID = 1L;
    /**
     * 客户ID
     */
    @JsonAnnotation(jsonKey = "clienteleId")
    public String clienteleId;

    /**
     * 客户名称
     */
    @JsonAnnotation(jsonKey = "clienteleName")
    public String clienteleName;
    /**
     * 客户拜访次数
     */
    @JsonAnnotation(jsonKey = "clienteleHistoricalVisitTimes")
    public String clienteleHistoricalVisitTimes;

    /**
     * 到店时间
     */
    @JsonAnnotation(jsonKey = "arrivalSignInTime")
    public String arrivalTime;
    /**
     * 离店时间
     */
    @JsonAnnotation(jsonKey = "departureSignOutTime")
    public String departureTime;
    /**
     * 拜访状态
     */
    @JsonAnnotation(jsonKey = "visitStatus")
    public String visitStatus;
/**
     * 单次拜访总结
     */
    @JsonAnnotation(jsonKey = "simpleVisitSummary")
    public String simpleVisitSummary;
    /**
     * 拜访历史冷拜访次数
     */
    @JsonAnnotation(jsonKey = "historicalColdVisitTimes")
    public int historicalColdVisitTimes;


    /**
     * 拜访ID
     */
    @JsonAnnotation(jsonKey = "actualVisitId")
    public String actualVisitId;

    /**
     * Holds the same value that is passed to the BaseItem constructor, since both are read from
     * the visitDetailScheduleId key.
     */
    @JsonAnnotation(jsonKey = "visitDetailScheduleId")
    public String visitDetailScheduleId;

    /**
     * 到店签到时间
     */
    @JsonAnnotation(jsonKey = "arrivalSignInTime")
    public String arrivalSignInTime;

    /**
     * 到店距离
     */
    @JsonAnnotation(jsonKey = "arrivalSignInDistance")
    public String arrivalDistance;

    /**
     * 离店距离
     */
    @JsonAnnotation(jsonKey = "departureSignOutDistance")
    public String departureDistance;
    /**
     * 是否超出到店距离
     */
    @JsonAnnotation(jsonKey = "arrivalSignInisDistanceExceeded")
    public boolean arrivalSignInisDistanceExceeded;

    /**
     * 是否超出离店距离
     */
    @JsonAnnotation(jsonKey = "departureSignOutIsDistanceExceeded")
    public boolean departureSignOutIsDistanceExceeded;

    /**
     * 停留时间
     */
    @JsonAnnotation(jsonKey = "stayDuration")
    public String stayDuration;

    /**
     * 下单次数
     */
    @JsonAnnotation(jsonKey = "orderNumbers")
    public int orderNumbers;
    /**
     * 成单金额
     */
    @JsonAnnotation(jsonKey = "orderTotalAmount")
    public String orderAmount;

    /**
     * 填写日期
     */
    @JsonAnnotation(jsonKey = "createTime")
    public String createTime;
    /**
     * 拜访类型
     */
    @JsonAnnotation(jsonKey = "visitType")
    public String visitType;


    /**
     * 单次拜访总结 填写日期
     */
    @JsonAnnotation(jsonKey = "simpleVisitReportDateTime")
    public String simpleVisitReportDateTime;

    @JsonAnnotation(jsonKey = "visitProcessType")
    public String visitProcessType;
    /**
     * 拜访列表冷拜访的时候 人员ID 和名称是单独的字段 需注意
     */
    @JsonAnnotation(jsonKey = "followerUserId")
    public String followerUserId;
    @JsonAnnotation(jsonKey = "followerUserName")
    public String followerUserName;
    @JsonAnnotation(jsonKey = "followerUserDepartmentName")
    public String followerUserDepartmentName;

    /**
     * Parsing runs first so the date fields hold the raw strings. Each non-empty one is then read
     * with Long.parseLong, which throws NumberFormatException on non-numeric text and aborts
     * construction.
     */
    public ClientVisit2(JSONObject json) {
        super(json.optString("visitDetailScheduleId"));
        JsonParseUtils.parse(json, this);
        // arrivalTime and arrivalSignInTime are mapped to the same JSON key, so both start from
        // one value. This field keeps month, day and time, while arrivalSignInTime below keeps
        // month and day only.
        if(!TextUtils.isEmpty(arrivalTime)) {
            arrivalTime = DateFormatUtils.format(Long.parseLong(arrivalTime), DateFormatUtils.getDateFormat("M月d日 HH:mm"));
        }
        if(!TextUtils.isEmpty(createTime)) {
            createTime = DateFormatUtils.format(Long.parseLong(createTime), DateFormatUtils.getDateFormat("M月d日 HH:mm"));
        }
        // Departure keeps only hours and minutes, without the date.
        if(!TextUtils.isEmpty(departureTime)) {
            departureTime = DateFormatUtils.format(Long.parseLong(departureTime), DateFormatUtils.getDateFormat("HH:mm"));
        }
        if(!TextUtils.isEmpty(arrivalSignInTime)) {
            arrivalSignInTime = DateFormatUtils.format(Long.parseLong(arrivalSignInTime), DateFormatUtils.getDateFormat("M月d日"));
        }
        if(!TextUtils.isEmpty(simpleVisitReportDateTime)) {
            // The raw value is saved first because the next line overwrites the field with
            // formatted text that can no longer be parsed as a number.
            String time = simpleVisitReportDateTime;
            simpleVisitReportDateTime = DateFormatUtils.format(Long.parseLong(simpleVisitReportDateTime), DateFormatUtils.getDateFormat("M月d日 H:mm"));
            // When no sign-in time arrived, the report time supplies the day. A visit that has a
            // summary but no arrival still gets a month-day value here.
            if(TextUtils.isEmpty(arrivalSignInTime)) {
                arrivalSignInTime = DateFormatUtils.format(Long.parseLong(time), DateFormatUtils.getDateFormat("M月d日"));
            }
        }
    }

    /**
     * Cold visits never carry a flag. The order of the checks means a temporary visit whose status
     * is also MISSED shows only the temporary tag. In every other case the result is a localized
     * label in parentheses, or an empty string.
     */
    public String getFlag() {
        if("COLD_VISIT".equals(visitType)) {
            return "";
        }
        if("TEMPORARY".equals(visitType)) {
            return String.format("(%s)",WUtils.getString(R.string.visit_flag_temp));
        }
        if("MISSED".equals(visitStatus)) {
            return String.format("(%s)",WUtils.getString(R.string.visit_flag_miss));
        }
        return "";
    }

    /**
     * Cold visits read the int counter, so an absent value shows as 0. Other visits use the string
     * counter, where empty or null becomes "0".
     */
    public String getVisitNums() {
        if("COLD_VISIT".equals(visitType)) {
            return String.valueOf(historicalColdVisitTimes);
        }
        return TextUtils.isEmpty(clienteleHistoricalVisitTimes) ? "0" : clienteleHistoricalVisitTimes;
    }
    /**
     * Cold visits show a fixed localized label in place of clienteleName.
     */
    public String getClientName() {
        if("COLD_VISIT".equals(visitType)) {
            return WUtils.getString(R.string.visit_cold);
        }
        return clienteleName;
    }

    public boolean isMissed() {
        return "MISSED".equals(visitStatus);
    }
}
