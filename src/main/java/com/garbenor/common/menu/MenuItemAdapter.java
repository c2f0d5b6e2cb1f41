/*
 * Lists menu entries as text rows, each with its icon on the left, followed by one footer row.
 * Positions below the entry count are entries of view type 0; the single extra position is the
 * footer, which is view type 1 and cannot be clicked.
 */
package com.garbenor.common.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.library.R;

/**
 * The entries of a menu as rows (text with the icon on its left), closed by a footer row
 * (xlibrary_menuitem_footer) that can't be clicked.
 */
public class MenuItemAdapter extends SetBaseAdapter<Menu> {

	protected final Context mContext;

	public MenuItemAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		// One more than the entry count for the footer, so an empty menu still shows the footer
		// alone.
		return mListObject.size() + 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Two view types keep the list from handing the footer to an entry row for reuse, or the
		// reverse. For example, with 3 entries, positions 0 to 2 are type 0 and position 3 is type
		// 1.
		return position < mListObject.size() ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < mListObject.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position >= mListObject.size()) {
			return convertView != null ? convertView
					: LayoutInflater.from(mContext).inflate(R.layout.xlibrary_menuitem_footer, parent, false);
		}
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		// 12 dp converted to pixels; at density 2 this gives 24 px of padding and 12 px between
		// the icon and the text.
		int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
		tv.setPadding(padding, padding, padding, padding);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv.setCompoundDrawablePadding(padding / 2);
		Menu menu = mListObject.get(position);
		tv.setText(menu.getText());
		// An icon of 0 sets no drawable, which also clears any icon left on a recycled row.
		tv.setCompoundDrawablesWithIntrinsicBounds(menu.getIcon(), 0, 0, 0);
		return tv;
	}
}
