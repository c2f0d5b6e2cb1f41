/*
 * Shows per-user track status for the chosen day as collapsible groups with a circle summary. A
 * GET runner maps "items" to TrackGroup and "list" to CircleItem, and a statistic plugin drives
 * both adapters from that load event. Tapping a row in certain groups opens LocusActivity for that
 * user at the selected start time, and the phone icon opens a contact dialog.
 */
package com.garbenor.waiqing.ui.locus;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.adapter.SimpleLineDataGroupItemAdapterWrapper;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.activity.choose.TimeMenuActivityPlugin;
import com.garbenor.waiqing.ui.SimpleRefreshActivityPlugin;
import com.garbenor.waiqing.ui.a.statistic.CircleItem;
import com.garbenor.waiqing.ui.a.statistic.CircleItemAdapter;
import com.garbenor.waiqing.ui.a.statistic.SimpleDataGroup;
import com.garbenor.waiqing.ui.a.statistic.SimpleDataGroupAdapter;
import com.garbenor.waiqing.ui.a.statistic.SimpleStatisticDataActivityPlugin;
import com.garbenor.waiqing.utils.TimeUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

public class UserTrackAnalysisActivity extends PullToRefreshActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CircleItemAdapter circleAdapter = new CircleItemAdapter();
		SimpleDataGroupAdapter adapter = new SimpleDataGroupAdapter<>();
		adapter.setUseNum(true);
		TrackItemAdapter trackItemAdapter = new TrackItemAdapter();
		adapter.setItemAdaper(trackItemAdapter)
		.setIsCollapseGroup(true)
		.setChildAdapter(new SimpleLineDataGroupItemAdapterWrapper(trackItemAdapter));
		// Registered before super.onCreate, while the event runner and the refresh plugin are
		// registered after it.
		registerPlugin(new SimpleStatisticDataActivityPlugin<>(circleAdapter,adapter)
			.setLoadEventCode(URLUtils.LocusTrackAnalysis));
		super.onCreate(savedInstanceState);
		// In each TrackGroup, data_list is filled from the JSON key "data_list" with TrackItem
		// entries by the annotation on that field.
		mEventManager.registerEventRunner(URLUtils.LocusTrackAnalysis, new SimpleGetListRunner(URLUtils.LocusTrackAnalysis, TrackGroup.class)
			.jsonListKey("items").addListItemClass("list", CircleItem.class));
		registerPlugin(new SimpleRefreshActivityPlugin(mPullToRefreshPlugin));
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// No adapter is supplied here; the adapters are handed to
		// SimpleStatisticDataActivityPlugin in onCreate.
		return null;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ivPhone) {
			// The tag is reset to the bound item on every getView, so the dialog uses the row
			// currently shown, not the one it was first inflated for.
			TrackItem item = (TrackItem) v.getTag();
			WUtils.showClickContactDialog(this, item.getId(), item.phone);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View v) {
		super.onItemClick(parent, item, v);
		if(item instanceof DataGroupAdapter.PosInfo){
			DataGroupAdapter.PosInfo pos = (DataGroupAdapter.PosInfo)item;
			// Header rows and rows without a group are ignored, and only groups whose name matches
			// one of two strings open a track.
			if(!pos.isHead() && pos.group != null){
				if(getString(R.string.locus_normal).equals(((TrackGroup)pos.group).name) || 
						getString(R.string.history_guiji_incomplete).equals(((TrackGroup)pos.group).name)   ){
					TrackItem track = (TrackItem) pos.item;
					if(track != null){
						// The time plugin's start time is in seconds, so it is multiplied by 1000L
						// to give the milliseconds LocusActivity.launch receives.
						LocusActivity.launch(this, track.getId(), track.name, WUtils.getSinglePlugin(this, TimeMenuActivityPlugin.class).getStartTime()*1000L);
					}
				}
			}
		}
	}
	
	private static class TrackGroup extends SimpleDataGroup<TrackItem>{
		@JsonAnnotation(listItem=TrackItem.class)
		List<TrackItem> data_list = Collections.emptyList();

		@Override
		public List<TrackItem> getDataItems() {
			return data_list;
		}
		
	}
	
	private static class TrackItem extends IDObject{
		private static final long serialVersionUID = 1L;

		public TrackItem(String id) {
			super(id);
		}
		
		String length;
		int type;
		long time;
		String dept_name;
		String duty_name;
		String name;
		String phone;
		String avatar;
		String content;
	}
		
	private class TrackItemAdapter extends SetBaseAdapter<TrackItem>{
		NumberFormat mNumberFormat;
		
		public TrackItemAdapter() {
			mNumberFormat = NumberFormat.getNumberInstance();
			mNumberFormat.setMaximumFractionDigits(2);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_track_analysis_adapter);
				// The click listener is attached only when a view is first inflated; recycled
				// views keep it.
				SimpleViewHolder.get(convertView).findView(R.id.ivPhone).setOnClickListener(UserTrackAnalysisActivity.this);
			}
			
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			TrackItem item = (TrackItem) getItem(position);
			holder.findView(R.id.ivPhone).setTag(item);
			holder.setImage(R.id.ivAvatar, item.avatar, R.drawable.avatar_user);
			
			String showInfo = WUtils.getDeptShow(item.dept_name, item.duty_name);
			if(TextUtils.isEmpty(showInfo)){
				holder.setText(R.id.tvName, item.name);
			}else{
				// For a name of 3 characters, start is 3, so the smaller grey spans cover only the
				// appended " (dept)" suffix.
				SpannableStringBuilder sp = new SpannableStringBuilder(item.name);
				int start = sp.length();
				sp.append(" (" + showInfo + ")");
				sp.setSpan(new RelativeSizeSpan(0.9f), start, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sp.setSpan(WUtils.buildForegroundColorSpan(R.color.gray), start, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.setText(R.id.tvName, sp);
			}
			if(TextUtils.isEmpty(item.content)){
				// Without server content, the line is built as track length, a comma, then stay
				// for type 1 or offline for any other type, then a colon and the time shown by
				// TimeUtils.
				StringBuffer sb = new StringBuffer(getString(R.string.locus_track_length_info,item.length)).append(",");
				if(item.type == 1){
					sb.append(getString(R.string.stay));
				}else{
					sb.append(getString(R.string.locus_realtimereview_offline));
				}
				sb.append(":").append(TimeUtils.getDisTimeShow(item.time, false, true));
				holder.setText(R.id.tvInfo, sb);
			}else{
				holder.setText(R.id.tvInfo, item.content);
			}
			
			return convertView;
		}
	}
}
