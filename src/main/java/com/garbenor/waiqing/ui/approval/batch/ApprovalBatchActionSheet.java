/*
 * A bottom dialog for batch approval: it lists the valid items of a pre-check result, lets the
 * user approve or reject the selected ones, and then switches to a result view. The constructor
 * preselects every valid id, and onCreate binds the views and then builds the list rows. Row
 * toggles, text edits and type switches all end in updateConfirmEnable, which decides whether
 * confirm can be pressed. onConfirm validates the input, locks submission and hands a copy of the
 * selection to the Listener. The caller must later call showResult to unlock and show the success
 * and failure counts.
 */
package com.garbenor.waiqing.ui.approval.batch;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.LinkedHashSet;

/**
 * 批量审批底部弹层。
 *
 * <p>功能：
 * - 通过/驳回切换：通过时显示"通过意见"，驳回时显示驳回原因与驳回范围
 * - 列表：默认全选，可逐条 toggle；统计已选笔数与金额
 * - 确定：回调 onBatchConfirm（参数为已勾选的 id 集合 + 通过意见 / 驳回范围 / 驳回原因）
 * - 完成：关闭弹层并回调 onBatchFinish
 */
public class ApprovalBatchActionSheet extends Dialog {

    /**
     * Passed back unchanged as the type argument of onBatchConfirm; any mCurrentType other than
     * TYPE_PASS is handled as a rejection in onConfirm.
     */
    public static final int TYPE_PASS = 1;
    public static final int TYPE_REJECT = 2;

    /**
     * Sent as denyScope when rejecting; from-start is the fallback when no radio button, or the
     * from-start one, is checked.
     */
    public static final String SCOPE_FROM_START = "from-start";
    public static final String SCOPE_FROM_DENY_POINT = "from-deny-point";

    public interface Listener {
        /**
         * Receives a fresh copy of the selection; suggestion is non-null only for a pass, while
         * scope and reason are non-null only for a rejection.
         */
        void onBatchConfirm(int type, LinkedHashSet<String> selectedIds, String approveSuggestion,
                            String denyScope, String denyReason);
        void onBatchFinish();
    }

    private final Activity mActivity;
    private final ApprovalBatchResult mCheckResult;
    /**
     * Insertion-ordered, so the ids reach the listener in list order, except that a re-checked
     * item moves to the end.
     */
    private final LinkedHashSet<String> mSelectedIds = new LinkedHashSet<>();
    private final Listener mListener;
    private final String mTypeName;

    private View mLayForm;
    private View mLayFormButtons;
    private View mLayResult;
    private TextView mBtnConfirm;
    private TextView mTvSelectedNum;
    private TextView mTvStatAmount;
    private View mLayStatAmount;
    private TextView mTvPassOpDesc;
    private TextView mTvRejectOpDesc;

    private EditText mEtApproveRemark;
    private EditText mEtDenyReason;
    private RadioGroup mRgRejectScope;

    /**
     * Mirrors the type radio group; it picks which input is required and which extra fields are
     * sent on confirm.
     */
    private int mCurrentType;
    private boolean mMustRemark;
    /**
     * True from a confirm until showResult; while set, updateConfirmEnable keeps confirm disabled
     * even if the text changes.
     */
    private boolean mSubmitting;

