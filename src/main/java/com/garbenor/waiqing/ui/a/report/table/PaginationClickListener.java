/*
 * Click handler for one pagination button. Each instance is tied to one table item and one page
 * number, and on click passes them, with the adapter, context, scroll view, pagination layout and
 * the clicked view, to the provider's onPaginationClick.
 */
package com.garbenor.waiqing.ui.a.report.table;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 分页按钮点击监听器。
 */
public final class PaginationClickListener implements View.OnClickListener {
    public final TableItemViewProvider provider;
    public final TableFieldsItem item;
    /**
     * The page is fixed at construction, so each page button needs its own listener instance.
     */
    public final int page;
    public final TableItemViewProvider.TableRowAdapter adapter;
    public final Context context;
    public final HorizontalScrollView scrollView;
    public final LinearLayout paginationLayout;

    public PaginationClickListener(
            final TableItemViewProvider provider,
            final TableFieldsItem item,
            final int page,
            final TableItemViewProvider.TableRowAdapter adapter,
            final Context context,
            final HorizontalScrollView scrollView,
            final LinearLayout paginationLayout
    ) {
        this.provider = provider;
        this.item = item;
        this.page = page;
        this.adapter = adapter;
        this.context = context;
        this.scrollView = scrollView;
        this.paginationLayout = paginationLayout;
    }

    @Override
    public final void onClick(final View v) {
        // The clicked view goes last, after the captured state.
        provider.onPaginationClick(item, page, adapter, context, scrollView, paginationLayout, v);
    }
}
