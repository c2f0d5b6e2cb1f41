/*
 * Loads the chosen colleague's track days by pull-to-refresh and builds the list itself. A locally
 * made today row comes first and carries the length extra. The server's days follow, with any
 * entry for today dropped, so today appears only once. A tap returns the row's day to the caller
 * as milliseconds through the activity result, then closes the screen.
 */
package com.garbenor.waiqing.ui.locus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A colleague's track history (/locus/history): his days with a track and their kilometres, today
 * first with the mileage the track screen has; a day picked goes back as "time" (ms).
 * Extras: "id" (the user), "length" (today's kilometres, when known).
 */
public class HistoryLocusActivity extends PullToRefreshActivity {

	/**
	 * A day row: the server's rows are parsed into it, and one is built locally for today.
	 */
	public static class HistoryDay extends IDObject {
		private static final long serialVersionUID = 1L;

		/** seconds, a moment of the day */
		public long day;
		/** kilometres */
		public String total;

		public HistoryDay(String id) {
			super(id);
		}
	}

	private HistoryAdapter mAdapter;

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.history_guiji;
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(URLUtils.LocusHistory,
				new SimpleGetListRunner(URLUtils.LocusHistory, HistoryDay.class));
		startRefresh();
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return mAdapter = new HistoryAdapter();
	}

	@Override
	public void onPullDownToRefresh() {
		super.onPullDownToRefresh();
		// The id extra is sent as uid, so the list always belongs to that user.
		pushEventRefresh(URLUtils.LocusHistory,
				new HttpMapValueBuilder().put("uid", getIntent().getStringExtra("id")).build());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if (event.isSuccess()) {
			// One "now" serves both the today row and the same-day test below, so the two agree
			// even across midnight.
			long now = XApplication.getFixSystemTime();
			List<HistoryDay> days = new ArrayList<HistoryDay>();
			// The today row is always first, even when the server has no track for today. Its id
			// is a fixed text, not a server id.
			HistoryDay today = new HistoryDay("today");
			today.day = now / 1000;
			// Null when the caller gave no length; the row then shows no kilometres.
			today.total = getIntent().getStringExtra("length");
			days.add(today);
			for (HistoryDay d : (List<HistoryDay>) event.findReturnParam(List.class)) {
				// Server days are in seconds but are compared in milliseconds: a day of 1700000000
				// becomes 1700000000000 before the check.
				if (!DateUtils.isDateDayEqual(d.day * 1000, now)) {
					days.add(d);
				}
			}
			mAdapter.replaceAll(days);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		if (item instanceof HistoryDay) {
			Intent data = new Intent();
			// Seconds times 1000, so a day of 1700000000 is returned as 1700000000000.
			data.putExtra("time", ((HistoryDay) item).day * 1000);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private static class HistoryAdapter extends SetBaseAdapter<HistoryDay> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(), android.R.layout.simple_list_item_2);
			}
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			HistoryDay d = (HistoryDay) getItem(position);
			holder.setText(android.R.id.text1, DateFormatUtils.format(d.day, DateFormatUtils.getBarsYMd()));
			// An empty or missing total leaves the second line blank, rather than showing a length
			// text with no number.
			holder.setText(android.R.id.text2, TextUtils.isEmpty(d.total) ? ""
					: WUtils.getString(R.string.locus_track_length_info, d.total));
			return convertView;
		}
	}
}