    public ApprovalBatchActionSheet(Activity activity, ApprovalBatchResult checkResult,
                                    int defaultType, String typeName, Listener listener) {
        super(activity, R.style.dialog);
        mActivity = activity;
        mCheckResult = checkResult;
        mCurrentType = defaultType;
        mTypeName = typeName;
        mListener = listener;
        // 默认全选
        if (checkResult != null) {
            // Starts with every valid item selected, so the list rows are drawn checked and the
            // first stats show the full count.
            for (ApprovalBatchResult.ValidItem v : checkResult.valid) {
                mSelectedIds.add(v.id);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approval_batch_action_sheet);

        // 头部
        TextView tvTitle = (TextView) findViewById(R.id.tvSheetTitle);
        // The type name supplied by the caller is put into the title string.
        tvTitle.setText(WUtils.getString(R.string.approval_batch_sheet_title, mTypeName));

        mLayForm = findViewById(R.id.layForm);
        mLayFormButtons = findViewById(R.id.layFormButtons);
        mLayResult = findViewById(R.id.layResult);
        mTvSelectedNum = (TextView) findViewById(R.id.tvStatSelectedNum);
        mTvStatAmount = (TextView) findViewById(R.id.tvStatAmount);
        mLayStatAmount = findViewById(R.id.layStatAmount);
        mEtApproveRemark = (EditText) findViewById(R.id.etApproveRemark);
        mEtDenyReason = (EditText) findViewById(R.id.etDenyReason);
        mRgRejectScope = (RadioGroup) findViewById(R.id.rgRejectScope);
        mBtnConfirm = (TextView) findViewById(R.id.btnSheetConfirm);

        // 必填时提示文字着色强调
        mMustRemark = (mCheckResult != null && mCheckResult.approveRemarkMust);
        // A required remark applies to both the pass suggestion and the reject reason; only their
        // hints change here, and the real check is done in updateConfirmEnable and onConfirm.
        if (mMustRemark) {
            int huxiaoRed = mActivity.getResources().getColor(R.color.must_fit_light);
            mEtApproveRemark.setHint(R.string.approval_batch_pass_suggestion_hint_required);
            mEtApproveRemark.setHintTextColor(huxiaoRed);
            mEtDenyReason.setHint(R.string.approval_batch_reject_reason_hint_required);
            mEtDenyReason.setHintTextColor(huxiaoRed);
        }
        // 驳回范围锁定：根据预检返回的 deny_scope_locked 设置
        if (mCheckResult != null && mCheckResult.denyScopeLocked) {
            // 只保留"从头开始驳回"选项，隐藏"从驳回节点驳回"
            ((android.widget.RadioButton) findViewById(R.id.rbScopeFromStart)).setChecked(true);
            // When locked, from-start is checked and the other option is hidden, so onConfirm can
            // only ever send SCOPE_FROM_START.
            findViewById(R.id.rbScopeFromDenyPoint).setVisibility(View.GONE);
        }

        // TextWatcher 监听输入变化，控制确定按钮启用状态
        TextWatcher inputWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmEnable();
            }
        };
        // One watcher serves both inputs, because updateConfirmEnable reads only the input for the
        // current type.
        mEtApproveRemark.addTextChangedListener(inputWatcher);
        mEtDenyReason.addTextChangedListener(inputWatcher);

        // 全部笔数（valid 数量，不依赖勾选数）
        ((TextView) findViewById(R.id.tvStatTotalNum))
                .setText(String.valueOf(mCheckResult == null ? 0 : mCheckResult.valid.size()));
        // 金额统计 — hasTotalCost 时才显示
        mLayStatAmount.setVisibility(mCheckResult != null && mCheckResult.hasTotalCost ? View.VISIBLE : View.GONE);

