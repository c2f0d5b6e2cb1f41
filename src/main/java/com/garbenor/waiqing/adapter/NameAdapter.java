/*
 * Lists NameObject entries as rows that show only the name, with the icon hidden, inflated from a
 * given layout or a default one. In gray style each row's background is picked by its position so
 * the rows read as one grouped table.
 */
package com.garbenor.waiqing.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.NameObject;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing_core.R;

public class NameAdapter extends SetBaseAdapter<NameObject> {

	public final static int UI_STYLE_WHITE = 1;
	public final static int UI_STYLE_GRAY = 2;

	protected int uiStyle = UI_STYLE_WHITE;

	/**
	 * Inflated for each new row; it must contain the name, icon and iconName views that getView
	 * uses.
	 */
	public final int mLayoutId;

	public NameAdapter(int layoutId) {
		mLayoutId = layoutId;
	}

	public NameAdapter() {
		this(R.layout.adapter_icon_name);
	}

	public NameAdapter setUiStyle(int uiStyle) {
		this.uiStyle = uiStyle;
		return this;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = SystemUtils.inflate(parent.getContext(), mLayoutId);
		}
		NameObject nameObject = (NameObject) getItem(position);
		SimpleViewHolder holder = SimpleViewHolder.get(convertView);
		holder.setText(R.id.name, nameObject.getName());
		holder.hide(R.id.icon);
		if (uiStyle == UI_STYLE_GRAY) {
			View view = holder.findView(R.id.iconName);
			setBackground(view, position, true);
		}
		return convertView;
	}

	/**
	 * Picks the drawable by row position. With one row that row is both top and bottom, so single
	 * is used; with three rows, 0 is top, 1 middle and 2 bottom. selector chooses the
	 * pressed-state variant.
	 */
	public void setBackground(View view, int position, boolean selector) {
		boolean isTop = position == 0;
		boolean isBottom = position == getCount() - 1;
		if (isTop && isBottom) {
			view.setBackgroundResource(selector ? R.drawable.selector_gen_table_single : R.drawable.gen_table_single);
		} else if (isTop) {
			view.setBackgroundResource(selector ? R.drawable.selector_gen_table_top : R.drawable.gen_table_top);
		} else if (isBottom) {
			view.setBackgroundResource(selector ? R.drawable.selector_gen_table_bottom : R.drawable.gen_table_bottom);
		} else {
			view.setBackgroundResource(selector ? R.drawable.selector_gen_table_middle : R.drawable.gen_table_middle);
		}
	}

}
