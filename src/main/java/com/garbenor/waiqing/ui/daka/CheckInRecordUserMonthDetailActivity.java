/*
 * Shows one user's check-in statistics for a month: circle items on top and grouped entries below.
 * SimpleStatisticDataActivityPlugin handles the loading under "/attendance/monthuser", whose
 * result is parsed into Statistic. The request takes the user id from the "id" extra and the month
 * from the "time" extra. The list starts at the group whose type matches the circle picked by the
 * "column" extra. Clicking an entry hands its position info to DakaUtils.launchDataItem.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.adapter.SimpleLineDataGroupItemAdapterWrapper;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.statistic.CircleItem;
import com.garbenor.waiqing.ui.a.statistic.CircleItemAdapter;
import com.garbenor.waiqing.ui.a.statistic.CircleItemProvider;
import com.garbenor.waiqing.ui.a.statistic.DataGroupProvider;
import com.garbenor.waiqing.ui.a.statistic.SimpleStatisticDataActivityPlugin;
import com.garbenor.waiqing.ui.daka.dakainterface.DakaTypeLaunchPlugin;
import com.garbenor.waiqing.utils.TimeUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.ExpandableTextView;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class CheckInRecordUserMonthDetailActivity extends PullToRefreshActivity{
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mHasTitle = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsHideViewFirstLoad(true);
		
		CircleItemAdapter circleItemAdapter = new CircleItemAdapter();
		DakaUtils.addCircleItemTypeColor(circleItemAdapter);
		
		DakaDataGroupAdapter dataGroupAdapter = new DakaDataGroupAdapter();
		ItemAdapter itemAdapter = new ItemAdapter(this);
		dataGroupAdapter.setItemAdaper(itemAdapter)
		.setChildAdapter(new SimpleLineDataGroupItemAdapterWrapper(itemAdapter));
		registerPlugin(new SimpleStatisticDataActivityPlugin<DataGroup, DataItem>(circleItemAdapter, dataGroupAdapter)
		.setLoadEventCode("/attendance/monthuser")
		.setInitPosition(new DataGroupAdapter.ItemFinder<DataGroup, DataItem>() {
			
			@Override
			public boolean isFindItem(DataItem data) {
				// Only a group is located, never a single entry inside it.
				return false;
			}

			@Override
			public boolean isFindGroup(DataGroup group) {
				// Matches the group whose type equals that of the circle at index "column", which
				// defaults to 0. For example, column 2 matches the group with the third circle's
				// type; if that circle does not exist, no group matches.
				int column = getIntent().getIntExtra("column", 0);
				CircleItem ci = (CircleItem) circleItemAdapter.getItem(column);
				return ci != null && ci.type == group.type;
			}
		}));
		
		
		super.onCreate(savedInstanceState);
		
		WUtils.initBottomTabUI(this);
		mEventManager.registerEventRunner("/attendance/monthuser",new SimpleGetDetailRunner("/attendance/monthuser", Statistic.class));
		setNoResultTextId(R.string.daka_no_result_detail);
		registerPlugin(new HttpParamActivityPlugin() {
			
			@Override
			public void onAddHttpParam(HashMap<String, String> httpValues) {
				httpValues.put("uid", getIntent().getStringExtra("id"));
				// A missing "time" extra falls back to 0 before it is turned into the month value.
				httpValues.put("month", TimeUtils.buildHttpValueMonth(getIntent().getLongExtra("time", 0)));
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// Only entry positions launch; other clicked items are left to the superclass handling
		// above.
		if (item instanceof DataGroupAdapter.PosInfo) {
			DakaUtils.launchDataItem(this, (DataGroupAdapter.PosInfo) item);
		}
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		return null;
	}
	
	/**
	 * Renders one entry row; getView reads mGroup for the arrow, so setDataGroup must have been
	 * called first.
	 */
	static class ItemAdapter extends SetBaseAdapter<DataItem> implements DataGroupAdapter.ItemAdapterInterface<DataGroup>{
		
		DataGroup mGroup;
		Activity mActivity;
		
		public ItemAdapter(Activity activity){
			mActivity = activity;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = buildConvertView(ItemViewHolder.class, convertView, parent.getContext(), R.layout.daka_adapter_today_summary_item);
			ItemViewHolder ivh = (ItemViewHolder)itemView.getTag();
			// One-time setup for a newly built row only; recycled rows keep these settings.
			if(convertView == null){
				ivh.mTextViewExplain.setMaxCollapsedLines(5);
				
				ivh.mListViewPhotos.setFocusable(false);
			}
			DataItem di = (DataItem) getItem(position);
			
			XApplication.setBitmap(ivh.mImageViewAvatar, di.avatar, R.drawable.avatar_user);
			// The type name is appended after a comma only when present.
			if(TextUtils.isEmpty(di.typename)){
				ivh.mTextViewName.setText(di.uname);
			}else{
				ivh.mTextViewName.setText(di.uname + "," + di.typename);
			}
			ivh.mTextViewTime.setText(di.desc);
			
			// Visibility is set in both branches, so a recycled row never keeps a stale
			// explanation view.
			if(TextUtils.isEmpty(di.explain)){
				ivh.mTextViewExplain.setVisibility(View.GONE);
			}else{
				ivh.mTextViewExplain.setVisibility(View.VISIBLE);
				ivh.mTextViewExplain.setText(WUtils.getString(R.string.explain) + ":" + di.explain);
			}
			WUtils.updatePhotosHListView(ivh.mListViewPhotos, di.pics);
			
			// The arrow is shown only if some DakaTypeLaunchPlugin registered for this activity's
			// function id can launch the group's type.
			boolean canLaunch = false;
			for(DakaTypeLaunchPlugin plugin : FunctionManager.getFunIdPlugins(WUtils.getFunId(mActivity), DakaTypeLaunchPlugin.class)){
				if(plugin.canLaunchRelation(mGroup.type)){
					canLaunch = true;
					break;
				}
			}
			if(canLaunch){
				ivh.mViewArrow.setVisibility(View.VISIBLE);
			}else{
				ivh.mViewArrow.setVisibility(View.GONE);
			}
			return itemView;
		}

		@Override
		public void setDataGroup(DataGroup group) {
			mGroup = group;	
		}
	}
	
	/**
	 * Each field is bound by id name to a view in daka_adapter_today_summary_item through
	 * ViewInject.
	 */
	private static class ItemViewHolder {
		
		@ViewInject(idString = "ivAvatar")
		ImageView mImageViewAvatar;
		@ViewInject(idString = "tvName")
		TextView mTextViewName;
		@ViewInject(idString = "tvTime")
		TextView mTextViewTime;
		@ViewInject(idString = "tvExplain")
		ExpandableTextView mTextViewExplain;
		@ViewInject(idString = "lvPhotos")
		HListView mListViewPhotos;	
		@ViewInject(idString = "viewArrow")
		View mViewArrow;
	}
	
	/**
	 * JSON model of the month response; the provider methods return the parsed lists themselves,
	 * and both start as empty lists.
	 */
	static class Statistic implements CircleItemProvider, DataGroupProvider<DataGroup>{

		String stat_actual;
		@JsonAnnotation(listItem = CircleItem.class)
		List<CircleItem> list = new ArrayList<CircleItem>();
		String stat_due;

		@JsonAnnotation(listItem = DataGroup.class)
		List<DataGroup> items = new ArrayList<DataGroup>();
		
		@Override
		public List<CircleItem> getCircleItems() {
			return list;
		}

		@Override
		public List<DataGroup> getDataGroups() {
			return items;
		}

	}
	
}
