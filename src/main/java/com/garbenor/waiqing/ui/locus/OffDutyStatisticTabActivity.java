/*
 * Shows, for one chosen day, the colleagues who left their work fence, how many times, and when
 * they last left. A TimeMenuActivityPlugin holds the choice of day and sends it as "day_time".
 * Choosing a day or pulling down reloads LocusOffDutySummary into the adapter. Tapping a row opens
 * that colleague's track at the last leave time, so the track screen lands on the same day.
 */
package com.garbenor.waiqing.ui.locus;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.activity.choose.TimeMenuActivityPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

/**
 * The off-duty statistic ("xbwq://navigate.native.history_analyzee"): for a day (today while the
 * login says the statistic has today, yesterday, the day before), the colleagues who left their
 * work fence, how often and when last (/Locus/OffdutySummary, "day_time"); a row opens that
 * colleague's track of the day.
 */
public class OffDutyStatisticTabActivity extends PullToRefreshActivity implements TimeMenuActivityPlugin.OnChooseTimeListener{

	/**
	 * One colleague's row of the summary, filled by SimpleGetListRunner.
	 */
	public static class OffDutySummary extends IDObject{
		private static final long serialVersionUID = 1L;

		public String uid;
		public String uname;
		public String dept_name;
		/** how often the colleague left the fence that day */
		public int num;
		/** seconds, the last time the colleague left */
		public long leave_ts;

		public OffDutySummary(String id) {
			super(id);
		}
	}

	/**
	 * Holds the chosen day. It must exist before startRefresh, since the request values are built
	 * from this activity's plugins.
	 */
	private TimeMenuActivityPlugin mTimePlugin;
	private SummaryAdapter mAdapter;

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.locus_offduty_statistic;
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The runner is registered on the shared AndroidEventManager instance, not on this
		// activity's mEventManager.
		AndroidEventManager.getInstance().registerEventRunner(URLUtils.LocusOffDutySummary,
				new SimpleGetListRunner(URLUtils.LocusOffDutySummary, OffDutySummary.class));
		mTimePlugin = new TimeMenuActivityPlugin(this).setOneHttpKey("day_time");
		// "Today" is offered only when LocusManager reports that the statistic has today.
		// Otherwise the menu starts at yesterday.
		if(LocusManager.getInstance().isOffDutyStatisticHasToday()){
			mTimePlugin.addChooseTime(R.string.today);
		}
		mTimePlugin.addChooseTime(R.string.yesterday).addChooseTime(R.string.the_day_before_yesterday);
		registerPlugin(mTimePlugin);
		// The right title button opens the day menu; see onTitleRightButtonClicked.
		addTextButtonInTitleRight(R.string.choose_time);
		startRefresh();
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return mAdapter = new SummaryAdapter();
	}

	@Override
	public void onPullDownToRefresh() {
		super.onPullDownToRefresh();
		// The values come from WUtils.buildHttpValuesByPlugin, built from this activity, which
		// registered the time plugin under the "day_time" key.
		pushEventRefresh(URLUtils.LocusOffDutySummary, WUtils.buildHttpValuesByPlugin(this));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if(event.isSuccess()){
			List<OffDutySummary> list = event.findReturnParam(List.class);
			// The rows are replaced, so switching days never mixes two days' colleagues.
			mAdapter.replaceAll(list);
			if(list.isEmpty()){
				showNoResultView();
			}
		}
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		mTimePlugin.chooseTime(this);
	}

	@Override
	public void onTimeChoosed(long startTime, long endTime) {
		// The range passed in is not used; the refresh reads the chosen day through the plugin
		// again.
		startRefresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		if(item instanceof OffDutySummary){
			OffDutySummary s = (OffDutySummary) item;
			// leave_ts is in seconds; the track screen takes milliseconds.
			LocusActivity.launch(this, s.uid, s.uname, s.leave_ts * 1000);
		}
	}

	private class SummaryAdapter extends SetBaseAdapter<OffDutySummary>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_fence_warning_adapter);
			}
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			OffDutySummary s = (OffDutySummary) getItem(position);
			VCardProvider.getInstance().setAvatar((ImageView) holder.findView(R.id.ivAvatar), s.uid);
			// With no department the row shows just the name, otherwise it shows
			// "uname(dept_name)".
			holder.setText(R.id.tvName, s.dept_name == null ? s.uname : s.uname + "(" + s.dept_name + ")");
			// Shows num together with leave_ts, which is in seconds and formatted as hour and
			// minute.
			holder.setText(R.id.tvInfo, WUtils.getString(R.string.locus_offduty_times, s.num,
					DateFormatUtils.format(s.leave_ts, DateFormatUtils.getHm())));
			// The layout is shared with the reminder list, but these rows have no unread state, so
			// the dot is always hidden.
			holder.setVisible(R.id.ivUnread, View.GONE);
			return convertView;
		}
	}
}
