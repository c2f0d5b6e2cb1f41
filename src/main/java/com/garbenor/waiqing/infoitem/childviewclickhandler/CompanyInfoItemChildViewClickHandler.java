/*
 * When an info item's child view is tapped, opens the client detail tab screen for the item's
 * found record, passing its id and display string; an item with no found record does nothing.
 */
package com.garbenor.waiqing.infoitem.childviewclickhandler;

import android.app.Activity;
import android.view.View;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.clientmanage.ClientManageDetailTabActivity;

public class CompanyInfoItemChildViewClickHandler implements
        FieldsBaseActivity.InfoItemChildViewClickHandler {

    @Override
    public void onHandleChildViewClicked(InfoItemAdapter.InfoItem ii, int childViewId, View view) {
        // The view's context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) view.getContext();
        DataContext fr = ii.mFindResult;
        if (fr != null) {
            SystemUtils.launchIDAndNameActivity(activity, ClientManageDetailTabActivity.class,
                    fr.getId(), fr.showString);
        }
    }

}
