/*
 * Click handler for an image cell: it keeps the column, an index, a list and a string value
 * captured when the cell was bound, and on click passes them with the clicked view to the
 * adapter's onPicCellClick.
 */
package com.garbenor.waiqing.ui.a.report.table;

import android.view.View;

import com.garbenor.waiqing.ui.a.report.table.model.TableColumn;

import java.util.ArrayList;

/**
 * 图片单元格点击监听器。
 */
public final class PicCellClickListener implements View.OnClickListener {
    public final TableItemViewProvider.TableRowAdapter adapter;
    public final TableColumn column;
    public final int index;
    public final ArrayList list;
    public final String value;

    public PicCellClickListener(
            final TableItemViewProvider.TableRowAdapter adapter,
            final TableColumn column,
            final int index,
            final ArrayList list,
            final String value
    ) {
        this.adapter = adapter;
        this.column = column;
        this.index = index;
        this.list = list;
        this.value = value;
    }

    @Override
    public final void onClick(final View v) {
        adapter.onPicCellClick(column, index, list, value, v);
    }
}
