/*
 * Builds and submits a leave request on top of ApprovalFillActivity, with two date ranges: a
 * start/end time range measured in hours, and a half-day range measured in days that is used only
 * when "is_annual" is "1" and the chosen type equals the annual-leave string. setTypeString shows
 * one range, hides the other, clears the duration and posts a recalculation. Date changes post a
 * runnable that fills "hours" and, in annual mode, a balance tip. On submit the advance-notice
 * limit and the tip are checked, and onBuildHttpValues converts the duration to seconds and maps
 * the active range onto start_time/end_time.
 */
package com.garbenor.waiqing.ui.approval.askleave;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.ChooseItemActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.SubmitInfoDialogSubmitInterpter;
import com.garbenor.waiqing.ui.a.fieldsitem.TimeSimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.TwoParamValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.UserAndDeptFillDataContextToHttpProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.UserAndDeptValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.time.AMPMStartAndEndTimeFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.StartAndEndTimeFieldsItem;
import com.garbenor.waiqing.ui.approval.ApprovalAddRunner;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsItem;
import com.garbenor.waiqing.ui.approval.ApprovalFillActivity;
import com.garbenor.waiqing.ui.approval.CalculTimeViewProvider;
import com.garbenor.waiqing.ui.approval.GetVacationInfoPlugin;
import com.garbenor.waiqing.ui.approval.rest.RestFillActivity;
import com.garbenor.waiqing.ui.attendance.R;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.TimeUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApprovalFillActivity的子类，进行请假的提交
 */
public class AskLeaveFillActivity extends ApprovalFillActivity implements TextWatcher, InfoItemAdapter.InfoItemDisplayer {
    /**
     * Both runnables are created once in the constructor and reused, so removeCallbacks in
     * calculateAskLeave and calculateAnnual can drop a pending run of the same instance before
     * posting it again.
     */
    private CalculateAskLeaveRunable mCalculateAskLeaveRunable;
    private CalculateAAnnualRunnable mCalculateAAnnualRunnable;
    /**
     * The record being modified or the draft, set only when getModifyDataOrDraft is non-null; the
     * runnables compare its start_time, end_time and hours_val with the current range in modify
     * mode.
     */
    private AskLeave leave;
    /**
     * Shared by both runnables. It counts recalculations on an unchanged stored range that showed
     * the saved duration; from the third such run on, the duration is recomputed from the times.
     */
    private int calculateTime = 0;
    /**
     * Name of the selected leave type; comparing it to the annual-leave string decides which
     * range, unit and tip apply.
     */
    private String typeString;
    /**
     * Filled from leave_submit_limit.hour in onEventRunEnd; it stays 0 until that event succeeds.
     */
    private int advanceLeaveHours = 0;//请假需提前的小时数
    /**
     * True only when leave_submit_limit.switch is 1.
     */
    private boolean enableAdvanceLeaveRestriction = false;//是否开启请假提前时间限制
    /**
     * Remaining annual balance in days, kept as text and parsed with Float.parseFloat wherever it
     * is used.
     */
    private String annual_leave;//年休假

    /**
     * Hours that make one annual-leave day; all day/second conversions use it, e.g. 1.5 days at 8
     * gives 43200 seconds. Defaults to 24 when not stored.
     */
    private int annualHour;
    /**
     * 是否开启了新年休假制度
     */
    private String is_annual;

    public AskLeaveFillActivity() {
        mCalculateAAnnualRunnable = new CalculateAAnnualRunnable();
        mCalculateAskLeaveRunable = new CalculateAskLeaveRunable();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These stored values are read before super.onCreate, so any override the base class calls
        // while creating already sees them; onEventRunEnd may replace them later.
        annual_leave = SharedPreferenceDefine.getStringValue("annual_leave", "");
        is_annual = SharedPreferenceDefine.getStringValue("is_annual", "");
        annualHour = SharedPreferenceDefine.getIntValue("annualHour", 24);
        super.onCreate(savedInstanceState);
        mReadDraft = false;
        // These runners serve the event codes sent by pushAddEvent and pushModifyEvent, with
        // AskLeave as the result class.
        mEventManager.registerEventRunner("/leave/add", new ApprovalAddRunner("/leave/add", AskLeave.class));
        mEventManager.registerEventRunner("/leave/update", new ApprovalAddRunner("/leave/update", AskLeave.class));
        if (getModifyDataOrDraft() != null) {
            leave = (AskLeave) getModifyDataOrDraft();
            // When editing an annual leave whose status is not "3", its own days are added back to
            // the balance, so the edited request is measured against the balance it had before.
            // The sum is stored back as text.
            if (isOpenNewAnnualLeave() && WUtils.getString(R.string.attendance_annual).equals(leave.typename) && !"3".equals(leave.status)) {
                float f = Float.parseFloat(annual_leave);
                annual_leave = f + leave.convertSecondToDay(leave.hours_val, annualHour) + "";
            }
        }
        AndroidEventManager.getInstance().registerEventRunner("/vacation/manage/userInfo", new RestFillActivity.GetRunner("/vacation/manage/userInfo"));
        // The reply is handled in onEventRunEnd; it is sent without a progress indicator.
        pushEventNoProgress("/vacation/manage/userInfo");
    }

