package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows or hides a set of a screen's fields together (the ids its HideProvider names; ids the
 * screen has no field for are passed over).
 */
public class FieldsItemsHideable {

	public static interface HideProvider{
		public List<String> getHideIds();
	}

	public static class SimpleHideProvider implements HideProvider{
		private final List<String> mIds = new ArrayList<String>();

		public SimpleHideProvider addHideId(String id){
			mIds.add(id);
			return this;
		}

		@Override
		public List<String> getHideIds() {
			return mIds;
		}
	}

	private final FieldsBaseActivity	mActivity;
	private final HideProvider			mHideProvider;
	private boolean						mIsShow = true;

	public FieldsItemsHideable(FieldsBaseActivity activity, HideProvider provider){
		mActivity = activity;
		mHideProvider = provider;
	}

	public void setIsShow(boolean show){
		mIsShow = show;
		for(String id : mHideProvider.getHideIds()){
			FieldsItem item = mActivity.getFieldsItem(id);
			if(item != null){
				item.setIsShow(show);
			}
		}
	}

	public boolean isShow(){
		return mIsShow;
	}
}
