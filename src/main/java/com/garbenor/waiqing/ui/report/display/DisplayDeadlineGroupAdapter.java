/*
 * Backs an editable list of deadline groups, each a GoodsTimeLimit that pairs a count with a date.
 * getView binds each row to its item. The count field writes item.count directly through a
 * TextWatcher that clamps it to 1..99999, and the plus and minus buttons step that count. The
 * delete button drops the row while more than one remains, and tapping the date area hands the
 * item to onGroupDateClick. Count edits and deletions report through onGroupChanged, so the
 * listener and the date name should be set before rows are bound.
 */
package com.garbenor.waiqing.ui.report.display;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.goods.GoodsCountHelper;
import com.garbenor.waiqing.ui.report.goods.GoodsTimeLimit;
import com.garbenor.waiqing.utils.DateFormatUtils;

/**
 * 期间列表适配器
 * 每个 item 展示：数量输入（加减按钮） + 日期选择
 */
public class DisplayDeadlineGroupAdapter extends SetBaseAdapter<GoodsTimeLimit> {

    /**
     * Inclusive bounds for a row's count; the typed text, the buttons and the watcher all keep
     * item.count inside 1..99999.
     */
    private static final int MIN_COUNT = 1;
    private static final int MAX_COUNT = 99999;
    
    /** 日期标签名 */
    private String mDateName;
    
    /**
     * Applied to each row's date label only when non-empty; otherwise the label keeps whatever
     * text the view already had.
     */
    public void setDateName(String dateName) {
        mDateName = dateName;
    }
    
    /** 数据变化回调 */
    public interface OnGroupChangeListener {
        /**
         * Fires after each count edit and after a row deletion. Button presses count as edits,
         * because they go through the field's watcher.
         */
        void onGroupChanged();
        /**
         * Receives the tapped row's item; this adapter never writes item.time itself.
         */
        void onGroupDateClick(GoodsTimeLimit tl);
    }
    
    private OnGroupChangeListener mGroupChangeListener;
    
    public void setOnGroupChangeListener(OnGroupChangeListener listener) {
        mGroupChangeListener = listener;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = SystemUtils.inflate(parent.getContext(), R.layout.display_deadline_group_item);
            holder = new ViewHolder();
            holder.btnDelete = convertView.findViewById(R.id.btnDelete);
            holder.btnMinus = convertView.findViewById(R.id.btnMinus);
            holder.etCount = convertView.findViewById(R.id.tvCount);
            holder.btnPlus = convertView.findViewById(R.id.btnPlus);
            holder.tvDateLabel = convertView.findViewById(R.id.tvDateLabel);
            holder.tvDate = convertView.findViewById(R.id.tvDate);
            holder.layoutDate = convertView.findViewById(R.id.layoutDate);
            convertView.setTag(holder);

            // Input setup and FillActivity registration happen only when a row view is first
            // inflated, so each EditText is registered once however often it is rebound.
            GoodsCountHelper.setInputType(holder.etCount);
            Context ctx = parent.getContext();
            if(ctx instanceof FillActivity){
                FillActivity activity = (FillActivity) ctx;
                activity.getEditTextInListViewHelper().manageEditText(holder.etCount);
                activity.registerEditTextForClickOutSideHideIMM(holder.etCount);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final GoodsTimeLimit item = (GoodsTimeLimit) getItem(position);
        
        // 删除按钮：仅有多个期数时显示
        holder.btnDelete.setVisibility(getCount() > 1 ? View.VISIBLE : View.GONE);
        
        // 数量
        TextWatcher watcher = (TextWatcher) holder.etCount.getTag(R.id.tvCount);
        // The row may be recycled from another item. Its old watcher is detached before setText,
        // so the new text is neither written into that other item's count nor reported as a
        // change.
        if (watcher != null) {
            holder.etCount.removeTextChangedListener(watcher);
        }
        holder.etCount.setText(String.valueOf(item.count));
        // Created after setText, so showing the current count does not fire onGroupChanged. It is
        // stored in the field's tag under R.id.tvCount so the next bind can find and remove it.
        watcher = new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // An emptied field becomes 1 at once. Each s.replace in this method re-enters the
                // watcher with the corrected text, which then passes the checks.
                if(str.isEmpty()){
                    str = String.valueOf(MIN_COUNT);
                    s.replace(0, s.length(), str);
                }
                int num;
                try {
                    num = Integer.parseInt(str);
                } catch (NumberFormatException e) {
                    // Text that does not parse as an int is treated as out of range: a run of
                    // digits too long for an int is clamped to the maximum, anything else to 1.
                    num = str.matches("\\d+") ? MAX_COUNT + 1 : MIN_COUNT - 1;
                }
                // Examples: "0" parses to 0 and is reset to 1. "123456" exceeds 99999 and is reset
                // to 99999. "99999999999" overflows int but is all digits, so it also ends at
                // 99999.
                if (num > MAX_COUNT) {
                    s.replace(0, s.length(), String.valueOf(MAX_COUNT));
                    num = MAX_COUNT;
                } else if (num < MIN_COUNT) {
                    s.replace(0, s.length(), String.valueOf(MIN_COUNT));
                    num = MIN_COUNT;
                }
                // The count is written straight into the bound item, so the adapter's own data
                // holds the edit.
                item.count = num;
                
                if (mGroupChangeListener != null) {
                    mGroupChangeListener.onGroupChanged();
                }
            }
        };
        holder.etCount.addTextChangedListener(watcher);
        holder.etCount.setTag(R.id.tvCount, watcher);
        