    @Override
    public void loadFieldsDataEnd(FieldsItem fieldsItem) {
        // After the base class loads field data, the type is reapplied so the right range is
        // shown: the stored typename when editing, otherwise an empty name, which selects the
        // normal layout.
        super.loadFieldsDataEnd(fieldsItem);
        if (getModifyDataOrDraft() != null) {
            setTypeString(((AskLeave) getModifyDataOrDraft()).typename);
        } else {
            setTypeString("");
        }
    }

    @Override
    protected void onAddFieldsItem() {
        // Fields are registered in display order. Both the temp_leave_time and leave_time ranges
        // are added, and setTypeString later hides one of them. "hours" uses this activity as its
        // text watcher and displayer, and TimeHoursViewProvider for the tip row.
        setUseCustomFields();
        //请假类型
        new SimpleFieldsItem("type_id", R.string.ask_leave_type).setValuesDataContextCreator(new TwoParamValuesDataContextCreator("type", "typename"))
                .setFillInfoBuilder(new FillActivity.FillInfoBuilder()
                        .launchProvider(ChooseItemActivity.buildChooseItemLaunchProvider("/leave/gettype"))
                        .isSubmitInfoDialogItems(true))
                .addToBuild(this);

        //临时添加的请假时间
        new AMPMStartAndEndTimeFieldsItem("temp_leave_time").setFillValuesDataContextCreator()
                .setHttpKey("temp_start_time", "temp_end_time", "start_time_type", "end_time_type")
                .setFillInfoBuilder(new FillActivity.FillInfoBuilder().isSubmitInfoDialogItems(true))
                .addToBuild(this);
        //请假时间
        new StartAndEndTimeFieldsItem("leave_time").setHasTime(true).setFillValuesDataContextCreator()
                .setFillInfoBuilder(new FillActivity.FillInfoBuilder().isSubmitInfoDialogItems(true))
                .addToBuild(this);


        //请假时长
        new TimeSimpleFieldsItem("hours", R.string.ask_leave_time_legnth)
                .setSimpleValuesDataContextCreator()
                .setUseEdit()
                .setInfoItemBuilder(new FieldsItem.InfoItemBuilder().editInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        .infoItemDisplayer(this).addEditTextWatcher(this))
                .setFillInfoBuilder(new FillActivity.FillInfoBuilder().isSubmitInfoDialogItems(true))
                .setInfoItemViewProvider(new TimeHoursViewProvider()).addToBuild(this);

        //请假事由
        new SimpleFieldsItem("explain", R.string.ask_leave_explain)
                .setSimpleValuesDataContextCreator()
                .setUseEdit().setCanEmpty(true).addToBuild(this);


        //图片
        new PhotoFieldsItem("pics").setSimplePhotoValuesDataContextCreator().setUIParam(false).addToBuild(this);

        //抄送
        Bundle ccToBundle = new Bundle();
        ccToBundle.putBoolean("choose", true);
        ccToBundle.putBoolean("multichoose", true);
        ccToBundle.putBoolean("need_all", true);
        // Chosen users and departments are read from cc_to_list and sent under cc_to; the field
        // may be left empty.
        new SimpleFieldsItem("cc_to", com.garbenor.waiqing.ui.common_module.R.string.clientmanage_client_chaosong_man).setCanFill(true)
                .setValuesDataContextCreator(new UserAndDeptValuesDataContextCreator("cc_to_list", "", "uid", "user_name"))
                .setFillInfoBuilder(new FillActivity.FillInfoBuilder().launchProvider(new FillActivity.LaunchActivityInfoItemLaunchProvider(OrgActivity.class).setBundle(ccToBundle))
                        .httpProvider(new UserAndDeptFillDataContextToHttpProvider("cc_to", "")).canEmpty(true))
                .addToBuild(this);

        new ApprovalFieldsItem("approval_id").addToBuild(this);
    }

