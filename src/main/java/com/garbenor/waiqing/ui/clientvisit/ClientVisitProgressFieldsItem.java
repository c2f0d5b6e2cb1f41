/*
 * Adds one row to an InfoItemAdapter whose view is built by a provider lambda, and keeps the row's
 * label and value text views so that later setters can update them in place. buildInto must run
 * before updateValue can change visibility; before that, only the stored value changes. The row
 * starts hidden, and each updateValue stores the value, refreshes the text, shows or hides the
 * row, and refreshes the adapter.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * 编辑拜访中"跟进表单"多选字段行。
 *
 * <p>显示字段标题与当前值，值为空时显示未选择文案；点击修改按钮时回调传入的监听器。
 */
public class ClientVisitProgressFieldsItem extends FieldsItem {

    /**
     * Fallback title used by setFieldLabel when the given label is empty or null.
     */
    private final String mDefaultLabel;
    private String mLabel;
    /**
     * An empty string means no value; it is never null because updateValue maps null to "".
     */
    private String mCurValue = "";

    private InfoItemAdapter mAdapter;
    private TextView mTvLabel;
    private TextView mTvValue;
    private final View.OnClickListener mOnModify;
    private InfoItemAdapter.InfoItem mItem;

    public ClientVisitProgressFieldsItem(String id,
                                         String defaultLabel,
                                         View.OnClickListener onModify) {
        super(id);
        mDefaultLabel = defaultLabel;
        mLabel = defaultLabel;
        mOnModify = onModify;
    }

    public void buildInto(InfoItemAdapter adapter) {
        InfoItemAdapter.InfoItem it = InfoItemAdapter.InfoItem.build(getId())
                .viewProvider((pos, item, convertView, parent, ia) -> {
                    // A given convertView is reused, and every bind sets label, value and listener
                    // again, so the cached text views always belong to the view bound last.
                    View v = convertView;
                    if (v == null) {
                        v = SystemUtils.inflate(parent.getContext(),
                                R.layout.clientvisit_adapter_fill_progress);
                    }
                    mTvLabel = (TextView) v.findViewById(R.id.tv_label);
                    mTvLabel.setText(mLabel);
                    mTvValue = (TextView) v.findViewById(R.id.tv_value);
                    mTvValue.setText(displayText(v.getContext()));
                    v.findViewById(R.id.tv_modify).setOnClickListener(mOnModify);
                    return v;
                });
        adapter.addItem(it);
        mAdapter = adapter;
        mItem = it;
        // 默认隐藏，由 updateValue 控制显示
        adapter.hideItem(it);
    }

    @Override
    protected void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
        buildInto(adapter);
    }

    /**
     * An empty value shows the "not chosen" string; for example, updateValue(true, null) shows
     * that placeholder.
     */
    private CharSequence displayText(Context ctx) {
        if (TextUtils.isEmpty(mCurValue)) {
            return ctx.getString(R.string.no_choose);
        }
        return mCurValue;
    }

    /**
     * 设置字段标题，空 / null 回退到默认标题。
     */
    public void setFieldLabel(String label) {
        String next = ClientVisitProgressUtils.resolveProgressLabel(label, mDefaultLabel);
        // An unchanged label returns early and leaves the view untouched.
        if (next.equals(mLabel)) {
            return;
        }
        mLabel = next;
        // Before the row is first bound there is no view yet; the provider lambda applies mLabel
        // at the next bind.
        if (mTvLabel != null) {
            mTvLabel.setText(next);
        }
    }

    /**
     * 更新值与可见性。
     *
     * @param visible  false 时隐藏本行
     * @param idString 当前显示的值；null 视为空
     */
    public void updateValue(boolean visible, String idString) {
        mCurValue = idString == null ? "" : idString;
        if (mTvValue != null) {
            mTvValue.setText(displayText(mTvValue.getContext()));
        }
        // Before buildInto runs, visibility is not applied, and a later buildInto hides the row
        // whatever was asked here.
        if (mAdapter != null && mItem != null) {
            if (visible) {
                mAdapter.showItem(mItem);
            } else {
                mAdapter.hideItem(mItem);
            }
            // Showing or hiding alone does not refresh the list, so the adapter is notified after
            // each change.
            mAdapter.notifyDataSetChanged();
        }
    }

    public boolean hasValue() {
        return !TextUtils.isEmpty(mCurValue);
    }
}
