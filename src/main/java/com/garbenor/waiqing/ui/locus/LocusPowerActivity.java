/*
 * Lists, in time order, the battery level a colleague's phone reported with each work-time
 * location of one day. onCreate registers a list runner for LocusPowerList and starts the first
 * load. onPullDownToRefresh sends the colleague's id and the day taken from the launch extras.
 * onRefreshEventEnd puts the parsed PowerRecord list into the adapter, which shows a time and a
 * percentage per row.
 */
package com.garbenor.waiqing.ui.locus;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

/**
 * A colleague's phone battery through a day (/loc/Locus/Powerlist): the level each of his
 * work-time locations was uploaded with, in time order.
 */
public class LocusPowerActivity extends PullToRefreshActivity {

	/**
	 * One battery sample as parsed by SimpleGetListRunner, keyed by its id.
	 */
	public static class PowerRecord extends IDObject {
		private static final long serialVersionUID = 1L;

		/** seconds */
		public long time;
		/** percent */
		public int battery;

		public PowerRecord(String id) {
			super(id);
		}
	}

	private PowerAdapter mAdapter;

	/**
	 * uid and name of the colleague, time (ms) a moment of the day.
	 */
	public static Bundle buildLaunchBundle(String uid, String name, long time) {
		Bundle bundle = new Bundle();
		bundle.putString("id", uid);
		bundle.putString("name", name);
		bundle.putLong("time", time);
		return bundle;
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.locus_power;
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The runner turns the answer into a List of PowerRecord, which onRefreshEventEnd reads as
		// the return param.
		mEventManager.registerEventRunner(URLUtils.LocusPowerList,
				new SimpleGetListRunner(URLUtils.LocusPowerList, PowerRecord.class));
		startRefresh();
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return mAdapter = new PowerAdapter();
	}

	@Override
	public void onPullDownToRefresh() {
		super.onPullDownToRefresh();
		// The day is re-read from the intent on every refresh. Without a "time" extra it is today.
		pushEventRefresh(URLUtils.LocusPowerList, new HttpMapValueBuilder()
				.put("uid", getIntent().getStringExtra("id"))
				.put("day", WUtils.timeStampToHttpParam(getIntent().getLongExtra("time", XApplication.getFixSystemTime())))
				.build());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if (event.isSuccess()) {
			List<PowerRecord> list = event.findReturnParam(List.class);
			// The rows are replaced, not appended, so a refresh never duplicates samples.
			mAdapter.replaceAll(list);
			if (list.isEmpty()) {
				showNoResultView();
			}
		}
	}

	private static class PowerAdapter extends SetBaseAdapter<PowerRecord> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The platform's two-line row holds the time in text1 and the battery in text2.
				convertView = SystemUtils.inflate(parent.getContext(), android.R.layout.simple_list_item_2);
			}
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			PowerRecord r = (PowerRecord) getItem(position);
			// time is in seconds and shown as hour and minute.
			holder.setText(android.R.id.text1, DateFormatUtils.format(r.time, DateFormatUtils.getHm()));
			// A battery of 85 shows as "85%".
			holder.setText(android.R.id.text2, r.battery + "%");
			return convertView;
		}
	}
}