        // 日期标签
        if (mDateName != null && !mDateName.isEmpty()) {
            holder.tvDateLabel.setText(mDateName);
        }
        // 日期（item.time > 0 时显示具体日期，否则隐藏日期并将标签标红）
        if (item.time > 0) {
            // item.time is divided by 1000 before formatting; for example, 1700000000000 is passed
            // as 1700000000.
            holder.tvDate.setText(DateFormatUtils.format(item.time / 1000L, DateFormatUtils.getDateFormat("yyyy.MM.dd")));
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDateLabel.setTextColor(0xFF2D2B2C);
        } else {
            holder.tvDate.setVisibility(View.GONE);
            holder.tvDateLabel.setTextColor(0xFFFF5031);
        }

        // 删除
        holder.btnDelete.setOnClickListener(v -> {
            // Checked again at click time, because the row count may have dropped since this view
            // was bound; this keeps the last remaining row from being removed.
            if (getCount() > 1) {
                removeItem(item);
                if (mGroupChangeListener != null) {
                    mGroupChangeListener.onGroupChanged();
                }
            }
        });
        
        // 减
        holder.btnMinus.setOnClickListener(v -> {
            // Setting the field's text runs the watcher, which stores the same count again and
            // notifies the listener, so no direct callback is needed here.
            if (item.count > MIN_COUNT) {
                item.count--;
                holder.etCount.setText(String.valueOf(item.count));
            }
        });
        
        // 加
        holder.btnPlus.setOnClickListener(v -> {
            if (item.count < MAX_COUNT) {
                item.count++;
                holder.etCount.setText(String.valueOf(item.count));
            }
        });

        holder.layoutDate.setOnClickListener(v -> {
            if (mGroupChangeListener != null) {
                mGroupChangeListener.onGroupDateClick(item);
            }
        });
        
        return convertView;
    }
    
    /**
     * Holds the row's child views in the row's tag so recycled rows skip findViewById; etCount is
     * the field with the id tvCount.
     */
    private static class ViewHolder {
        ImageView btnDelete;
        ImageView btnMinus;
        EditText etCount;
        ImageView btnPlus;
        TextView tvDateLabel;
        TextView tvDate;
        View layoutDate;
    }
}
