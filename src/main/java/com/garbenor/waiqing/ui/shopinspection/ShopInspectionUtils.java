/*
 * Static helpers for the shop patrol screens. They fill Android Bundles with patrol and client
 * extras, turn a PatrolParams into request parameters, set up and read back a time-range menu, and
 * format a patrol record's times, location offsets and orders into its bottom view. Several Bundle
 * builders create a Bundle when given null and otherwise write into the caller's, returning it so
 * calls chain, as buildFillPlanOutBundle does with buildFillPlanType. The indexes read by
 * timeIndexToString follow the order in which addChooseTimes adds entries, so the two must change
 * together.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.activity.choose.TimeMenuActivityPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.TimeUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class ShopInspectionUtils {

    public static final String ClientDistributionTypeId = "5";//客户分布

    /**
     * Passes null so the overload below creates a fresh Bundle.
     */
    public static Bundle buildFillBundle(String patrol_set_id, long day_time, String cli_id, String uid){
        return buildFillBundle(null, patrol_set_id, day_time, cli_id, uid);
    }

    /**
     * Unlike the builders, a null extra is not handled here, and an existing launch key is
     * overwritten.
     */
    public static Bundle setLaunchSignExtra(Bundle extra){
        extra.putString("fill_launch_fields_id","sign");
        return extra;
    }

    /**
     * If the intent lacks the extra, getStringExtra gives null and null is stored, replacing any
     * earlier value.
     */
    public static Bundle setLaunchSignExtraIfHas(Bundle extra ,Intent intent){
        extra.putString("fill_launch_fields_id",intent.getStringExtra("fill_launch_fields_id"));
        return extra;
    }

    public static Bundle setLaunchSignOutExtra(Bundle extra){
        extra.putString("fill_launch_fields_id","sign");
        extra.putString("sign_type","2");
        return extra;
    }

    /**
     * The set id goes under the generic key "id", which buildClientBundle also writes, so sharing
     * one Bundle between them leaves only the later value.
     */
    public static Bundle buildFillBundle(Bundle bundle , String patrol_set_id, long day_time, String cli_id, String uid){
        if(bundle == null){
            bundle = new Bundle();
        }
        bundle.putString("id", patrol_set_id);
        bundle.putLong("day_time", day_time);
        bundle.putString("cli_id", cli_id);
        bundle.putString("uid",uid);
        return bundle;
    }

    public static Bundle buildPatrolSettingId(Bundle extras, String patrol_setting_id){
        extras.putString("patrol_setting_id",patrol_setting_id);
        return extras;
    }

    public static Bundle buildFillPlanType(Bundle bundle, int pan_type){
        if(bundle == null){
            bundle = new Bundle();
        }
        bundle.putInt("plan_type", pan_type);
        return bundle;
    }


    /**
     * Defaults fill only missing keys, so a caller's values survive: day_time is getFixSystemTime
     * divided by 1000 (1700000000123 gives 1700000000) and uid is the local IM user. plan_type is
     * then always set to 2.
     */
    public static Bundle buildFillPlanOutBundle(Bundle extras){
        if(extras == null){
            extras = new Bundle();
        }
        if(!extras.containsKey("day_time")) {
            extras.putLong("day_time", XApplication.getFixSystemTime() / 1000);
        }
        if(!extras.containsKey("uid")) {
            extras.putString("uid", IMKernel.getLocalUser());
        }
        buildFillPlanType(extras, 2);
        return extras;
    }


    public static String getDraftGroupId(String patrol_set_id, long day_time){
        return PlanUtils.getDraftGroupId(patrol_set_id, day_time);
    }

    /**
     * With null params only data_type "1" is set. Otherwise day_time is judged by digit count:
     * 1700000000000 (13 digits) is reduced to its day's zero-clock second via WUtils, while
     * 1700000000 (10 digits) passes unchanged. The field plan_type is sent under the key pat_type.
     */
    public static HashMap<String, String> patrolParamsToHashMap(PatrolParams params, HashMap<String, String> param){
        if(param == null){
            param = new HashMap<>();
        }
        if(params == null){
            param.put("data_type", "1");
        }else {
            param.put("add_patrol", String.valueOf(params.add_patrol));
            param.put("data_type", String.valueOf(params.data_type));
            param.put("pat_type", String.valueOf(params.plan_type));
            if(String.valueOf(params.day_time).length() > 10){
                param.put("day_time", "" + (WUtils.getDayZeroClockSecond(params.day_time)));
            }else {
                param.put("day_time", "" + params.day_time);
            }
            param.put("pat_cli_id", params.patrol_cli_id);
            param.put("no_plan_add", params.no_plan_add);
            param.put("is_again", params.is_again ? "1" : "0");
            param.put("patrol_setting_id", params.patrol_setting_id);
        }
        return param;
    }


    /**
     * Seven entries, from all at index 0 to custom date at index 6, with index 0 selected by
     * default.
     */
    public static TimeMenuActivityPlugin addChooseTimes(Activity activity, TimeMenuActivityPlugin timeMenu) {
        timeMenu.addChooseTime(R.string.all) .addChooseTime(R.string.today)
                .addChooseTime(R.string.yesterday).addChooseTime(R.string.this_week)
                .addChooseTime(R.string.this_month).addChooseTime(R.string.this_quarter)
                .addChooseTime(R.string.custom_date);
        timeMenu.setDefaultItemIndex(0);
        return timeMenu;
    }


    /**
     * Index 0 (all) or any unmatched index yields an empty string. Index 6 joins the start and end
     * dates with "~".
     */
    public static String timeIndexToString(TimeMenuActivityPlugin plugin){
        String time = "";

        int chooseIndex = plugin.getSelectIndex();
        if(chooseIndex == 1){
            time = WUtils.getString(R.string.today);
        }else if(chooseIndex == 2){
            time = WUtils.getString(R.string.yesterday);
        }else if(chooseIndex == 3){
            time = WUtils.getString(R.string.this_week);
        }else if(chooseIndex == 4){
            time = WUtils.getString(R.string.this_month);
        }else if(chooseIndex == 5){
            time = WUtils.getString(R.string.this_quarter);
        }else if(chooseIndex == 6){
            time = DateFormatUtils.format(plugin.getStartTime(),DateFormatUtils.getBarsYMd()) + "~"
                    + DateFormatUtils.format(plugin.getEndTime(),DateFormatUtils.getBarsYMd());
        }
        return time;
    }


    /**
     * Each optional line is hidden when its condition fails, so text set earlier on this view does
     * not stay visible.
     */
    public static void updateShopInspectionBottom(View superView, ShopInspectionRecord record){
        SimpleViewHolder holder = SimpleViewHolder.get(superView);
        holder.setText(R.id.tvTimeTable, buildTimeTableShowString(record.arrive_shop_time,record.leave_shop_time));

        // The threshold is inclusive: 499 m on both sides hides the line, while 500 m on either
        // side shows it.
        if(record.arrive_shop_offset < 500 && record.leave_shop_offset < 500){//偏差达到500米才显示
            holder.hide(R.id.tvDeviation);
        }else {
            holder.show(R.id.tvDeviation);

            StringBuffer stringBuffer = new StringBuffer();
            if (record.arrive_shop_offset >= 500) {
                stringBuffer.append(WUtils.getString(R.string.shopinspection_record_arrive_offset) + " "
                        + buildDeviationShowString(record.arrive_shop_offset));
            }
            // The separator follows only a written arrival part, so a lone leave offset starts the
            // line.
            if (!TextUtils.isEmpty(stringBuffer)) {
                stringBuffer.append("    ");
            }
            if (record.leave_shop_offset >= 500) {
                stringBuffer.append(WUtils.getString(R.string.shopinspection_record_leave_offset) + " "
                        + buildDeviationShowString(record.leave_shop_offset));
            }

            holder.setText(R.id.tvDeviation, stringBuffer);
        }

        if(record.order_num > 0) {
            holder.show(R.id.tvMoney);
            StringBuffer stringBuffer = new StringBuffer();
            // order_price is concatenated as is before the currency unit, without rounding.
            stringBuffer.append(WUtils.getString(R.string.shopinspection_record_order_num, record.order_num)).append(", ");

            stringBuffer.append(WUtils.getString(R.string.shopinspection_record_order_money) + " " + record.order_price
                    +WUtils.getString(R.string.yuan));
            holder.setText(R.id.tvMoney, stringBuffer);
        }else {
            holder.hide(R.id.tvMoney);
        }

    }


    /**
     * Up to and including 1000 m shows whole metres ("1000m"). Above that it shows kilometres with
     * one decimal (1500 gives "1.5km"), with the decimal mark following the default locale.
     */
    @SuppressLint("DefaultLocale")
    public static String buildDeviationShowString(long offset){
        String deviation;
        if(offset > 1000){
            deviation = String.format("%.1fkm", offset / 1000d);
        }else {
            deviation = offset + "m";
        }
        return deviation;
    }


    /**
     * Inputs are seconds. A zero leave time appends a red no-leave label instead of a departure.
     * Otherwise, when leaving falls on a different day from arriving (compared after ×1000 to
     * milliseconds), only the leave clock text turns red, and the stay duration is appended.
     */
    public static SpannableStringBuilder buildTimeTableShowString(long arriveTimeSeconds, long leaveTimeSeconds){
        SpannableStringBuilder timeTable = new SpannableStringBuilder();
        timeTable.append(WUtils.getString(R.string.shopinspection_arrive_store) + " "
                + DateFormatUtils.format(arriveTimeSeconds, DateFormatUtils.getHm())).append(" ~ ");
        if(leaveTimeSeconds == 0){
            int preLength = timeTable.length();
            String text = WUtils.getString(R.string.shopinspection_no_leave);
            timeTable.append(text);
            timeTable.setSpan(new ForegroundColorSpan(WUtils.getColor(R.color.red)),
                    preLength,preLength + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else {
            String leaveTime = DateFormatUtils.format(leaveTimeSeconds, DateFormatUtils.getHm());
            timeTable.append(WUtils.getString(R.string.shopinspection_leave_store) + " "
                    + leaveTime);

            if(!DateUtils.isDateDayEqual(arriveTimeSeconds * 1000, leaveTimeSeconds * 1000)){
                // The span is measured back from the end because the leave time was appended last.
                int lastIndex = timeTable.length();
                timeTable.setSpan(new ForegroundColorSpan(WUtils.getColor( R.color.red)),
                        lastIndex - leaveTime.length(), lastIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            timeTable.append(WUtils.getString(R.string.shopinsepction_record_timex,
                    getUserTimeShow(leaveTimeSeconds - arriveTimeSeconds)));
        }

        return timeTable;
    }


    /**
     * Stays over 24 whole hours show days and leftover hours with minutes dropped: 100000 s gives
     * 1666 min and 27 h, so 1 day 3 hours. Exactly 24 h or less falls through to
     * TimeUtils.getDisTimeShow.
     */
    public static String getUserTimeShow(long second){
        long minute = second / 60;
        if(minute >= 60){
            long hour = minute / 60;
            if(hour > 24){
                long day = hour / 24;
                hour = hour % 24;
                return day + WUtils.getString(R.string.day)
                        + hour + WUtils.getString(R.string.hour);
            }
        }
        return TimeUtils.getDisTimeShow(second,false,true);
    }




    public static Bundle buildClientBundle(String cid, String cname, int cnum){
        return buildClientBundle(null, cid, cname, cnum);
    }

    public static Bundle buildClientBundle(Bundle bundle, String cid, String cname, int cnum){
        if(bundle == null){
            bundle = new Bundle();
        }
        bundle.putString("id", cid);
        bundle.putString("name", cname);
        bundle.putInt("num", cnum);
        return bundle;
    }


    /**
     * Any type other than 1 or 2 gives an empty string rather than null.
     */
    public static String formatTypeName(int type){
        if(type == 1){
            return WUtils.getString(R.string.shopinspection_route);
        }else if(type == 2){
            return WUtils.getString(R.string.shopinspection_plan);
        }
        return "";
    }

}
