package com.garbenor.waiqing.ui.a.draft;

import android.widget.BaseAdapter;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.adapter.wrapper.HideableAdapterWrapper;

/**
 * Keeps a function's list from showing the function's drafts (a list opened as a part of another
 * screen, e.g. a store's reports of an inspection): the drafts' rows stay hidden.
 */
public class NoDraftListItemActivityPlugin extends ActivityPlugin<BaseActivity> implements ListItemActivity.DraftAdapterWrapPlugin{

	@Override
	public BaseAdapter onWrapDraftAdapter(BaseAdapter adapter) {
		HideableAdapterWrapper wrapper = new HideableAdapterWrapper(adapter);
		wrapper.setIsShow(false);
		return wrapper;
	}
}