        // 通过/驳回切换
        RadioButton rbPass = (RadioButton) findViewById(R.id.rbTypePass);
        RadioButton rbReject = (RadioButton) findViewById(R.id.rbTypeReject);
        RadioGroup rgType = (RadioGroup) findViewById(R.id.rgBatchType);
        // These checks are set before the change listener is attached, so they do not fire it;
        // that is why applyTypeUI is called directly next.
        rbPass.setChecked(mCurrentType == TYPE_PASS);
        rbReject.setChecked(mCurrentType == TYPE_REJECT);
        applyTypeUI(mCurrentType);
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the reject button counts as pass.
                mCurrentType = checkedId == R.id.rbTypeReject ? TYPE_REJECT : TYPE_PASS;
                applyTypeUI(mCurrentType);
            }
        });

        // 操作描述 TextView（两个表单各一个，由 refreshStats 统一刷新）
        mTvPassOpDesc = (TextView) findViewById(R.id.tvPassOpDesc);
        mTvRejectOpDesc = (TextView) findViewById(R.id.tvRejectOpDesc);
        // 列表
        buildListRows();
        // Must run after the list is built and both description views are bound, so the first
        // counts and the amount match the preselection.
        refreshStats();

        // 按钮
        findViewById(R.id.btnSheetCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dismiss(); }
        });
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early while confirm is disabled, so a click can never bypass the
                // required-remark and empty-selection rules.
                if (!mBtnConfirm.isEnabled()) return;
                onConfirm();
            }
        });
        findViewById(R.id.btnResultFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then notifies, so the caller sees the dialog already closed.
                dismiss();
                if (mListener != null) mListener.onBatchFinish();
            }
        });

        // 底部弹层，固定为屏幕高度的 72%
        Window window = getWindow();
        window.setWindowAnimations(R.style.dialog_bottom_anim);
        window.setGravity(Gravity.BOTTOM);
        android.util.DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        // Full width at 72% of the screen height; for example, a 2000-pixel-high display gives a
        // 1440-pixel sheet.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (dm.heightPixels * 0.72f));
    }

    /**
     * Shows the remark area for a pass and the reason plus scope area for a reject; a type that is
     * neither hides both.
     */
    private void applyTypeUI(int type) {
        boolean isPass = type == TYPE_PASS;
        // 通过：显示"通过意见"，驳回：显示驳回原因+范围
        findViewById(R.id.layPassRemark).setVisibility(isPass ? View.VISIBLE : View.GONE);
        findViewById(R.id.layRejectArea).setVisibility(type == TYPE_REJECT ? View.VISIBLE : View.GONE);
        updateConfirmEnable();
    }

    /**
     * 根据当前 type / 勾选数量 / 必填状态刷新确定按钮启用。
     *
     * <p>启用条件：
     * <ul>
     *   <li>至少勾选 1 条</li>
     *   <li>意见必填时：通过 → 通过意见非空；驳回 → 驳回原因非空</li>
     * </ul></p>
     */
    private void updateConfirmEnable() {
        // Calls that arrive before onCreate has bound the button do nothing.
        if (mBtnConfirm == null) return;
        // The base rule is an idle sheet with at least one selected id; the remark check is added
        // only when remarks are required.
        boolean enabled = !mSubmitting && !mSelectedIds.isEmpty();
        if (enabled && mMustRemark) {
            // Only the input for the current type is checked, so a filled pass suggestion does not
            // enable a rejection with an empty reason.
            EditText input = mCurrentType == TYPE_PASS ? mEtApproveRemark : mEtDenyReason;
            enabled = input != null && input.getText().toString().trim().length() > 0;
        }
        mBtnConfirm.setEnabled(enabled);
    }

    private void buildListRows() {
        LinearLayout layList = (LinearLayout) findViewById(R.id.layBatchSheetList);
        // With no check result the list stays empty; the total shows 0 and confirm stays disabled,
        // because nothing was preselected.
        if (mCheckResult == null) return;
        for (final ApprovalBatchResult.ValidItem item : mCheckResult.valid) {
            final View row = SystemUtils.inflate(mActivity, R.layout.approval_batch_sheet_item);
            final ImageView ivCheck = (ImageView) row.findViewById(R.id.ivItemCheck);
            ((TextView) row.findViewById(R.id.tvItemUser)).setText(buildUserLine(item));
            ((TextView) row.findViewById(R.id.tvItemSub)).setText(buildSubLine(item));
            TextView tvCost = (TextView) row.findViewById(R.id.tvItemCost);
            if (item.hasCost) {
                tvCost.setVisibility(View.VISIBLE);
                tvCost.setText(WUtils.getString(R.string.approval_batch_amount_format,
                        WUtils.formatPrice(item.cost)));
            } else {
                tvCost.setVisibility(View.GONE);
            }
            ivCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove returns true if the id was present, which unchecks it; otherwise the
                    // id is added back, which checks it.
                    if (!mSelectedIds.remove(item.id)) mSelectedIds.add(item.id);
                    ivCheck.setImageResource(mSelectedIds.contains(item.id)
                            ? R.drawable.gen2_icon_check
                            : R.drawable.gen2_icon_uncheck);
                    // Each toggle updates the count, the descriptions, the amount and the confirm
                    // state together.
                    refreshStats();
                }
            });
            layList.addView(row);
        }
    }

    private String buildUserLine(ApprovalBatchResult.ValidItem item) {
        String name = TextUtils.isEmpty(item.user_name) ? "" : item.user_name;
        String tn = TextUtils.isEmpty(item.typename) ? "" : item.typename;
        // For example, name "Li" and typename "Trip" give "Li·Trip"; an empty typename gives just
        // "Li", and an empty name gives "·Trip".
        return tn.isEmpty() ? name : name + "·" + tn;
    }

    private String buildSubLine(ApprovalBatchResult.ValidItem item) {
        // A non-positive creation time leaves the sub line blank instead of formatting an invalid
        // date.
        if (item.time_create <= 0) return "";
        return DateFormatUtils.format(item.time_create, DateFormatUtils.getBarsMdHm());
    }

    /**
     * The selected count appears in three places: the stat and the descriptions of both forms, so
     * switching type never shows a stale number.
     */
    private void refreshStats() {
        mTvSelectedNum.setText(String.valueOf(mSelectedIds.size()));
        // 操作描述中显示已选笔数
        String desc = WUtils.getString(R.string.approval_batch_op_desc, mSelectedIds.size());
        if (mTvPassOpDesc != null) mTvPassOpDesc.setText(desc);
        if (mTvRejectOpDesc != null) mTvRejectOpDesc.setText(desc);
        if (mCheckResult != null && mCheckResult.hasTotalCost) {
            // Only selected items that have a cost are summed; selected costs 12.5 and 30 plus an
            // unselected 7 give 42.5.
            double amount = 0d;
            for (ApprovalBatchResult.ValidItem v : mCheckResult.valid) {
                if (mSelectedIds.contains(v.id) && v.hasCost) amount += v.cost;
            }
            mTvStatAmount.setText(WUtils.getString(R.string.approval_batch_amount_format,
                    WUtils.formatPrice(amount)));
        }
        // 必填校验放在 updateConfirmEnable 统一处理
        updateConfirmEnable();
    }

    private void toast(final int resId) {
        // Posted through runOnUiThread, so a toast can be requested from any thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onConfirm() {
        // Repeats the enable rules as a final check and shows a toast instead of failing quietly.
        if (mSelectedIds.isEmpty()) {
            toast(R.string.approval_batch_none_selected);
            return;
        }
        String suggestion = null;
        String scope = null;
        String reason = null;
        if (mCurrentType == TYPE_PASS) {
            suggestion = mEtApproveRemark.getText().toString();
            if (mMustRemark && suggestion.trim().isEmpty()) {
                toast(R.string.approval_batch_pass_suggestion_empty);
                return;
            }
        } else {
            // An unchecked group returns -1, which also maps to SCOPE_FROM_START.
            scope = mRgRejectScope.getCheckedRadioButtonId() == R.id.rbScopeFromDenyPoint
                    ? SCOPE_FROM_DENY_POINT : SCOPE_FROM_START;
            reason = mEtDenyReason.getText().toString();
            // Trimming means a reason made only of spaces counts as empty when remarks are
            // required.
            if (mMustRemark && reason.trim().isEmpty()) {
                toast(R.string.approval_batch_reject_reason_empty);
                return;
            }
        }
        // 确定按钮置为不可点，避免重复提交
        mSubmitting = true;
        // Set together with mSubmitting, so later text edits cannot turn the button back on while
        // the request runs.
        mBtnConfirm.setEnabled(false);
        if (mListener != null) {
            // A copy is passed, so row toggles made after confirming do not change the set the
            // listener holds.
            mListener.onBatchConfirm(
                    mCurrentType,
                    new LinkedHashSet<String>(mSelectedIds),
                    suggestion,
                    scope,
                    reason);
        }
    }

    /**
     * 由调用方在通过/驳回返回结果后切换到结果视图。
     */
    public void showResult(ApprovalBatchResult result) {
        // 恢复确定按钮，便于再次提交
        mSubmitting = false;
        // Clears the submission lock and swaps the form and its buttons for the result panel; a
        // null result shows 0 successes and 0 failures.
        mBtnConfirm.setEnabled(true);
        mLayForm.setVisibility(View.GONE);
        mLayFormButtons.setVisibility(View.GONE);
        mLayResult.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvResultSummary)).setText(
                WUtils.getString(R.string.approval_batch_result_summary,
                        result == null ? 0 : result.successCount,
                        result == null ? 0 : result.failCount));
        LinearLayout layFail = (LinearLayout) findViewById(R.id.layFailList);
        // Cleared first, so calling showResult again replaces the failure list instead of adding
        // to it.
        layFail.removeAllViews();
        if (result != null) {
            // One padded text line per failure, showing its id and reason.
            for (ApprovalBatchResult.FailReason r : result.failReasons) {
                TextView tv = new TextView(mActivity);
                int pad = WUtils.dipToPixel(14);
                tv.setPadding(pad, WUtils.dipToPixel(6), pad, WUtils.dipToPixel(6));
                tv.setTextSize(13f);
                tv.setText(WUtils.getString(R.string.approval_batch_fail_item, r.id, r.reason));
                layFail.addView(tv);
            }
        }
    }
}
