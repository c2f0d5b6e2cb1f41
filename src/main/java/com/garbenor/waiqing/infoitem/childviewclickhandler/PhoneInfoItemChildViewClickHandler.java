/*
 * Handles a tap on a phone info item by showing the mobile-number dialog for the item's info
 * value.
 */
package com.garbenor.waiqing.infoitem.childviewclickhandler;

import android.app.Activity;
import android.view.View;

import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.utils.WUtils;

public class PhoneInfoItemChildViewClickHandler implements FieldsBaseActivity.InfoItemChildViewClickHandler {

    @Override
    public void onHandleChildViewClicked(InfoItemAdapter.InfoItem ii, int childViewId, View view) {
        Activity activity = (Activity) view.getContext();
        // String.valueOf turns a null mInfo into the text "null", not an empty number.
        WUtils.showClickMobileDialog(activity, String.valueOf(ii.mInfo));
    }

}
