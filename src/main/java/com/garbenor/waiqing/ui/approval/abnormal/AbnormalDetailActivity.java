/*
 * Shows one attendance-abnormality request for approval, on top of ApprovalDetailActivity.
 * onCreate reads the intent extras and registers runners for the detail, approve and delete
 * events. The detail runner sends the record id under "presence_id" when the screen is opened from
 * an abnormal record, and under "id" otherwise. onAddFieldsItem declares read-only rows for the
 * punch data and the requested correction. When the detail event succeeds, onUpdateUi writes the
 * returned Abnormal into those rows. onRestart re-registers the detail runner and refreshes, and
 * launchFillActivity passes the loaded item and its presence_id to the edit screen.
 */
package com.garbenor.waiqing.ui.approval.abnormal;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.LaunchFillActivityBundlePlugin;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.ui.approval.ApprovalDetailActivity;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsDetailActivityPlugin;
import com.garbenor.waiqing.ui.attendance.R;
import com.garbenor.waiqing.utils.DateFormatUtils;

/**
 * 考勤异常
 */
public class AbnormalDetailActivity extends ApprovalDetailActivity {

    private Bundle mBundle;
    /**
     * Set only from the intent extras; it chooses which HTTP key carries the id in detail
     * requests.
     */
    private boolean fromAbnormalRecord = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBundle = getIntent().getExtras();
        if (mBundle != null) {
            onInitApplyItem();
            fromAbnormalRecord = mBundle.getBoolean("fromAbnormalRecord", false);
        }

        // For example, extras holding fromAbnormalRecord=true give "presence_id"; no extras, or
        // false, give "id".
        String idKey = fromAbnormalRecord ? "presence_id" : "id";

        // The runner is tied to getDetailEventCode(), parses into Abnormal, and is given the
        // "data" sub-key.
        mEventManager.registerEventRunner(getDetailEventCode(), new AbnormalEditRunner(getDetailEventCode(),
                Abnormal.class).setIdHttpKey(idKey).setSubJsonKey("data"));
        mEventManager.registerEventRunner(getApproveEventCode(), new ApprovalFieldsDetailActivityPlugin.AgreeRunner("/approve/abnormal/approve"));
        mEventManager.registerEventRunner(getDeleteEventCode(), new SimpleDeleteRunner(getDeleteEventCode()));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The detail runner is re-registered with the same key choice before the refresh below, so
        // the pull-down fetch goes through it.
        String idKey = fromAbnormalRecord ? "presence_id" : "id";

