/*
 * Puts a header row with a clear button in front of the wrapped history adapter and moves every
 * other row down by one. The header takes position 0 and a view type of its own, carries no item
 * and is not clickable; every other call goes to the wrapped adapter at position - 1. Clearing
 * asks for confirmation first, then removes the stored history and empties the adapter.
 */
package com.garbenor.waiqing.adapter.wrapper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing_core.R;

/**
 * Shows the recently used items (kept by RecentUseHelper in the table) under a "history" row
 * whose clear button, once confirmed, empties the table and the list. Nothing shows while there
 * is no history.
 */
public class HistoryAdapterWrapper extends AdapterWrapper {

	private final String mTableName;

	private final SetBaseAdapter<?> mHistoryAdapter;

	private final Context mContext;

	public HistoryAdapterWrapper(String tableName, SetBaseAdapter<?> adapter, Context context) {
		super(adapter);
		mTableName = tableName;
		mHistoryAdapter = adapter;
		mContext = context;
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		// With 3 history items the count is 4 (the header plus 3); with none it is 0, so the
		// header never shows alone.
		return count > 0 ? count + 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : super.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position == 0 ? -1 : super.getItemId(position - 1);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// The header's type equals the wrapped adapter's type count, one past its highest type;
		// getViewTypeCount adds one to make room for it. For example, with 2 wrapped types the
		// header is type 2.
		return position == 0 ? super.getViewTypeCount() : super.getItemViewType(position - 1);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position != 0 && super.isEnabled(position - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Item rows come from the wrapped adapter; for example, position 2 is its item 1.
		if (position != 0) {
			return super.getView(position - 1, convertView, parent);
		}
		// The header is built only once. A recycled view here can only be a header, because the
		// header has its own type, so it already has its click listener.
		if (convertView == null) {
			Context context = parent.getContext();
			int padding = SystemUtils.dipToPixel(context, 10);
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setGravity(Gravity.CENTER_VERTICAL);
			ll.setPadding(padding, padding / 2, padding, padding / 2);
			TextView tvTitle = new TextView(context);
			tvTitle.setText(R.string.clientvisit_history_record);
			ll.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			TextView tvClear = new TextView(context);
			tvClear.setText(R.string.clear_list);
			tvClear.setPadding(padding, 0, 0, 0);
			tvClear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showClearDialog();
				}
			});
			ll.addView(tvClear);
			convertView = ll;
		}
		return convertView;
	}

	private void showClearDialog() {
		// The dialog uses the context given to the constructor, not the row's.
		new AlertDialog.Builder(mContext)
				.setMessage(R.string.clear_list_dialog_msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both the table and the shown list are emptied, so the rows drawn from
						// the adapter match the stored history.
						RecentUseHelper.deleteAll(mTableName);
						mHistoryAdapter.clear();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
