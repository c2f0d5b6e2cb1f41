/*
 * Shows subordinates without a task as a pull-to-refresh list grouped by category, with a circle
 * summary. A refresh fires an event named after this class, whose parameter is the location list
 * taken from the parent activity. NoTaskDetailLoadRunner splits that list into one group per tab
 * item by matching the item's typeid against each subordinate's status type. It returns the groups
 * and matching circle items. Refresh does not run on creation but from stopLoadingProgressAnimate,
 * which runs at the end of onCreate and whenever it is called through the animate listener
 * interface.
 */
package com.garbenor.waiqing.ui.locus.subordinatedistribute;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.statistic.CircleItem;
import com.garbenor.waiqing.ui.a.statistic.CircleItemAdapter;
import com.garbenor.waiqing.ui.a.statistic.SimpleDataGroup;
import com.garbenor.waiqing.ui.a.statistic.SimpleDataGroupAdapter;
import com.garbenor.waiqing.ui.a.statistic.SimpleStatisticDataActivityPlugin;
import com.garbenor.waiqing.ui.locus.LocusActivity;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.SearchSubordinateViewTipListener;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NoTaskActivity extends PullToRefreshActivity implements View.OnClickListener,
		LookSubordinatePlugin.LookSubordinateViewAnimateListener{
	//没任用活动
	public interface NoTaskActivityGetDataListener{
		public List<LookSubordinatePlugin.SubordinateLocation> notaskActivityGetDataFromParent();
	}
	/**
	 * One category: name and color label its circle item, and typeid is compared with each
	 * subordinate's status type to fill its group.
	 */
	public static class NoTaskTabItem{
		public String name;
		public String color;
		public String typeid;
	}
	/**
	 * Category providers are found through XApplication.getManagers; when none supplies a list,
	 * two built-in categories are used.
	 */
	public interface NoTaskTabItemPlugin extends AppBaseListener{
		public List<NoTaskTabItem> createNoTaskTabItem();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The class name doubles as the load event code, tying the plugin's refresh to the runner
		// registered below.
		String code = getClass().getName();
		CircleItemAdapter circleItemAdapter = new CircleItemAdapter();
		DataGroupAdapter groupAdapter = new SimpleDataGroupAdapter<LookSubordinatePlugin.SubordinateLocation, SimpleDataGroup<LookSubordinatePlugin.SubordinateLocation>>().setItemAdaper(new NoTaskItemAdapter());
		registerPlugin(new SimpleStatisticDataActivityPlugin<NoTaskGroup,LookSubordinatePlugin.SubordinateLocation>(circleItemAdapter, groupAdapter)
		.setLoadEventCode(code)
		.setLoadEventParamProvider(new SimplePullToRefreshPlugin.LoadEventParamProvider() {
			
			@Override
			public Object buildLoadEventParam(SimplePullToRefreshPlugin p) {
				// Each refresh pulls the parent's current list, so the grouping reflects the data
				// the parent holds at that moment.
				List<LookSubordinatePlugin.SubordinateLocation> data = ((NoTaskActivityGetDataListener)NoTaskActivity.this.getParent()).notaskActivityGetDataFromParent();
				return data;
			}
		}));
		super.onCreate(savedInstanceState);
		// Automatic refresh on creation is off; the call below refreshes only when the parent can
		// supply data.
		setIsCreateRefresh(false);
		
		mEventManager.registerEventRunner(code, new NoTaskDetailLoadRunner());
		stopLoadingProgressAnimate();
	}
	
	@Override
	protected void onInitPullToRefreshPlugin() {
		super.onInitPullToRefreshPlugin();
		// The parent is cast without a check and must implement SearchSubordinateViewTipListener
		// for the header plugin.
		registerPlugin(new AutoChangeLinearListHeaderViewPlugin().setMarginListener((SearchSubordinateViewTipListener)getParent()));
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		mBaseAttribute.mHasTitle = false;
	}

	@Override
	public void startLoadingProgressAnimate() {
		
	}

	@Override
	public void stopLoadingProgressAnimate() {
		// Without a parent implementing the data listener, no refresh happens and only the header
		// padding is updated.
		if (getParent()!=null&&getParent() instanceof NoTaskActivityGetDataListener) {
			startRefresh();
		}
		
		for(AutoChangeLinearListHeaderViewPlugin item:getPlugins(AutoChangeLinearListHeaderViewPlugin.class)){
			item.stopLoadingProgressAnimate();
		}
	}
	
	private static class NoTaskGroup extends SimpleDataGroup<LookSubordinatePlugin.SubordinateLocation>{
		
		/**
		 * Starts as an immutable empty list so getDataItems never returns null; the runner gives
		 * each group a fresh ArrayList.
		 */
		List<LookSubordinatePlugin.SubordinateLocation> data_list = Collections.emptyList();

		@Override
		public List<LookSubordinatePlugin.SubordinateLocation> getDataItems() {
			return data_list;
		}
		
	}
	
	private static class NoTaskDetailLoadRunner implements EventManager.OnEventRunner{
		
		@SuppressWarnings("unchecked")
		@Override
		public void onEventRun(Event event) throws Exception {
			List<LookSubordinatePlugin.SubordinateLocation> data = (List<LookSubordinatePlugin.SubordinateLocation>)event.findParam(List.class);
			
			List<NoTaskTabItem> tabitems = null;
			// Each manager's result overwrites the previous one, so the last one returned by
			// getManagers wins. If that result is null, the defaults below are used.
			for(NoTaskTabItemPlugin p:XApplication.getManagers(NoTaskTabItemPlugin.class)){
				tabitems = p.createNoTaskTabItem();
			}
			// Default categories are typeid "4" first and "3" second, both in the same color,
			// giving circle types 0 and 1.
			if(tabitems == null){
				tabitems = new ArrayList<NoTaskTabItem>();
				NoTaskTabItem tabitem = new NoTaskTabItem();
				tabitem.color = "a3b8cb";
				tabitem.name = WUtils.getString(R.string.locus_subordinatedistribute_outworktime);
				tabitem.typeid = "4";
				tabitems.add(tabitem);
				NoTaskTabItem tabitem1 = new NoTaskTabItem();
				tabitem1.color = "a3b8cb";
				tabitem1.name = WUtils.getString(R.string.locus_subordinatedistribute_nolocationtask);
				tabitem1.typeid = "3";
				tabitems.add(tabitem1);
			}
			List<NoTaskGroup> datas = new LinkedList<NoTaskGroup>();
			List<CircleItem> circleitems = new ArrayList<CircleItem>();
			for(NoTaskTabItem item:tabitems){
				NoTaskGroup group = new NoTaskGroup();
				CircleItem circleitem = new CircleItem();
				// NoTaskTabItem does not override equals, so indexOf matches by identity and
				// yields the item's position, for example 0 and 1 for the defaults.
				circleitem.type = tabitems.indexOf(item);
				circleitem.name = item.name;
				circleitem.color = item.color;
				group.type = circleitem.type;
				group.name = circleitem.name;
				group.data_list = new ArrayList<LookSubordinatePlugin.SubordinateLocation>();
				
				// A location joins every group whose typeid equals its status type. For example,
				// statuses "4", "3", "4" give the first default group two people (person_num "2")
				// and the second group one. A location matching no typeid appears in no group.
				for(LookSubordinatePlugin.SubordinateLocation subloc:data){
					if(item.typeid.equals(subloc.subordinate.statu.type))
						group.data_list.add(subloc);
				}
				
				group.person_num = String.valueOf(group.data_list.size());
				circleitem.num = group.data_list.size();
				datas.add(group);
				circleitems.add(circleitem);
			}
			
			// Groups are added first and circle items second, both in tabitems order.
			event.addReturnParam(datas);
			event.addReturnParam(circleitems);
			event.setSuccess(true);
		}
		
	}

	@Override
	public void onClick(View v) {
		// The tag is the row's location, set in getView each time the row is bound.
		LookSubordinatePlugin.SubordinateLocation item = (LookSubordinatePlugin.SubordinateLocation)v.getTag();
		if(v.getId() == R.id.location){
			SystemUtils.launchIDAndNameActivity(this, LocusActivity.class, item.subordinate.getId(),
					item.subordinate.getName());
		}else if(v.getId() == R.id.cellphone){
			WUtils.showClickContactDialog(this, item.subordinate.getId(), item.subordinate.phone);
		}
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return new NoTaskItemAdapter();
	}
	
	private class NoTaskItemAdapter extends SetBaseAdapter<LookSubordinatePlugin.SubordinateLocation>{
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Click listeners are attached only when a row view is first inflated; recycled views
			// keep them.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_subordinatedistribute_offlineitem);
				convertView.findViewById(R.id.location).setOnClickListener(NoTaskActivity.this);
				convertView.findViewById(R.id.lastlocationinfo).setOnClickListener(NoTaskActivity.this);
				convertView.findViewById(R.id.cellphone).setOnClickListener(NoTaskActivity.this);
			}
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			
			LookSubordinatePlugin.SubordinateLocation item = (LookSubordinatePlugin.SubordinateLocation)getItem(position);
			
			holder.setImage(R.id.head,item.subordinate.getPicUrl(),R.drawable.avatar_user);
			
			holder.setText(R.id.name, item.subordinate.getName());
			String deptName = WUtils.getDeptShow(item.subordinate.statu.dept_name, item.subordinate.statu.duty_name);
			holder.setText(R.id.department, deptName);
			
			// Location and exception info are always hidden here. The locus button shows only for
			// status type "4", the same typeid as the first default category.
			holder.setVisible(R.id.locationinfo, View.GONE);
			holder.setVisible(R.id.excptioninfo, View.GONE);
			if("4".equals(item.subordinate.statu.type)){
				holder.setVisible(R.id.location, View.VISIBLE);
			}else{
				holder.setVisible(R.id.location, View.GONE);
			}
			
			
			// Only the last row shows the separator; with three rows, only position 2 does.
			if(position == getCount() - 1){
				holder.setVisible(R.id.viewSeperator, View.VISIBLE);
			}else{
				holder.setVisible(R.id.viewSeperator, View.GONE);
			}
			
			// Tags are reset on every bind because a recycled view may have shown another
			// subordinate.
			convertView.findViewById(R.id.location).setTag(item);
			convertView.findViewById(R.id.lastlocationinfo).setTag(item);
			convertView.findViewById(R.id.cellphone).setTag(item);
			return convertView;
		}
		
		protected String getRange(int acc){
			if(acc <= 0){
				return "";
			}
			return WUtils.getString(R.string.locus_realtimereview_range, 
					new StringBuilder(String.valueOf(acc)).append(WUtils.getString(R.string.mi)).toString());
		}
		
	}
}