        mEventManager.registerEventRunner(getDetailEventCode(), new AbnormalEditRunner(getDetailEventCode(),
                Abnormal.class).setIdHttpKey(idKey).setSubJsonKey("data"));
        onPullDownToRefresh();
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        // Uses a pull-to-refresh layout that includes a status area in place of the base layout.
        ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_with_status;
    }

    @Override
    protected void onAddFieldsItem() {
        super.onAddFieldsItem();

        // Called before any row is added, so the rows below take the place of the base's default
        // fields.
        setUseCustomFields();

        // 顶部显示状态
        new SimpleFieldsItem("presence_status_text", R.string.attendance_abnormal_style).setSimpleValuesDataContextCreator().setCanFill(false).addToBuild(this);
        new SimpleFieldsItem("presence_attendance", R.string.attendance_time).setSimpleValuesDataContextCreator().setCanFill(false).addToBuild(this);
        new SimpleFieldsItem("presence_type_text", R.string.attendance_clock_in_style).setSimpleValuesDataContextCreator().setCanFill(false).addToBuild(this);
        new SimpleFieldsItem("presence_date_text", R.string.attendance_clock_in_date).setSimpleValuesDataContextCreator().setCanFill(false).addToBuild(this);
        new SimpleFieldsItem("presence_time_text", R.string.attendance_clock_in_time).setSimpleValuesDataContextCreator().setCanFill(false).addToBuild(this);
        new SimpleFieldsItem("presence_location", R.string.attendance_clock_in_location).setSimpleValuesDataContextCreator().setCanFill(false).addToBuild(this);

        // 申请补签的时间和地点
        new SimpleFieldsItem("correct_time", R.string.attendance_abnormal_apply_time).setValuesDataContextCreator(new ValuesDataContextCreator() {
            @Override
            public DataContext createDataContext(Propertys p) {
                // A numeric millisecond string is formatted with getHms(). A non-numeric or null
                // value makes parseLong throw, and the raw string is shown instead.
                String correct_time = p.getStringValue("correct_time");
                try {
                    return new DataContext(correct_time, DateFormatUtils.format(Long.parseLong(correct_time),
                            DateFormatUtils.getHms()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                return new DataContext(correct_time, correct_time);
            }
        }).setCanFill(false).addToBuild(this);
        new SimpleFieldsItem("correct_location", R.string.attendance_abnormal_apply_location).setSimpleValuesDataContextCreator().setCanFill(false).addToBuild(this);
        // The explanation row uses the edit style and may be left blank.
        new SimpleFieldsItem("explain", R.string.attendance_abnormal_description).setSimpleValuesDataContextCreator().setCanFill(false).setUseEdit()
                .setCanEmpty(true).addToBuild(this);

        addCommonAdapter();
    }

    @Override
    public void onEventRunEnd(Event evt) {
        super.onEventRunEnd(evt);
        // This string equals getDetailEventCode(); only a successful detail fetch refreshes the
        // rows.
        if (evt.isEventCode("/approve/abnormal/edit") && evt.isSuccess()) {
            onUpdateUi(evt.findReturnParam(Abnormal.class));
        }
    }

    @Override
    public void updateItem(String key, DataContext dataContext) {
        // 打卡位置为空时，显示 “-”
        if ("presence_location".equals(key) && dataContext != null && TextUtils.isEmpty(dataContext.showString)) {
            dataContext = new DataContext(key, "-");
        }
        super.updateItem(key, dataContext);
    }

    /**
     * Unlike the runner in onCreate, this one sets no id key.
     */
    static XHttpRunner createGetDetailRunner() {
        return new AbnormalEditRunner("/approve/abnormal/edit", Abnormal.class).setSubJsonKey("data");
    }

    @Override
    public void launchFillActivity() {
        // Does nothing until a detail item has loaded.
        if (getItem() != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", getItem());
            // The cast relies on the detail runner having produced an Abnormal.
            bundle.putString("presence_id", ((Abnormal) getItem()).presence_id);
            // A null class means no fill screen, and nothing is launched.
            Class<?> cls = getFillActivityClass(bundle);
            if (cls != null) {
                // Each plugin may add to the bundle before the activity starts.
                for (LaunchFillActivityBundlePlugin p : getPlugins(LaunchFillActivityBundlePlugin.class)) {
                    p.onHandleLaunchFillActivityBundle(bundle);
                }
                SystemUtils.launchActivityForResult(this, cls, bundle, getLaunchFillActivityRequestCode());

            }
        }
    }

    private void onUpdateUi(Abnormal abnormal) {
        InfoItemAdapter.updateInfoItem(mSectionAdapter, "presence_status_text", abnormal.presence_status_text);
        InfoItemAdapter.updateInfoItem(mSectionAdapter, "presence_attendance", abnormal.presence_attendance);
        InfoItemAdapter.updateInfoItem(mSectionAdapter, "presence_type_text", abnormal.presence_type_text);
        InfoItemAdapter.updateInfoItem(mSectionAdapter, "presence_date_text", abnormal.presence_date_text);
        InfoItemAdapter.updateInfoItem(mSectionAdapter, "presence_time_text", abnormal.presence_time_text);
        // 显示打卡位置
        FieldsItem item=getFieldsItem("presence_location");
        if(item!=null){
            // The location row is forced visible, and an empty location shows "-", the same as in
            // updateItem.
            item.setIsShow(true);
        }
        InfoItemAdapter.updateInfoItem(mSectionAdapter, "presence_location", TextUtils.isEmpty(abnormal.presence_location)?"-":abnormal.presence_location);
        try {
            // A non-numeric correct_time leaves this row unchanged, and correct_location is still
            // updated after it.
            InfoItemAdapter.updateInfoItem(mSectionAdapter, "correct_time", DateFormatUtils.format(Long.parseLong(abnormal.correct_time), DateFormatUtils.getHms()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        InfoItemAdapter.updateInfoItem(mSectionAdapter, "correct_location", abnormal.correct_location);
    }

    @Override
    public String getApproveEventCode() {
        return "/approve/abnormal/approve";
    }

    @Override
    public String getDeleteEventCode() {
        return "/approve/abnormal/del";
    }

    @Override
    public String getDetailEventCode() {
        return "/approve/abnormal/edit";
    }

    @Override
    public String getModifyEventCode() {
        return "abnormal_modify";
    }
}
