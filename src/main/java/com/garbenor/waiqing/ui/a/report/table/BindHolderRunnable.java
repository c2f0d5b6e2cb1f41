/*
 * Holds every argument needed to finish binding one table item and, when run, hands them unchanged
 * to the provider's onBindHolderReady. All fields are final and set once in the constructor, so
 * whoever runs it later gets exactly the views and data captured when it was built.
 */
package com.garbenor.waiqing.ui.a.report.table;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 绑定后的渲染任务。
 */
public final class BindHolderRunnable implements Runnable {
    /**
     * Receiver of the deferred call; every other field is passed to it as an argument.
     */
    public final TableItemViewProvider provider;
    public final Context context;
    public final LinearLayout container;
    public final TableFieldsItem item;
    public final TableItemViewProvider.TableRowAdapter adapter;
    public final RecyclerView recyclerView;
    public final TextView firstTextView;
    public final TextView secondTextView;
    public final HorizontalScrollView scrollView;
    public final LinearLayout paginationLayout;

    public BindHolderRunnable(
            final TableItemViewProvider provider,
            final Context context,
            final LinearLayout container,
            final TableFieldsItem item,
            final TableItemViewProvider.TableRowAdapter adapter,
            final RecyclerView recyclerView,
            final TextView firstTextView,
            final TextView secondTextView,
            final HorizontalScrollView scrollView,
            final LinearLayout paginationLayout
    ) {
        this.provider = provider;
        this.context = context;
        this.container = container;
        this.item = item;
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.firstTextView = firstTextView;
        this.secondTextView = secondTextView;
        this.scrollView = scrollView;
        this.paginationLayout = paginationLayout;
    }

    @Override
    public final void run() {
        // The argument order must match onBindHolderReady's parameter list, so a change to that
        // signature has to be mirrored here and in the constructor.
        provider.onBindHolderReady(context, container, item, adapter, recyclerView, firstTextView, secondTextView,
                scrollView, paginationLayout);
    }
}
