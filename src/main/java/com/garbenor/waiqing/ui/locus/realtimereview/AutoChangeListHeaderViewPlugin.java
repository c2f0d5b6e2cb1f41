/*
 * Inserts a blank header view, zero pixels high at first, at the top of the pull-to-refresh list
 * that has the id prlv. Each time the subordinate view reports that its loading animation has
 * stopped, the header becomes 45dp high if the margin listener reports selected users, and 0
 * otherwise. onAttachActivity must run before stopLoadingProgressAnimate, because it creates
 * headerview.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

//自动调整头部view大小,使搜索条件显示在listview上
public class AutoChangeListHeaderViewPlugin extends ActivityPlugin<BaseActivity> implements LookSubordinatePlugin.LookSubordinateViewAnimateListener{

	View headerview;
	ListView listView;
	
	private SearchSubordinateViewTipListener marginListener;
	
	/**
	 * 设置搜索条件是否可见的监听
	 */
	public AutoChangeListHeaderViewPlugin setMarginListener(SearchSubordinateViewTipListener listener){
		marginListener = listener;
		return this;
	}
	
	/**
	 * The unchecked cast assumes the view with id prlv is a pull-to-refresh wrapper around a
	 * ListView.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		PullToRefreshAdapterViewBase<ListView> mRefreshView = (PullToRefreshAdapterViewBase<ListView>)activity
				.findViewById(R.id.prlv);
		
		headerview = new View(activity);
		headerview.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,SystemUtils.dipToPixel(mActivity, 0)));
		
		listView = mRefreshView.getRefreshableView();
		listView.addHeaderView(headerview);
	}
	
	@Override
	public void startLoadingProgressAnimate() {
	}

	@Override
	public void stopLoadingProgressAnimate() {
		if(marginListener != null){
			// The cast is valid because onAttachActivity gave the header AbsListView.LayoutParams.
			AbsListView.LayoutParams p = (AbsListView.LayoutParams)headerview.getLayoutParams();
			p.height = marginListener.hasselectedusers() ? SystemUtils.dipToPixel(mActivity, 45) : 0;
			// The params are set again so the list lays out the new height; changing p alone would
			// not request a new layout.
			headerview.setLayoutParams(p);
		}
	}
}
