/*
 * Shows the off-work tab's list of subordinates inside the parent tab activity. The list has no
 * data source of its own: each stopLoadingProgressAnimate pulls a fresh list from a parent that
 * implements OffWorkActivityGetDataListener, and startLoadingProgressAnimate empties it.
 * OffWorkAdapter builds each row as the name with department and duty, plus an off-work duration.
 * The activity is also the adapter's click listener for the row's avatar and icon views; onClick
 * opens the contact dialog only for the icon. Tapping a row opens LocusActivity for that
 * subordinate.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.RoundAngleImageView;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.locus.LocusActivity;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.LocationUserInfo;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.LookSubordinateViewAnimateListener;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.SubordinateLocation;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

public class OffWorkActivity extends PullToRefreshActivity implements View.OnClickListener,LookSubordinateViewAnimateListener{

	/**
	 * Set only in onCreateAdapter; the loading callbacks dereference it, so they rely on that
	 * having run first.
	 */
	private OffWorkAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pull-to-refresh is switched off; the parent activity drives reloads through the two
		// loading callbacks instead.
		disableRefresh();
		// Fills the list at once from whatever the parent already holds, rather than waiting for
		// the next load to finish.
		stopLoadingProgressAnimate();
	}
	
	@Override
	protected void onInitPullToRefreshPlugin() {
		super.onInitPullToRefreshPlugin();
		// The cast assumes the hosting parent implements SearchSubordinateViewTipListener, so the
		// header plugin can ask it for its margin.
		registerPlugin(new AutoChangeListHeaderViewPlugin().setMarginListener((SearchSubordinateViewTipListener)getParent()));
	}
	

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.pulltorefresh;
		this.mBaseAttribute.mHasTitle = false;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		adapter = new OffWorkAdapter();
		// Row holders pass clicks on the avatar and icon back to this activity's onClick.
		adapter.listener = this;
		return adapter;
	}
	
	@Override
	public void startLoadingProgressAnimate() {
		// Clears the rows while the parent reloads, so stale entries never show beside fresh tab
		// counts.
		adapter.clear();
	}
	
	@Override
	public void stopLoadingProgressAnimate() {
		if(getParent() != null && getParent() instanceof OffWorkActivityGetDataListener){
			// The parent returns a copy of its list, so replaceAll does not share the parent's
			// storage.
			adapter.replaceAll(((OffWorkActivityGetDataListener)getParent()).offWorkActivityGetDataFromParent());
			if(adapter.getCount() <= 0){
				showNoResultView();
				// The no-result text is set on every empty load, after the view is shown.
				this.setNoResultTextId(R.string.locus_realtimereview_nooffworkdata);
			}else{
				hideNoResultView();
			}
		}
		// Header plugins also receive the stop signal so they can reset their own state.
		for(AutoChangeListHeaderViewPlugin item : getPlugins(AutoChangeListHeaderViewPlugin.class)){
			item.stopLoadingProgressAnimate();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		SystemUtils.launchIDAndNameActivity(this, LocusActivity.class, ((SubordinateLocation)item).subordinate.getId(),((SubordinateLocation)item).subordinate.getName());
	}
	
	@Override
	public void onClick(View v) {
		// Only the icon view is handled; the tag must be a LocationUserInfo, which update stores
		// on it for each row.
		if(v.getId() == R.id.icon){
			if(v.getTag() != null && v.getTag() instanceof LocationUserInfo){
				LocationUserInfo info = (LocationUserInfo)v.getTag();
				WUtils.showClickContactDialog(this, info.getId(), info.phone);
			}
		}
	}
	
	public static interface OffWorkActivityGetDataListener{
		public List<SubordinateLocation> offWorkActivityGetDataFromParent();
	}
	
	/**
	 * Each holder is created once per inflated row and kept in the view's tag for reuse.
	 */
	private static class OffWorkAdapter extends SetBaseAdapter<SubordinateLocation>{
		
		private View.OnClickListener listener;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_realtimereview_adapter_offwork);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// Reassigned on every bind because a reused holder may come from a row bound earlier.
			holder.listener = this.listener;
			holder.update((SubordinateLocation)getItem(position));
			return convertView;
		}

		public static class ViewHolder extends SimpleViewHolder{
			
			RoundAngleImageView head;
			TextView name;
			TextView status;
			ImageView phoneicon;
			private View.OnClickListener listener;
			
			public ViewHolder(View convertView) {
				super(convertView);
				head = (RoundAngleImageView) findView(R.id.head);
				name = (TextView) findView(R.id.name);
				status = (TextView) findView(R.id.status);
				phoneicon = (ImageView) findView(R.id.icon);
			}
			
			public void update(SubordinateLocation sublocation){
				
				XApplication.setBitmap(head, sublocation.subordinate.getPicUrl(),
						R.drawable.avatar_user);
				// Department and duty are joined with "-" only when both are present: "Dept" plus
				// "Duty" gives "Dept-Duty", and just one of them gives that value alone.
				StringBuffer depduty = new StringBuffer(TextUtils.isEmpty(sublocation.subordinate.statu.dept_name) ? "":sublocation.subordinate.statu.dept_name);
				if(!TextUtils.isEmpty(sublocation.subordinate.statu.duty_name)){
					if(depduty.length() > 0)
						depduty.append("-");
					depduty.append(sublocation.subordinate.statu.duty_name);
				}
				// Text becomes "Name (Dept-Duty)", or just "Name" when both parts are empty.
				SpannableString spanstr = new SpannableString(
						sublocation.subordinate.getName() + (depduty.length() > 0 ? (" (" + depduty.toString() + ")") : ""));
				// Both spans cover only the part after the name (14 dip, gray); with no department
				// or duty they are empty.
				spanstr.setSpan(new AbsoluteSizeSpan(14, true), sublocation.subordinate.getName().length(), spanstr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanstr.setSpan(new ForegroundColorSpan(name.getResources().getColor(R.color.gray)), sublocation.subordinate.getName().length(), spanstr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				name.setText(spanstr);
				status.setText(getOffWorkTime(sublocation.subordinate.statu.offduty_time));
				phoneicon.setOnClickListener(listener);
				// The tag is what onClick reads back to find the phone number for the dialog.
				phoneicon.setTag(sublocation.subordinate);
				head.setOnClickListener(listener);
				head.setTag(sublocation.subordinate);
			}
			
			// Shows at least one minute; durations of 30 minutes or more are highlighted in red
			protected SpannableString getOffWorkTime(int time){
				// A time of zero gives an empty duration string.
				String timestr = "";
				if(time == 0)
					timestr = "";
				else{
					// Below 3600 only minutes are shown: 45 gives 1 minute, 600 gives 10 minutes.
					if(time < 3600){
						if(time > 60)
							timestr = time/60 + WUtils.getString(R.string.fenzhong);
						else
							timestr =  1 + WUtils.getString(R.string.fenzhong);
					}else{
						// From 3600 up, hours plus leftover minutes: 5000 gives 1 hour and 1400/60
						// = 23 minutes; a remainder of 60 or less shows 1 minute, so 3600 reads as
						// 1 hour and 1 minute.
						timestr = time/3600 + WUtils.getString(R.string.hour);
						int minute = time%3600;
						if(minute > 60)
							timestr = timestr + minute/60 + WUtils.getString(R.string.fenzhong);
						else
							timestr = timestr + 1 + WUtils.getString(R.string.fenzhong);
					}
				}
				SpannableString offWorkText = new SpannableString(WUtils.getString(R.string.locus_realtimereview_offworktime,timestr));
				if(time >= 30*60){
					// The red span starts at offset 4 of the formatted string and runs to its end.
					offWorkText.setSpan(new ForegroundColorSpan(status.getResources().getColor(R.color.red)), 4, offWorkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				return offWorkText;
			}
		}
	
	}
	
}
