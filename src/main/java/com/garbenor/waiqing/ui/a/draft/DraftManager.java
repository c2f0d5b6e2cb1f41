package com.garbenor.waiqing.ui.a.draft;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.fun.BaseItem;

import java.util.Collection;

/**
 * Names where the drafts of a record class are kept, and the hooks of lists that show drafts.
 */
public class DraftManager {
	
	/**
	 * For example com.x.Photo gives "com_x_Photo_draft".
	 */
	public static String getTableName(Class<?> itemClass){
		return itemClass.getName().replace('.', '_') + "_draft";
	}
	
	/**
	 * Told before a list reads its drafts.
	 */
	public static interface DraftLoadPreActivityPlugin extends ActivityBasePlugin{
		public void onPreLoadDrafts(BaseActivity activity);
	}
	
	/**
	 * Reads the drafts a list shows in its own way (null: not this list's).
	 */
	public static interface DraftLoadListPlugin{
		public Collection<? extends BaseItem> onLoadDrafts(PullToRefreshActivity activity);
	}
}
