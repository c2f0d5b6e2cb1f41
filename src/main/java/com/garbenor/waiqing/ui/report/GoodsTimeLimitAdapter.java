/*
 * Binds GoodsTimeLimit items into rows showing the item id, a label shared by all rows, and a date
 * that appears only when the item has a time. Row clicks go to the base adapter's item-click
 * intercepter.
 */
package com.garbenor.waiqing.ui.report;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.goods.GoodsTimeLimit;
import com.garbenor.waiqing.utils.DateFormatUtils;

public class GoodsTimeLimitAdapter extends SetBaseAdapter<GoodsTimeLimit> {
    /**
     * The same label is used as the prefix of every row; it stays null until setName is called.
     */
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = SystemUtils.inflate(parent.getContext(), R.layout.order_goods_timelimit_view);
        }
        GoodsTimeLimit goodsTimeLimit = (GoodsTimeLimit) getItem(position);
        // Re-attached on every bind so that a recycled row reports the item now at its position,
        // not the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getOnItemClickIntercepter() != null) {
                    getOnItemClickIntercepter().onInterceptItemClick(goodsTimeLimit);
                }
            }
        });
        TextView mTvTitle = convertView.findViewById(R.id.tv_name);
        TextView mTvTime = convertView.findViewById(R.id.tv_time);
        final TextView mTvPrefix = convertView.findViewById(R.id.tv_title);
        mTvTitle.setText(goodsTimeLimit.getId());
        // A positive time shows the date with a dark prefix color; zero or a negative value hides
        // the date and switches the prefix to a warning color.
        if (goodsTimeLimit.time > 0) {
            mTvTime.setVisibility(View.VISIBLE);
            mTvPrefix.setTextColor(0xFF2D2B2C);
        } else {
            mTvTime.setVisibility(View.GONE);
            mTvPrefix.setTextColor(0xFFFF5031);
        }
        mTvPrefix.setText(name);
        // Runs even when the date is hidden; time is treated as milliseconds and divided down to
        // the seconds DateFormatUtils expects.
        mTvTime.setText(DateFormatUtils.format(goodsTimeLimit.time / 1000, DateFormatUtils.getDateFormat("yyyy.MM.dd")));
        return convertView;
    }
}
