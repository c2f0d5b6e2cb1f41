/*
 * Chooser interceptor that refuses new items once 10 are already chosen and shows a plural toast
 * built from that limit. Removals and the chosen-state check are never intercepted. The
 * ChooseActivityPlugin whose count it checks is looked up from the activity's plugins on the first
 * add and then reused.
 */
package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.waiqing.ui.ChooseActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.Iterator;

/**
 * Interceptor plugin to limit user's max option
 */
public class ClientTagMaxSelectInterceptor extends ActivityPlugin<BaseActivity> implements ChooseActivityPlugin.ChooseIntercepterPlugin<ClientManageMultiLevelActivity.Type> {
    private static final int MAX_TAG_COUNT = 10 ;
    private ChooseActivityPlugin<ClientManageMultiLevelActivity.Type> mChoosePlugin;

    @Override
    protected void onAttachActivity(BaseActivity baseActivity) {
        super.onAttachActivity(baseActivity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onInterceptAddItem(ClientManageMultiLevelActivity.Type item) {
        // Takes the first ChooseActivityPlugin found and caches it for later calls.
        if (mChoosePlugin == null) {
            Iterator<ChooseActivityPlugin> iterator = ((BaseActivity)mActivity).getPlugins(ChooseActivityPlugin.class).iterator();
            if (iterator.hasNext()) {
                mChoosePlugin = iterator.next();
            }
        }
        // Returning true blocks the add. With 10 chosen, an eleventh add shows the toast and is
        // refused; with 9 chosen, the add goes through.
        if (mChoosePlugin.getChooseCount() >= MAX_TAG_COUNT) {
            ToastManager.getInstance().show(WUtils.getQuantityString(R.plurals.clientmanage_tag_max_select,MAX_TAG_COUNT,MAX_TAG_COUNT));
            return true;
        }

        return false;
    }

    @Override
    public boolean onInterceptRemoveItem(ClientManageMultiLevelActivity.Type item) {
        return false;
    }

    @Override
    public boolean onInterceptIsChooseItem(ClientManageMultiLevelActivity.Type item) {
        return false;
    }
}
