/*
 * Shows a bottom-anchored, full-width dialog that lets the user pick any number of follow-up
 * options and returns the chosen ids as a comma-separated string. The constructor stores the
 * options and the current id string, then binds them. Binding fills the list, preselects the
 * options whose ids appear in the current string, and shows a tip naming them when two or more are
 * preselected. Every tap toggles one option and refreshes the save button and error text, so save
 * is enabled only while something is selected. Saving joins the selected ids, passes them to the
 * listener and dismisses; cancel just dismisses. bindData only fills the list if onSetContentView
 * has already created the adapter.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.a.dialog.BaseDialog;
import com.garbenor.waiqing.ui.common_module.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * 多选跟进表单弹窗。
 *
 * <p>确定后回传所有已选 ID。未选任何项时保存不可点击。
 * 默认选中 2 个及以上选项时显示提示文案。
 */
public class ClientVisitProgressDialog extends BaseDialog {

    public interface OnSaveListener {
        /**
         * @param selectedIds 逗号分隔的已选 ID
         */
        void onSave(String selectedIds);
    }

    private final List<IdAndName> mOptions;
    /**
     * The initial selection as a comma-separated id string; it may be null.
     */
    private final String mCurIds;
    private final OnSaveListener mListener;

    private ProgressAdapter mAdapter;
    private View mLlTip;
    private TextView mTvTip;
    private TextView mTvErr;

    public ClientVisitProgressDialog(Context context,
                                     List<IdAndName> options,
                                     String curIds,
                                     OnSaveListener listener) {
        super(context);
        mOptions = options;
        mCurIds = curIds;
        mListener = listener;
        bindData();
    }

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.clientvisit_dialog_progress);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        mLlTip = findViewById(R.id.ll_tip);
        mTvTip = (TextView) findViewById(R.id.tv_tip);
        mTvErr = (TextView) findViewById(R.id.tv_err);

        mAdapter = new ProgressAdapter();
        // Multi-select mode lets toggleSelectItem add and remove items independently instead of
        // replacing a single choice.
        mAdapter.setMultiSelectMode();
        ListView lv = (ListView) findViewById(R.id.lv_progress);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener((parent, view, position, id) -> {
            Object obj = mAdapter.getItem(position);
            // The type check guards the cast in case the adapter returns something other than an
            // option.
            if (obj instanceof IdAndName) {
                mAdapter.toggleSelectItem((IdAndName) obj);
                refreshSaveBtnState();
            }
        });
    }

    private void bindData() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.replaceAll(mOptions);

        // For example, " a, b,,c" gives {a, b, c}; ids that match no option are dropped by
        // filterSelected.
        Set<String> idSet = ClientVisitProgressUtils.parseProgressIds(mCurIds);
        List<IdAndName> preSelected = ClientVisitProgressUtils.filterSelected(mOptions, idSet);
        if (!preSelected.isEmpty()) {
            mAdapter.addAllSelectItem(preSelected);
        }

        // The tip reflects only the preselected set and is not updated when the user later toggles
        // options.
        if (preSelected.size() >= 2 && mLlTip != null && mTvTip != null) {
            String names = ClientVisitProgressUtils.joinNamesByDun(preSelected);
            mTvTip.setText(getContext().getString(
                    R.string.clientvisit_progress_multi_tip, preSelected.size(), names));
            mLlTip.setVisibility(View.VISIBLE);
        } else if (mLlTip != null) {
            mLlTip.setVisibility(View.GONE);
        }
        refreshSaveBtnState();
    }

    private void refreshSaveBtnState() {
        // Without an adapter the count is 0, so save stays disabled and the error text is shown.
        int count = mAdapter == null ? 0 : mAdapter.getAllSelectItem().size();
        if (mBtnOk != null) {
            mBtnOk.setEnabled(count > 0);
        }
        if (mTvErr != null) {
            // 未选中时显示提示；有选中时隐藏
            mTvErr.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected View onCreateBtnOK() {
        return findViewById(R.id.btn_save);
    }

    @Override
    protected View onCreateBtnCancel() {
        return findViewById(R.id.btn_cancel);
    }

    @Override
    protected void onBtnOkClicked(View v) {
        Collection<IdAndName> selected = mAdapter.getAllSelectItem();
        if (selected == null || selected.isEmpty()) {
            return;
        }
        // The ids follow the order of the adapter's selection collection; they are not re-sorted
        // to match the option order.
        List<IdAndName> ordered = new ArrayList<>(selected);
        String ids = ClientVisitProgressUtils.joinSelectedIds(ordered);
        // If every selected id is blank, nothing is saved and the dialog stays open.
        if (ids.length() == 0) {
            return;
        }
        if (mListener != null) {
            mListener.onSave(ids);
        }
        dismiss();
    }

    @Override
    protected void onBtnCancleClicked(View v) {
        super.onBtnCancleClicked(v);
        dismiss();
    }

    private class ProgressAdapter extends SetBaseAdapter<IdAndName> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = SystemUtils.inflate(parent.getContext(),
                        R.layout.clientvisit_adapter_progress_item);
            }
            IdAndName item = (IdAndName) getItem(position);
            ImageView ivCheck = (ImageView) convertView
                    .findViewById(R.id.iv_check);
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            // A null item leaves the recycled row showing its previous name and check state.
            if (item != null) {
                tvName.setText(item.name);
                ivCheck.setSelected(isSelected(item));
            }
            return convertView;
        }
    }
}
