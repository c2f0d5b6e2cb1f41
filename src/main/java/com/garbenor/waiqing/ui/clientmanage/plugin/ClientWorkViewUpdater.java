package com.garbenor.waiqing.ui.clientmanage.plugin;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.ui.a.viewbuilder.ViewUpdater;
import com.garbenor.waiqing.ui.a.viewbuilder.ViewUpdaterManager;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * A client row's line of another function's work for the client (e.g. its visits): the count
 * under numKey and the last time (seconds) under timeKey of the row's item. The manager's object
 * is the list's sort id (none: the first sort, "1"): the line shows only for the show sort ids
 * and is highlighted for the highlight ones.
 */
public class ClientWorkViewUpdater implements ViewUpdater {

	private final int mIconResId;
	private final String mNumKey;
	private final String mTimeKey;
	private final String mName;
	private final String mUnit;
	private final Set<String> mHighlightSortIds = new HashSet<String>();
	private final Set<String> mShowSortIds = new HashSet<String>();

	public ClientWorkViewUpdater(int iconResId, String numKey, String timeKey, String name, String unit) {
		mIconResId = iconResId;
		mNumKey = numKey;
		mTimeKey = timeKey;
		mName = name;
		mUnit = unit;
	}

	public ClientWorkViewUpdater addHighlightSortId(String sortId) {
		mHighlightSortIds.add(sortId);
		return this;
	}

	public ClientWorkViewUpdater addShowSortId(String sortId) {
		mShowSortIds.add(sortId);
		return this;
	}

	@Override
	public View onUpdateView(ViewUpdaterManager manager, Object item, View convertView, ViewGroup parent) {
		String sortId = manager.getObject() == null ? "1" : String.valueOf(manager.getObject());
		if (!mShowSortIds.contains(sortId) || !(item instanceof BaseItem)) {
			return null;
		}
		Propertys p = ((BaseItem) item).mPropertys;
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(parent.getContext());
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(13);
			tv.setCompoundDrawablePadding(WUtils.dipToPixel(6));
			tv.setCompoundDrawablesWithIntrinsicBounds(mIconResId, 0, 0, 0);
		}
		StringBuilder sb = new StringBuilder(mName).append(mUnit).append(": ")
				.append(p.getLongValue(mNumKey));
		long time = p.getLongValue(mTimeKey);
		if (time > 0) {
			sb.append("  ").append(DateFormatUtils.formatBarsYMdHm(time));
		}
		tv.setText(sb);
		tv.setTextColor(mHighlightSortIds.contains(sortId) ? 0xFF3A8CE6 : 0xFF818D9F);
		return tv;
	}
}