    @Override
    protected void submit() {
        // Advance-notice check. The start time, in epoch seconds, comes from whichever range is
        // active and is compared with the current time in seconds. Example: limit 24, start 10
        // hours ahead, diff 36000 < 86400, so the dialog shows and nothing is submitted. An
        // unparseable start is only logged and submission continues.
        if (enableAdvanceLeaveRestriction) {
            String start_time = "";
            if (isOpenNewAnnualLeave() && isSelectAnnualLeave()) {
                start_time = getDataContextId("temp_leave_time-start");
            } else {
                start_time = getDataContextId("leave_time-start");
            }
            try {
                if (!TextUtils.isEmpty(start_time)) {
                    long start_time_ = Long.parseLong(start_time);
                    long timeMillis = System.currentTimeMillis() / 1000;
                    long diff = start_time_ - timeMillis;
                    if (diff < advanceLeaveHours * 3600L) {
                        showRestrictionDialog();
                        return;
                    }
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // In annual mode a tip equal to the over-balance message, which updateTips sets when the
        // request exceeds the balance, blocks submission with a toast.
        if (isOpenNewAnnualLeave() && isSelectAnnualLeave()) {
            InfoItemAdapter.InfoItem hours = findInfoItem("hours");
            Object tip = hours.getExtra("tip");
            if (tip instanceof String) {
                String tipString = (String) tip;
                if (WUtils.getString(R.string.attendance_format_askleave_three).equals(tipString)) {
                    ToastManager.getInstance().show(tipString);
                    return;
                }
            }
        }
        super.submit();
    }

    private void showRestrictionDialog() {
        // The dialog's message includes advanceLeaveHours, and its only action dismisses it; the
        // form stays open for the user to change the start.
        showYesNoDialog(R.string.experience_tip_ok, 0, WUtils.getString(R.string.attendance_message, advanceLeaveHours), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

    @Override
    protected void onBuildHttpValues(HashMap<String, String> values) {
        super.onBuildHttpValues(values);
        // When the hours item was filled from a chooser result, that result's id replaces the
        // typed value.
        InfoItemLaunchInfo info = getInfoItemLaunchInfo("hours");
        if (info != null && info.mFindResult != null) {
            values.put("hours", info.mFindResult.id);
        }
        // The duration text is converted to seconds here; an empty value is sent unchanged.
        if (values.containsKey("hours")) {
            String hours = values.get("hours");
            if (!TextUtils.isEmpty(hours)) {
                long secondTime = getTimeSecond(hours);
                values.put("hours", String.valueOf(secondTime));
            }
        }
        // The server reads start_time/end_time. In annual mode these are overwritten from the
        // half-day range; otherwise the temp keys are removed so only the normal range is sent.
        if (isOpenNewAnnualLeave() && isSelectAnnualLeave()) {
            if (values.containsKey("temp_start_time")) {
                values.put("start_time", values.get("temp_start_time"));
            }
            if (values.containsKey("temp_end_time")) {
                values.put("end_time", values.get("temp_end_time"));
            }
        } else {
            values.remove("temp_start_time");
            values.remove("temp_end_time");
        }
    }

    /**
     * Returns 0 for empty input. The text may be a bare number or one carrying unit strings, as
     * written by the runnables or typed by the user.
     */
    private long getTimeSecond(String hours) {
        long result = 0;
        if (!TextUtils.isEmpty(hours)) {
            // Days in annual mode: the day unit is stripped, then days × 3600 × annualHour, e.g.
            // "1.5" at annualHour 8 gives 43200.
            if (isSelectAnnualLeave() && isOpenNewAnnualLeave()) {//如果是年休假单位是天，需要转换
                if (hours.contains(WUtils.getString(R.string.day))) {
                    hours = hours.replace(WUtils.getString(R.string.day), "");
                }
                result = (long) (WUtils.safeParseFloat(hours) * 60 * 60 * annualHour);
            } else {
                int indexOfHour = hours.indexOf(WUtils.getString(R.string.hour));
                int indexOfMinute = hours.indexOf(WUtils.getString(R.string.fen));
                // A unit only counts when its index is above 0, so a unit at the very start is
                // treated as absent and the text falls through to plain-number parsing.
                if (indexOfHour > 0 || indexOfMinute > 0) {
                    if (indexOfHour > 0 && indexOfMinute > 0) {
                        String hour = hours.substring(0, indexOfHour);
                        // The minutes text starts two characters after the start of the hour unit.
                        // For 2 hours 30 minutes the result is 2×3600 + 30×60 = 9000.
                        String minute = hours.substring(indexOfHour + 2, indexOfMinute);
                        result = Integer.parseInt(hour) * 60 * 60 + Integer.parseInt(minute) * 60;
                    } else {
                        // With a single unit, hours × 3600 or minutes × 60 are used, e.g. 3 hours
                        // gives 10800 and 45 minutes gives 2700.
                        result = 60 * (indexOfHour > 0 ? 60 * Integer.parseInt(hours.substring(0, indexOfHour)) : Integer.parseInt(hours.substring(0, indexOfMinute)));
                    }
                } else {
                    // A bare number is taken as hours, e.g. "1.5" gives 5400.
                    result = (long) (WUtils.safeParseFloat(hours) * 60 * 60);
                }
            }
        }
        return result;
    }

    @Override
    public boolean checkEmpty(String tag, DataContext dataContext) {
        // With the new scheme on, the start and end tags of the hidden range answer false instead
        // of reaching the base check, so the unused range is left out of the empty check. With the
        // scheme off, every tag goes to the base check.
        if (isOpenNewAnnualLeave()) {
            if (isSelectAnnualLeave()) {//选择年休假时
                if ("leave_time-start".equals(tag)) {
                    return false;
                }
                if ("leave_time-end".equals(tag)) {
                    return false;
                }
            } else {//选择非年休假时
                if ("temp_leave_time-start".equals(tag)) {
                    return false;
                }
                if ("temp_leave_time-end".equals(tag)) {
                    return false;
                }
            }
        }
        return super.checkEmpty(tag, dataContext);
    }

    @Override
    protected boolean onInitCheckInfoItemEmpty() {
        return super.onInitCheckInfoItemEmpty();
    }


    @Override
    public void onSetDataContext(String tag, DataContext dataContext) {
        super.onSetDataContext(tag, dataContext);
        // Edits to the normal range recompute the duration unless annual mode is active.
        if (("leave_time-start".equals(tag) || "leave_time-end".equals(tag))
                && (!isOpenNewAnnualLeave() || !isSelectAnnualLeave())) {//请假时间变化并且是非年休假时
            calculateAskLeave();
        }
        // Edits to the half-day range recompute days only in annual mode.
        if (("temp_leave_time-start".equals(tag) || "temp_leave_time-end".equals(tag))
                && isOpenNewAnnualLeave() && isSelectAnnualLeave()) {//时间变化时并且选择的是年休假
            calculateAnnual();
        }
        // Choosing a type switches the layout through setTypeString, using the shown name.
        if ("type_id".equals(tag)) {//假勤选择
            setTypeString(dataContext.showString);
        }
    }

    private boolean isOpenNewAnnualLeave() {//是否开启了新的年休假
        return "1".equals(is_annual);
    }

    private boolean isDetailToThis() {
        return getModifyDataOrDraft() != null;
    }

    private boolean isSelectAnnualLeave() {//当前选择是否是年休假
        return WUtils.getString(R.string.attendance_annual).equals(typeString);
    }

    private void changeStyleToAnnualLeave() {//改变为年休假样式
        // All four time items must exist; otherwise nothing changes, including no clearing or
        // recalculation.
        if (mMapIdToInfoItem.containsKey("leave_time-start") && mMapIdToInfoItem.containsKey("leave_time-end") && mMapIdToInfoItem.containsKey("temp_leave_time-start") && mMapIdToInfoItem.containsKey("temp_leave_time-end")) {
            findInfoItemAdapter("leave_time-start").hideItem(findInfoItem("leave_time-start"));
            findInfoItemAdapter("leave_time-end").hideItem(findInfoItem("leave_time-end"));
            findInfoItemAdapter("temp_leave_time-start").showItem(findInfoItem("temp_leave_time-start"));
            findInfoItemAdapter("temp_leave_time-end").showItem(findInfoItem("temp_leave_time-end"));
            // The duration and the hidden normal range are cleared, so neither carries over into
            // the day unit. The tip then shows the full balance, and days are recomputed from
            // whatever the half-day range holds.
            setDataContextUpdateUI("hours", new DataContext(""));
            setDataContextUpdateUI("leave_time-start", new DataContext(""));
            setDataContextUpdateUI("leave_time-end", new DataContext(""));
            updateTips(false, 0);
            calculateAnnual();
        }
    }

    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        // Only a successful reply is handled; on failure the stored preference values stay in use.
        if (event.isEventCode("/vacation/manage/userInfo") && event.isSuccess()) {
            JSONObject jsonObject = event.findReturnParam(JSONObject.class);
            JSONObject info = jsonObject.optJSONObject("info");
            JSONObject setting = jsonObject.optJSONObject("setting");
            // For edits and drafts the balance and scheme flag keep their onCreate values,
            // including the add-back of the edited leave's days.
            if (getModifyDataOrDraft() == null) {
                annual_leave = info.optString("annual_leave");
                is_annual = setting.optString("is_annual");
            }
            JSONObject leaveSubmitLimit = jsonObject.optJSONObject("leave_submit_limit");
            // A switch of 1 enables the advance-notice limit; a missing hour reads as 0.
            int aSwitch = leaveSubmitLimit.optInt("switch", 0);
            int hour = leaveSubmitLimit.optInt("hour");
            enableAdvanceLeaveRestriction = aSwitch == 1;
            advanceLeaveHours = hour;
            GetVacationInfoPlugin.saveVacationInfo(jsonObject);
        }
    }

    @Override
    public List<CustomFields> getCustomFields() {
        List<CustomFields> customFields = super.getCustomFields();
        // In annual mode every "leave_time" field is followed by a copy renamed "temp_leave_time",
        // with the name inside its properties JSON updated as well, so the day range gets the same
        // configuration. If the JSON update fails, the copy is skipped and the original stays.
        if (isOpenNewAnnualLeave()) {
            List<CustomFields> newCustomFieldsList = new ArrayList<>();
            for (CustomFields fields : customFields) {
                newCustomFieldsList.add(fields);
                if ("leave_time".equals(fields.name)) {
                    try {
                        CustomFields customFields1 = new CustomFields(fields);
                        customFields1.name = "temp_leave_time";
                        JSONObject jsonObject = fields.getPropertys().getJSONObject();
                        jsonObject.put("name", "temp_leave_time");
                        customFields1.getPropertys().setValues(jsonObject);
                        newCustomFieldsList.add(customFields1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return newCustomFieldsList;
        }

        return customFields;
    }

    private void changeStyleToNormal() {
        // Mirror of changeStyleToAnnualLeave. It shows the normal range, clears the half-day range
        // and the duration, blanks the tip and recomputes hours from the normal range.
        if (mMapIdToInfoItem.containsKey("leave_time-start") && mMapIdToInfoItem.containsKey("leave_time-end") && mMapIdToInfoItem.containsKey("temp_leave_time-start") && mMapIdToInfoItem.containsKey("temp_leave_time-end")) {
            findInfoItemAdapter("leave_time-start").showItem(findInfoItem("leave_time-start"));
            findInfoItemAdapter("leave_time-end").showItem(findInfoItem("leave_time-end"));
            findInfoItemAdapter("temp_leave_time-start").hideItem(findInfoItem("temp_leave_time-start"));
            findInfoItemAdapter("temp_leave_time-end").hideItem(findInfoItem("temp_leave_time-end"));
            setDataContextUpdateUI("hours", new DataContext(""));
            setDataContextUpdateUI("temp_leave_time-start", new DataContext(""));
            setDataContextUpdateUI("temp_leave_time-end", new DataContext(""));
            updateTip("");
            calculateAskLeave();
        }
    }

    private void updateTips(boolean time, float hour) {
        if (time) {
            // Example: balance "5" and a request of 1.5 gives surplus 3.5, shown with one decimal
            // rounded half up. A request of 6 gives −1 and the over-balance message, which submit
            // checks. The sign test uses the unrounded surplus.
            float surplus = Float.parseFloat(annual_leave) - hour;
            BigDecimal b = new BigDecimal(surplus);
            float surplusOne = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            if (surplus >= 0f) {
                updateTip(WUtils.getString(R.string.attendance_format_askleave_two, hour, surplusOne));
            } else {
                updateTip(WUtils.getString(R.string.attendance_format_askleave_three));
            }
        } else {
            // With no duration the tip shows the whole balance.
            updateTip(WUtils.getString(R.string.attendance_format_askleave_one, annual_leave));
        }
    }

    private void updateTip(String tip) {
        // Outside annual mode the tip is forced empty, which hides the tip row.
        if (!isOpenNewAnnualLeave() || !isSelectAnnualLeave()) {
            tip = "";
        }
        InfoItemAdapter.InfoItem infoItem = findInfoItem("hours");
        // The tip is stored as an extra on the hours item. TimeHoursViewProvider reads it when
        // binding, and submit compares it with the over-balance message.
        infoItem.setExtra("tip", tip);
        notifyInfoItemChanged("hours");
    }

    private void calculateAnnual() {
        // Removing before posting collapses several triggers in one main-thread pass into a single
        // calculation.
        XApplication.getMainThreadHandler().removeCallbacks(mCalculateAAnnualRunnable);
        XApplication.getMainThreadHandler().post(mCalculateAAnnualRunnable);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            // A leading '.' is dropped, as is a leading '0' not followed by '.', '小' or '分', e.g.
            // "05" becomes "5" while "0.5" is kept.
            checkNumberDecimalValid(editable);
            double d = Double.parseDouble(editable.toString());
            // A value of 1E8 or more loses its last character, e.g. "100000000" becomes
            // "10000000".
            if (d >= 1E8) {
                editable.replace(editable.length() - 1, editable.length(), "");
            }
            // Decimals are limited to 1 for days in annual mode and 2 for hours otherwise.
            WUtils.checkNumberDecimalDigit(editable, isOpenNewAnnualLeave() && isSelectAnnualLeave() ? 1 : 2);
            boolean b = TextUtils.isEmpty(editable.toString());
            float time = Float.parseFloat(editable.toString());
            // Any parse failure, such as empty text or text with a unit, lands in the catch and
            // shows the balance-only tip.
            updateTips(!b, time);
        } catch (Exception e) {
            e.printStackTrace();
            updateTips(false, 0);
        }

    }

    @Override
    public boolean displayInfo(TextView textView, CharSequence charSequence, InfoItemAdapter.InfoItem infoItem) {
        // Empty text is grey; the hint appears only when the item shows an arrow, worded for days
        // in annual mode and for hours otherwise.
        if (TextUtils.isEmpty(charSequence)) {
            if (infoItem.mShowArrow) {
                if (isOpenNewAnnualLeave() && isSelectAnnualLeave()) {
                    textView.setText(WUtils.getString(R.string.ask_leave_input_days));
                } else {
                    textView.setText(WUtils.getString(R.string.ask_leave_input_hours));
                }
            }
            SystemUtils.setTextColorResId(textView, R.color.gray);
        } else {
            SystemUtils.setTextColorResId(textView, R.color.normal_black);
            // Non-empty text goes through formatHourShow so a unit is always displayed.
            textView.setText(formatHourShow(charSequence));
        }
        return true;
    }

    public CharSequence formatHourShow(CharSequence charSequence) {
        if (TextUtils.isEmpty(charSequence)) {
            return "";
        }
        String s = String.valueOf(charSequence);
        // For a bare number, annual mode shows days with their hour equivalent, and otherwise the
        // hour unit is appended. A parse failure returns the text unchanged.
        if (!isContainsTimeUnit(s)) {
            try {
                if (isOpenNewAnnualLeave() && isSelectAnnualLeave()) {
                    return getHourShowString(WUtils.safeParseFloat(s));
                } else {
                    return s + WUtils.getString(R.string.hour);
                }
            } catch (Exception e) {
                return s;
            }
        } else {
            // Text that already has a unit is reformatted only in annual mode when it carries the
            // day unit; anything else is returned as is.
            if (isOpenNewAnnualLeave() && isSelectAnnualLeave()) {
                if (charSequence.toString().contains(WUtils.getString(R.string.day))) {
                    return getHourShowString(WUtils.safeParseFloat(s.replace(WUtils.getString(R.string.day), "")));
                } else {
                    return s;
                }
            }
            return s;
        }
    }

    public boolean isContainsTimeUnit(String string) {
        // True when the minute, hour or day unit string appears anywhere in the text.
        return string.contains(WUtils.getString(R.string.fen)) || string.contains(WUtils.getString(R.string.hour)) || string.contains(WUtils.getString(R.string.day));
    }

    private void calculateAskLeave() {
        XApplication.getMainThreadHandler().removeCallbacks(mCalculateAskLeaveRunable);
        XApplication.getMainThreadHandler().post(mCalculateAskLeaveRunable);
    }

    static class TimeHoursViewProvider extends CalculTimeViewProvider {

        @Override
        public View getView(int position, InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent, InfoItemAdapter adapter) {
            // The text is captured before binding and restored on focus loss when the user leaves
            // the field empty.
            final CharSequence charSequence = item.mInfo;
            View view = super.getView(position, item, convertView, parent, adapter);
            EditText et = view.findViewById(R.id.etInfo);
            TextView tv = view.findViewById(R.id.tvInfo);
            TextView tvTip = view.findViewById(R.id.field_calcul_time_view_provider_tv_tip);

            // The tip row is visible only for a non-empty String tip; any other extra hides it.
            if (item.getExtra("tip") instanceof String) {
                String tip = (String) item.getExtra("tip");
                tvTip.setVisibility(TextUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
                tvTip.setText(tip);
            } else {
                tvTip.setVisibility(View.GONE);
            }
            // Gaining focus clears both the edit and the display text so the user types a fresh
            // value. Losing focus with nothing typed puts the captured text back.
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        et.setText("");
                        tv.setText("");
                    } else {
                        if (et.getText().toString().isEmpty()) {
                            et.setText(charSequence);
                        }

                    }
                }
            });
            return view;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        registerPluginAtHead(new SubmitInfoDialogSubmitInterpter());
    }

    @Override
    protected void pushAddEvent() {
        // The runners registered in onCreate under the same codes handle the add and update
        // events.
        pushEventSuccessFinish("/leave/add", R.string.sumbit_success, buildHttpValuesByFillProvider());
    }

    @Override
    protected void pushModifyEvent() {
        pushEventSuccessFinish("/leave/update", R.string.toast_modify_success, buildHttpValuesByFillProvider());
    }

    @Override
    public void onBackPressed() {
        // If showing the cancel-confirmation dialog throws, back falls through to the default
        // behaviour.
        try {
            showSureCancelFillDialog();
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    /**
     * 重载，提交信息对话框中去掉当前未使用的那组请假时间字段
     */
    @Override
    public Collection<InfoItemAdapter.InfoItem> getSubmitInfoDialogItems() {
        Collection<InfoItemAdapter.InfoItem> originList = super.getSubmitInfoDialogItems();
        List<InfoItemAdapter.InfoItem> newList = new ArrayList<>();
        // Each item is kept unless it is the start or end of the range the current mode does not
        // use.
        for (InfoItemAdapter.InfoItem item : originList) {
            if (isSelectAnnualLeave() && isOpenNewAnnualLeave()) {
                if (!"leave_time-start".equals(item.getId()) && !"leave_time-end".equals(item.getId())) {
                    newList.add(item);
                }
            } else {
                if (!"temp_leave_time-start".equals(item.getId()) && !"temp_leave_time-end".equals(item.getId())) {
                    newList.add(item);

                }
            }

        }
        return newList;
    }


    private String getHourShowString(float days) {
        // Hours are truncated: 1.5 days at 8 gives 12, and 0.3 days at 8 gives 2.4, then 2. The
        // result is the day number, the day unit, then the formatted hours text.
        int hours = (int) (days * annualHour);
        String temp = WUtils.getString(R.string.attendance_format_show_time_, hours);
        return days + WUtils.getString(R.string.day) + temp;
    }

    private float getCurrentDays(boolean startType, boolean endType, float dayCount) {
        float days = dayCount;
        // Half-day adjustment by the two time_type flags: both true adds 0.5, start true and end
        // false adds 1, both false adds 0.5, start false and end true adds nothing. Example: 2
        // whole days with both true gives 2.5.
        if (startType && endType) {
            days += 0.5;
        } else if (startType && !endType) {
            days += 1;
        } else if (!startType && !endType) {
            days += 0.5;
        }
        return days;
    }

    private static void checkNumberDecimalValid(Editable s) {
        if (!TextUtils.isEmpty(s)) {
            if (s.charAt(0) == '.' || (s.charAt(0) == '0' && s.length() > 1
                    && s.charAt(1) != '.' && s.charAt(1) != '小' && s.charAt(1) != '分')) {
                s.replace(0, 1, "");
            }
        }
    }

    /**
     * Day duration for the half-day range. Both ends are moved to midnight by dealWithTime, whole
     * days between them are counted, then getCurrentDays applies the time_type flags.
     */
    private class CalculateAAnnualRunnable implements Runnable {
        @Override
        public void run() {
            String endTime = getDataContextId("temp_leave_time-end");
            String startTime = getDataContextId("temp_leave_time-start");
            // Nothing happens when either data context is missing. When either end lacks a
            // time_type flag, the tip is reset to the balance.
            if (getDataContext("temp_leave_time-end") != null && getDataContext("temp_leave_time-start") != null) {
                DataContext endDataContext = getDataContext("temp_leave_time-end");
                DataContext startDataContext = getDataContext("temp_leave_time-start");
                if (endDataContext.getValues() != null && endDataContext.getValues().containsKey("time_type") && startDataContext.getValues() != null && startDataContext.getValues().containsKey("time_type")) {
                    boolean endType = (boolean) endDataContext.getValue("time_type");
                    boolean startType = (boolean) startDataContext.getValue("time_type");
                    updataTime(startTime, endTime, startType, endType);
                } else {
                    updateTips(false, 0);
                }
            }
        }

        private long dealWithTime(long time) {
            String hms = DateFormatUtils.format(time, DateFormatUtils.getHms());
            // Example: an end at 23:59:59 on day 3 plus 1 second is the next midnight, and minus
            // 86400 gives midnight of day 3. A start at 12:00:00 on day 1 becomes midnight of day
            // 1, so the difference is two days.
            if ("23:59:59".equals(hms)) {
                time++;
                time -= 60 * 60 * 24;
            } else if ("12:00:00".equals(hms)) {
                time -= 60 * 60 * 12;
            }
            return time;
        }

        private void updataTime(String startTime, String endTime, boolean startType, boolean endType) {
            try {
                if (!TextUtils.isEmpty(endTime) && !TextUtils.isEmpty(startTime)) {
                    // Integer division drops any partial day left after normalising.
                    long dayTime = (dealWithTime(Long.parseLong(endTime)) - dealWithTime(Long.parseLong(startTime))) / 60 / 60 / 24;//计算天数
                    float days = getCurrentDays(startType, endType, dayTime);
                    String timeShow = days + WUtils.getString(R.string.day);
                    // In modify mode, while the range still equals the stored one, the first two
                    // runs show the saved hours_val in days instead of the recomputed value; later
                    // runs, or any changed range, recompute.
                    if (isModify()) {
                        if (dealWithTime(Long.parseLong(endTime)) == dealWithTime(leave.end_time) && dealWithTime(Long.parseLong(startTime)) == dealWithTime(leave.start_time)) {
                            if (calculateTime < 2) {
                                calculateTime++;
                                updateTips(true, leave.convertSecondToDay(leave.hours_val, annualHour));
                                // The id holds the day number that getTimeSecond later converts,
                                // and the shown text adds the day unit.
                                setDataContextUpdateUI("hours", new DataContext(leave.convertSecondToDay(leave.hours_val, annualHour) + "", leave.convertSecondToDay(leave.hours_val, annualHour) + WUtils.getString(R.string.day)));
                            } else {
                                updateTips(true, getCurrentDays(startType, endType, dayTime));
                                setDataContextUpdateUI("hours", new DataContext(getCurrentDays(startType, endType, dayTime) + "", timeShow));
                            }
                        } else {
                            updateTips(true, getCurrentDays(startType, endType, dayTime));
                            setDataContextUpdateUI("hours", new DataContext(getCurrentDays(startType, endType, dayTime) + "", timeShow));
                        }
                    } else {
                        updateTips(true, getCurrentDays(startType, endType, dayTime));
                        setDataContextUpdateUI("hours", new DataContext(getCurrentDays(startType, endType, dayTime) + "", timeShow));
                    }
                } else {
                    updateTips(false, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hour duration for the normal range. The seconds difference is formatted by TimeUtils, that
     * text serves as both id and shown value, and getTimeSecond parses it back into seconds on
     * submit.
     */
    private class CalculateAskLeaveRunable implements Runnable {

        @Override
        public void run() {
            String endTime = getDataContextId("leave_time-end");
            String startTime = getDataContextId("leave_time-start");
            updataTime(startTime, endTime);
        }

        private void updataTime(String startTime, String endTime) {
            try {
                if (!TextUtils.isEmpty(endTime) && !TextUtils.isEmpty(startTime)) {
                    long times = Long.parseLong(endTime) - Long.parseLong(startTime);
                    // An end before the start clears the duration instead of showing a negative
                    // length.
                    if (times < 0L) {//结束时间比开始时间要早
                        setDataContextUpdateUI("hours", new DataContext("", ""));
                    } else {
                        String disTimeShow = TimeUtils.getDisTimeShow(times, false, true);
                        if (isModify()) {
                            // While the range equals the stored one, the first two runs show the
                            // saved hours_val, parsed as a long number of seconds; later runs show
                            // the recomputed length.
                            if (Long.parseLong(endTime) == leave.end_time && Long.parseLong(startTime) == leave.start_time) {
                                if (calculateTime < 2) {
                                    calculateTime++;
                                    String time = TimeUtils.getDisTimeShow(Long.parseLong(leave.hours_val), false, true);
                                    setDataContextUpdateUI("hours", new DataContext(time, time));
                                } else {
                                    setDataContextUpdateUI("hours", new DataContext(disTimeShow, disTimeShow));
                                }
                            } else {
                                setDataContextUpdateUI("hours", new DataContext(disTimeShow, disTimeShow));
                            }

                        } else {
                            setDataContextUpdateUI("hours", new DataContext(disTimeShow, disTimeShow));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Besides storing the name, this reapplies the layout. Annual style is used only when the new
     * scheme is on and the name is the annual-leave string; every other case uses the normal
     * style.
     */
    public void setTypeString(String typeString) {
        this.typeString = typeString;
        if (isOpenNewAnnualLeave()) {
            if (WUtils.getString(R.string.attendance_annual).equals(typeString)) {
                changeStyleToAnnualLeave();
            } else {
                changeStyleToNormal();
            }
        } else {
            changeStyleToNormal();
        }
    }
}
