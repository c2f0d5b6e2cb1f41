/*
 * Wraps each level's adapter in a BackPrevLevelAdapterWrapper and switches that wrapper's
 * back-to-previous view on or off by the level's position and the user-info level's visibility.
 * Wrappers are stored keyed by the LevelInfo hash code. This plugin is also each wrapper's click
 * listener, and a click asks the activity to animate removal of the last level. The visibility
 * passed to onUserInfoLevelVisibleChange is kept in a field and reused the next time the level
 * count changes.
 */
package com.garbenor.waiqing.activity;

import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity.LevelAdapterModificationPlugin;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity.LevelCountPlugin;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity.LevelInfo;
import com.garbenor.waiqing.adapter.BackPrevLevelAdapterWrapper;
import com.garbenor.waiqing.ui.UserInfoMultLevelHandler.UserInfoLevelVisiblePlugin;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public class MultiLevelBackLevelActivityPlugin extends ActivityPlugin<BaseUserMultiLevelActivity> 
		implements OnClickListener,LevelAdapterModificationPlugin,LevelCountPlugin,UserInfoLevelVisiblePlugin{
	
	private SparseArray<BackPrevLevelAdapterWrapper> mMapLevelIdToAdapter = 
		new SparseArray<BackPrevLevelAdapterWrapper>();

	public BaseAdapter onModificationLevelAdapter(LevelInfo li, BaseAdapter adapter) {
		BackPrevLevelAdapterWrapper aw = new BackPrevLevelAdapterWrapper(adapter, this);
		mMapLevelIdToAdapter.put(li.hashCode(), aw);
		// New wrappers start hidden; onLevelCountChanged decides which ones show the view.
		aw.setShowBackPrevView(false);
		return aw;
	}

	/**
	 * With three levels, index 2 follows mUserInfoLevelVisible and index 1 is forced on, while
	 * index 0 keeps whatever state it had before.
	 */
	public void onLevelCountChanged() {
		List<LevelInfo> lis = mActivity.getLevelInfos();
		LevelInfo li = WUtils.getItem(lis.size()-1, lis);
		if(li != null){
			showBackPrevView(li, mUserInfoLevelVisible);
		}
		LevelInfo left = WUtils.getItem(lis.size()-2, lis);
		if(left != null){
			showBackPrevView(left, true);
		}
	}

	public void onClick(View v) {
		mActivity.requestAnimateRemoveLastLevel();
	}

	/**
	 * Remembered so that later level-count changes apply the same visibility to the newest level.
	 */
	private boolean mUserInfoLevelVisible;
	public void onUserInfoLevelVisibleChange(boolean bVisible) {
		mUserInfoLevelVisible = bVisible;
		// Only the current last level is switched; earlier levels keep their state.
		LevelInfo li = mActivity.getLastLevel();
		if(li != null){
			if(bVisible){
				showBackPrevView(li, true);
			}else{
				showBackPrevView(li, false);
			}
		}
	}
	
	/**
	 * Levels whose adapter never went through onModificationLevelAdapter have no wrapper and are
	 * ignored.
	 */
	public void showBackPrevView(LevelInfo li,boolean bShow){
		BackPrevLevelAdapterWrapper aw = mMapLevelIdToAdapter.get(li.hashCode());
		if(aw != null){
			aw.setShowBackPrevView(bShow);
		}
	}
}
