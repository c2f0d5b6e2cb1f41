/*
 * Shows the subordinates passed in the launching intent under "data", split by status type into a
 * has-last-location group and a no-last-location group, with a circle chart of the two counts. The
 * same class-name string is set as the plugin's load event code and used to register
 * OfflineDetailLoadRunner, which links the load to the runner. The runner returns the group list
 * and a CircleInfo for the circle and group adapters. Rows are drawn by OffDutyItemAdapter, which
 * stores each row's item as a tag on its clickable views so the shared onClick can act on it.
 */
package com.garbenor.waiqing.ui.locus.subordinatedistribute;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.statistic.CircleItem;
import com.garbenor.waiqing.ui.a.statistic.CircleItemAdapter;
import com.garbenor.waiqing.ui.a.statistic.CircleItemProvider;
import com.garbenor.waiqing.ui.a.statistic.SimpleDataGroup;
import com.garbenor.waiqing.ui.a.statistic.SimpleDataGroupAdapter;
import com.garbenor.waiqing.ui.a.statistic.SimpleStatisticDataActivityPlugin;
import com.garbenor.waiqing.ui.locus.LocusActivity;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class OffLineDetailActivity extends PullToRefreshActivity implements
		View.OnClickListener {

	private static class OffLineGroup extends
			SimpleDataGroup<LookSubordinatePlugin.SubordinateLocation> {

		/**
		 * Starts as an empty list rather than null, so getDataItems has something to return before
		 * the runner assigns a real list.
		 */
		List<LookSubordinatePlugin.SubordinateLocation> data_list = Collections
				.emptyList();

		@Override
		public List<LookSubordinatePlugin.SubordinateLocation> getDataItems() {
			return data_list;
		}

	}

	private static class OfflineDetailLoadRunner implements EventManager.OnEventRunner {

		@Override
		public void onEventRun(Event event) throws Exception {
			// The list is the same one the load parameter provider returns, that is, the intent's
			// "data" extra.
			List<LookSubordinatePlugin.SubordinateLocation> data = event
					.findParam(List.class);
			ArrayList<LookSubordinatePlugin.SubordinateLocation> haslocation = new ArrayList<LookSubordinatePlugin.SubordinateLocation>();
			ArrayList<LookSubordinatePlugin.SubordinateLocation> nolocation = new ArrayList<LookSubordinatePlugin.SubordinateLocation>();
			// Only types "1" and "2" are kept, so other entries appear in neither group. For
			// example, types 1, 2, 1, 3 give counts 2 and 1, and the fourth entry is dropped.
			for (LookSubordinatePlugin.SubordinateLocation lr : data) {
				if ("1".equals(lr.subordinate.statu.type)) {
					haslocation.add(lr);
				} else if ("2".equals(lr.subordinate.statu.type)) {
					nolocation.add(lr);
				}
			}
			List<OffLineGroup> datas = new LinkedList<OffLineGroup>();
			OffLineGroup group1 = new OffLineGroup();
			// Color, name and type match the first CircleInfo item, so the group header and the
			// chart slice agree.
			group1.color = "ffac3e";
			group1.person_num = String.valueOf(haslocation.size());
			group1.name = WUtils
					.getString(R.string.locus_subordinatedistribute_haslastlocation);
			group1.data_list = haslocation;
			group1.type = 1;

			datas.add(group1);

			OffLineGroup group2 = new OffLineGroup();
			// Matches the second CircleInfo item in color, name and type.
			group2.color = "e95e3f";
			group2.person_num = String.valueOf(nolocation.size());
			group2.name = WUtils
					.getString(R.string.locus_subordinatedistribute_hasnolastlocation);
			group2.data_list = nolocation;
			group2.type = 2;

			datas.add(group2);

			// Return parameters are added in this order: the group list first, then the circle
			// data.
			event.addReturnParam(datas);
			event.addReturnParam(new CircleInfo(haslocation.size(), nolocation
					.size()));

			event.setSuccess(true);
		}
	}

	/**
	 * Builds exactly two chart items in a fixed order, has-location first, from the two counts.
	 */
	static class CircleInfo implements CircleItemProvider {

		public CircleInfo(int location_num, int nolocation_num) {
			CircleItem item=new CircleItem();
			item.type=1;
			item.name=WUtils.getString(R.string.locus_subordinatedistribute_haslastlocation);
			item.num=location_num;
			item.color="ffac3e";
			items.add(item);
			
			CircleItem item_no_location=new CircleItem();
			item_no_location.type=2;
			item_no_location.name=WUtils.getString(R.string.locus_subordinatedistribute_hasnolastlocation);
			item_no_location.num=nolocation_num;
			item_no_location.color="e95e3f";
			items.add(item_no_location);
		}

		/**
		 * Field initializers run before the constructor body, so this list already exists when the
		 * constructor adds to it.
		 */
		List<CircleItem> items = new ArrayList<CircleItem>();

		@Override
		public List<CircleItem> getCircleItems() {
			return items;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final String code=getClass().getName();
		// Captured by the parameter provider below and used again for the title, so both see the
		// same list.
		final List<LookSubordinatePlugin.SubordinateLocation> data=(ArrayList<LookSubordinatePlugin.SubordinateLocation>)getIntent().getSerializableExtra("data");
		@SuppressWarnings("rawtypes")
		CircleItemAdapter circleAdapter=new CircleItemAdapter();
		DataGroupAdapter groupAdapter= new SimpleDataGroupAdapter<LookSubordinatePlugin.SubordinateLocation,OffLineGroup>().setItemAdaper(new OffDutyItemAdapter());
		registerPlugin(new SimpleStatisticDataActivityPlugin<OffLineGroup,LookSubordinatePlugin.SubordinateLocation>(circleAdapter, groupAdapter)
				.setLoadEventCode(code).setLoadEventParamProvider(new SimplePullToRefreshPlugin.LoadEventParamProvider() {
					@Override
					public Object buildLoadEventParam(SimplePullToRefreshPlugin plugin) {
						return data;
					}
				}));
		super.onCreate(savedInstanceState);
		// The title counts every entry passed in, including any whose type is neither "1" nor "2"
		// and that the runner leaves out of both groups.
		mTextViewTitle.setText(getString(R.string.locus_subordinatedistribute_offlinenumber,data.size()));
		mEventManager.registerEventRunner(code, new OfflineDetailLoadRunner());
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return null;
	}

	private class OffDutyItemAdapter extends SetBaseAdapter<LookSubordinatePlugin.SubordinateLocation>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Click listeners are attached only when a view is first inflated. The tags set at the
			// end of getView are refreshed on every reuse, so onClick always receives the row's
			// current item.
			if(convertView==null){
				convertView=SystemUtils.inflate(parent.getContext(), R.layout.locus_subordinatedistribute_offlineitem);
				convertView.findViewById(R.id.location).setOnClickListener(OffLineDetailActivity.this);
				convertView.findViewById(R.id.lastlocationinfo).setOnClickListener(OffLineDetailActivity.this);
				convertView.findViewById(R.id.cellphone).setOnClickListener(OffLineDetailActivity.this);
			}
			SimpleViewHolder holder=SimpleViewHolder.get(convertView);
			LookSubordinatePlugin.SubordinateLocation data=(LookSubordinatePlugin.SubordinateLocation) getItem(position);
			holder.setImage(R.id.head,data.subordinate.getPicUrl(), R.drawable.avatar_user);
			holder.setText(R.id.name,data.subordinate.getName());
			String dept_name=WUtils.getDeptShow(data.subordinate.statu.dept_name, data.subordinate.statu.duty_name);
			holder.setText(R.id.department, dept_name);
			
			// Only type "1" rows get the location button and the last-location line. Other rows
			// hide both views, which also resets them on a recycled view.
			if("1".equals(data.subordinate.statu.type)){
				holder.setVisible(R.id.location, View.VISIBLE);
				holder.setVisible(R.id.locationinfo, View.VISIBLE);
				// The status time is in seconds. Multiplying by 1000L does the arithmetic in long
				// milliseconds, which avoids int overflow.
				String time=DateFormatUtils.getDateFormat("HH:mm").format(new Date(data.subordinate.statu.time*1000L));
				// The accuracy is truncated to int. A value of 0 or below gives an empty range, so
				// no range span is added.
				String range = getRange((int) data.lr.acc);
				String locat=data.lr.location;
				if(!TextUtils.isEmpty(locat)){
					locat=getString(R.string.zai)+locat;
				}
					// The text is time, then the optional prefixed location, then the range. For
					// example, with time "09:30" (5 chars), locat of 6 chars and range of 4 chars,
					// the gray span covers 11 to 15 and the red span covers 0 to 5.
					SpannableString ss=new SpannableString(time+locat+range);
				if(range.length()>0){
					ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray)), time.length()+locat.length(), time.length()+locat.length()+range.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
				if(time.length()>0){
						ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, time.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}
				holder.setText(R.id.lastlocationinfo, ss);
			}else{
				holder.setVisible(R.id.location, View.GONE);
				holder.setVisible(R.id.locationinfo, View.GONE);
			}
			
			holder.setText(R.id.tvexcptioninfo, data.subordinate.statu.text);
			
			// Only the last row shows the separator. Every other row hides it, which clears it on
			// recycled views.
			if(position==getCount()-1){
				holder.setVisible(R.id.viewSeperator, View.VISIBLE);
			}else{
				holder.setVisible(R.id.viewSeperator, View.GONE);
			}
			convertView.findViewById(R.id.location).setTag(data);
			convertView.findViewById(R.id.lastlocationinfo).setTag(data);
			convertView.findViewById(R.id.cellphone).setTag(data);
			return convertView;
		}
		
		/**
		 * The range becomes a formatted string with the meter unit appended. For example, 50 is
		 * formatted with "50" followed by the unit text.
		 */
		protected String getRange(int range) {
			return range<=0?"":WUtils.getString(R.string.locus_realtimereview_range,range+WUtils.getString(R.string.mi));
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Every view that gets this listener has its tag set to its row's item in getView.
		LookSubordinatePlugin.SubordinateLocation data=(LookSubordinatePlugin.SubordinateLocation) v.getTag();
		// Both the location button and the last-location line open LocusActivity with the
		// subordinate's id and name.
		if(v.getId()==R.id.location||v.getId()==R.id.lastlocationinfo){
			SystemUtils.launchIDAndNameActivity(this, LocusActivity.class,data.subordinate.getId(),data.subordinate.getName());
		}else if(v.getId()==R.id.cellphone){
			WUtils.showClickContactDialog(OffLineDetailActivity.this, data.subordinate.getId(), data.subordinate.phone);
		}
	}
	
}
