/*
 * Static helpers for track settings kept in per-user shared preferences, plus bearing and distance
 * formatting. The auto pause value and auto end time are cached in static fields on first read.
 * Setters write only the preference, so getters keep returning the cached value until resetValue
 * clears it.
 */
package com.garbenor.waiqing.track;

import com.garbenor.common.UserSharedPreferenceDefine;
import com.garbenor.core.FileLogger;
import com.garbenor.map.XLocation;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TrackUtil {

    private static Integer autoPauseValue;

    private static String autoEndTime;

    private static Boolean autoPause;

    public static void setAutoPauseDelay(boolean autoPause){
        UserSharedPreferenceDefine.setBoolValue("track_auto_pause", autoPause);
    }


    public static int getAutoPauseValue(){
        if(autoPauseValue==null){
            autoPauseValue = UserSharedPreferenceDefine.getIntValue("track_auto_pause_value", 2);
        }
        return autoPauseValue;
    }

    public static void setAutoPauseValueDelay(int autoPauseValue){
        UserSharedPreferenceDefine.setIntValue("track_auto_pause_value",autoPauseValue);
    }


    public static void setReportingFrequency(final int reportingFrequency){
    	UserSharedPreferenceDefine.setIntValue("track_reporting_frequency", reportingFrequency);
    }
    
    public static int getReportingFrequency(){
       // Read without caching each time; defaults to 2 when nothing is stored.
       return UserSharedPreferenceDefine.getIntValue("track_reporting_frequency", 2);	
    }

    public static void setAutoEndTime(String autoEndTime){
        UserSharedPreferenceDefine.setStringValue("track_auto_end_time",autoEndTime);
        FileLogger.getInstance("Track").log("setAutoEndTime:"+autoEndTime);
    }

    public static String getAutoEndTime(){
        if(autoEndTime==null){
            autoEndTime = UserSharedPreferenceDefine.getStringValue("track_auto_end_time", "3");
        }
        return autoEndTime;
    }

    public static boolean isOpenedAutoPause(){
        // Always false, whatever auto pause flag is stored.
        return false;
    }


    public static void resetValue(){
        autoPause = null;
        autoPauseValue = null;
        autoEndTime = null;
    }

    /**
     * Returns degrees clockwise from north, treating the latitude and longitude differences as
     * plane coordinates. For example, one degree south and one east gives 135. A pure north-south
     * or east-west move, or the same point, returns -1.
     */
    public static int calculateBearing(XLocation from, XLocation to) {
        double latDiff = Math.toRadians(to.getLatitude()) - Math.toRadians(from.getLatitude());
        double lngDiff = Math.toRadians(to.getLongitude()) - Math.toRadians(from.getLongitude());

        if(latDiff==0||lngDiff==0)
            return -1;

        // Adding 360 before the modulo maps negative angles into 0..359, e.g. -135 becomes 225.
        return (int) ((Math.toDegrees(Math.atan2(lngDiff, latDiff)) + 360) % 360);
    }

    public static String transM2Km(float data){
        // Meters to kilometers, rounded half up to one decimal: 1234 gives "1.2" and 1250 gives
        // "1.3".
        return String.format("%.1f",BigDecimal.valueOf(data/1000d).setScale(1, RoundingMode.HALF_UP).doubleValue());
    }

    public static String trans2Int(float data){
        // Math.round rounds half up before formatting, e.g. 2.5 gives "3".
        return String.format("%d",Math.round(data));
    }


}
