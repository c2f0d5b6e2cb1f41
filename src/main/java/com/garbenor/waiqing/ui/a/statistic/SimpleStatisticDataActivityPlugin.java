/*
 * Runs a statistics screen made of a strip of circle items above a list that shows one data group
 * at a time. Setup sets the activity layout, shows the circles through
 * CircleItemLayoutAdapterWrapper, and builds the list from a separator plus mDataGroupAdapter;
 * refresh and load-more are wired only when a load event code is set. When a refresh succeeds, its
 * circle items and groups are stored and one group is picked for display. Clicking a circle later
 * swaps in the group with the same name, so mDataGroups and the circle selection keep the two
 * views in step.
 */
package com.garbenor.waiqing.ui.a.statistic;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.linearlistview.LinearListView;
import com.garbenor.adapter.AnimatableAdapter;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.AdapterCreator;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Collections;
import java.util.List;

public class SimpleStatisticDataActivityPlugin<Group extends DataGroupAdapter.DataGroupInterface<Item> & VCardProvider.NameProtocol,Item> extends ActivityPlugin<PullToRefreshActivity>
	implements PullToRefreshPlugin.PullToRefeshStatusListener,View.OnClickListener,PullToRefreshPlugin.PullToRefreshListener,AdapterCreator,XEndlessAdapter.OnLoadMoreListener,PullToRefreshActivity.InitPullToRefreshPlugin,BaseActivity.InitAttributePlugin{
	
	private CircleItemAdapter mCircleItemAdapter;
	private DataGroupAdapter<Item, Group> mDataGroupAdapter;
	/**
	 * Stays empty until the first successful refresh, so indexOf and onClick find nothing before
	 * then.
	 */
	private List<Group> mDataGroups = Collections.emptyList(); 
	private String mLoadEventCode;
	private SimplePullToRefreshPlugin.LoadEventParamProvider mLoadEventParamProvider;
	/**
	 * Used only by the first successful refresh, which clears it, so later refreshes keep the
	 * user's choice.
	 */
	private DataGroupAdapter.ItemFinder<Group, Item> mItemFinder;
	
	public SimpleStatisticDataActivityPlugin(CircleItemAdapter circleItemAdapter,DataGroupAdapter<Item, Group> dataGroupAdapter){
		mCircleItemAdapter = circleItemAdapter;
		mDataGroupAdapter = dataGroupAdapter;
		// Circle views report their clicks here; onClick expects the clicked view's tag to be its
		// CircleItem.
		circleItemAdapter.setOnClickListener(this);
	}
	
	public SimpleStatisticDataActivityPlugin setLoadEventCode(String code){
		mLoadEventCode = code;
		return this;
	}
	
	public SimpleStatisticDataActivityPlugin setLoadEventParamProvider(SimplePullToRefreshPlugin.LoadEventParamProvider provider){
		mLoadEventParamProvider = provider;
		return this;
	}
	
	public SimpleStatisticDataActivityPlugin setInitPosition(DataGroupAdapter.ItemFinder<Group, Item> itemFinder){
		mItemFinder = itemFinder;
		return this;
	}

	@Override
	public void onInitAttribute(BaseActivity.BaseAttribute attr) {
		attr.mActivityLayoutId = R.layout.common_statistic_activity;
	}

	@Override
	public void onInitPullToRefreshPlugin(PullToRefreshPlugin<?> plugin) {
		mActivity.getPullToRefreshPlugin().setAdapterCreator(this);
        mActivity.getPullToRefreshPlugin().addPullToRefreshStatusListener(this);
        // Without an event code no listeners are set, so the pull and load callbacks that use
        // mLoadEventParamProvider never run. With a code, a missing provider gets a default built
        // from the activity.
        if(!TextUtils.isEmpty(mLoadEventCode)){
        	if(mLoadEventParamProvider == null){
        		mLoadEventParamProvider = new HttpParamActivityPluginLoadEventParamProvider(mActivity);
        	}
        	mActivity.getPullToRefreshPlugin().setPullToRefreshListener(this);
        	mActivity.getPullToRefreshPlugin().setOnLoadMoreListener(this);
    	}
        LinearListView llv = (LinearListView) mActivity.findViewById(R.id.llv);
        llv.setAdapter(new CircleItemLayoutAdapterWrapper(mCircleItemAdapter));
        llv.setMinimumHeight(WUtils.dipToPixel(70));
        WUtils.hideView(mActivity, R.id.hlv);
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Section 0 is a gray separator row 10dp high, so data group rows come after it in list
		// positions.
		SectionAdapter sectionAdapter = new SectionAdapter();
		sectionAdapter.addSection(new HideableAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.seperator_list_gray);
					convertView.setMinimumHeight(WUtils.dipToPixel(10));
				}
				return convertView;
			}
		});
		sectionAdapter.addSection(mDataGroupAdapter);
		return sectionAdapter;
	}
	
	public int indexOf(Group group){
		return mDataGroups.indexOf(group);
	}
	
	@Override
	public XEndlessAdapter onCreateEndlessAdapter(ListAdapter adapter) {
		return mActivity.onCreateEndlessAdapter(adapter);
	}

	@Override
	public AnimatableAdapter onCreateAnimationAdapter(BaseAdapter adapter) {
		return mActivity.onCreateAnimationAdapter(adapter);
	}

	@Override
	public void onPullDownToRefresh() {
		mActivity.pushEventRefresh(mLoadEventCode, mLoadEventParamProvider.buildLoadEventParam(null));
	}
	
	@Override
	public void onPullUpToRefresh() {
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		mActivity.pushEventLoad(mLoadEventCode, mLoadEventParamProvider.buildLoadEventParam(null));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRefreshEventEnd(Event event) {
		if(event.isSuccess()){
			List<CircleItem> circleItems;
			List<Group> list;
			// Results come in two shapes. Without a CircleItemProvider, the groups are return
			// parameter 0 and the circle items are parameter 1. With one, the groups come from a
			// DataGroupProvider if there is one, and otherwise from a List return parameter.
			CircleItemProvider cip = event.findReturnParam(CircleItemProvider.class);
			if(cip==null){
				list = (List<Group>)event.getReturnParamAtIndex(0);	
				circleItems = (List<CircleItem>)event.getReturnParamAtIndex(1);
			}else{
				circleItems = cip.getCircleItems();
				DataGroupProvider dataGroupProvider = event.findReturnParam(DataGroupProvider.class);
				if(dataGroupProvider==null){
					list = event.findReturnParam(List.class);
				}else{
					list = dataGroupProvider.getDataGroups();
				}
			}
			mCircleItemAdapter.replaceAll(circleItems);
			mDataGroups = list;
			boolean isSearchPosition = false;
			// The finder is tried on every group, so when several match, the last match decides
			// isSearchPosition and which group is shown; each matching item also queues a scroll.
			if (mItemFinder != null) {
				DataGroupAdapter.ItemFinder<Group, Item> itemFinder = mItemFinder;
				for (Group group : list) {
					if (itemFinder.isFindGroup(group)) {
						isSearchPosition=setGroup(group);
					}else{
						int index = 0;
						for(Item item : group.getDataItems()){
							if (itemFinder.isFindItem(item)) {
								isSearchPosition=setGroup(group);
								// The scroll is posted to run later, after this method has filled
								// the adapter. Adding 2 moves past the leading rows, so the third
								// item (index 2) scrolls to list position 4.
								mActivity.post(new SetPositionRunable(index + 2));
							}
							index++;
						}
					}
				}
				mItemFinder = null;
			}
			// Fallback order: first the group of the currently selected circle, if it has items;
			// then the first group that has items and a circle of the same name; otherwise an
			// empty list.
			if (!isSearchPosition) {
				CircleItem item = mCircleItemAdapter.getSelectItem();
				if (item!=null) {
					for(Group group : list){
						if (TextUtils.equals(item.name, group.getName())) {
							if(group.getDataItems().size()>0){
								isSearchPosition=true;
								mDataGroupAdapter.clear();
								mDataGroupAdapter.addItemWithoutAnim(group);
								break;
							}
						}
					}
				}
				
				if (!isSearchPosition) {
					for (Group group : list) {
						if(setGroup(group)){
							isSearchPosition=true;
							break;
						}
					}
					if (!isSearchPosition) {
						mDataGroupAdapter.clear();
					}
				}
			}
		}
	}
	
	/**
	 * Shows a group only when it has items and a circle with the same name exists; that circle
	 * becomes selected and the group replaces the list content. Otherwise it returns false and the
	 * list is left as it was.
	 */
	protected boolean setGroup(Group group){
		if(group.getDataItems().size() > 0){
			List<CircleItem> itemList = mCircleItemAdapter.getAllItem();
			for (CircleItem it : itemList) {
				if (TextUtils.equals(it.name, group.getName())) {
					mCircleItemAdapter.setSelectItem(it);
					mDataGroupAdapter.clear();
					mDataGroupAdapter.addItemWithoutAnim(group);
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
	}

	@Override
	public void onBottomLoadEventEnd(Event event) {
	}

	@Override
	public void onPullUpLoadEventEnd(Event event) {
	}

	@Override
	public void onClick(View v) {
		CircleItem item = (CircleItem) v.getTag();
		for (Group g : mDataGroups) {
			// A click on a circle whose group is missing or empty changes nothing, so the old
			// selection stays.
			if(g.getDataItems().size()>0 && TextUtils.equals(g.getName(), item.name)){
				mCircleItemAdapter.setSelectItem(item);
				mDataGroupAdapter.clear();
				mDataGroupAdapter.addItemWithoutAnim(g);
				break;
			}
		}
	}
	
	private class SetPositionRunable implements Runnable{
		private int mPosition;
		
		public SetPositionRunable(int position) {
			mPosition = position;
		}
		
		@Override
		public void run() {
			// The position counts rows in the sectioned list built by onCreateAdapter, including
			// the separator.
			mActivity.getPullToRefreshPlugin().smoothSetSelection(mPosition);
		}
	}
}
