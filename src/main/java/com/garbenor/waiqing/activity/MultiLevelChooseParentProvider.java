/*
 * Gives the choose plugin the parent and sibling relations of BaseUser items. The parent is the
 * item's mParent field. Siblings are all items in the adapter of the level that contains the item,
 * or an empty list when no level is found.
 */
package com.garbenor.waiqing.activity;

import android.text.TextUtils;

import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity.LevelInfo;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.ChooseActivityPlugin.ItemParentProvider;

import java.util.Collection;
import java.util.Collections;

public class MultiLevelChooseParentProvider implements ItemParentProvider<BaseUser>{

	private BaseUserMultiLevelActivity mActivity;
	
	public MultiLevelChooseParentProvider(BaseUserMultiLevelActivity activity){
		mActivity = activity;
	}
	
	@Override
	public BaseUser getParent(BaseUser item) {
		return item.mParent;
	}

	@Override
	public Collection<BaseUser> getBrothers(BaseUser item) {
		LevelInfo li = mActivity.findLevel(item);
		return li != null ? li.mAdapter.getAllItem() : Collections.<BaseUser>emptyList();
	}

	@Override
	public boolean isParentEquals(BaseUser item1, BaseUser item2) {
		// Only two departments can match, by id; TextUtils.equals treats two null ids as equal.
		return item1.isDept() && item2.isDept() ? TextUtils.equals(item1.getId(), item2.getId()) : false;
	}
	
}
