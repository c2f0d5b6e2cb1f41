/*
 * Fills a text view with the "no" string resource when the info is empty, and reports whether it
 * did so.
 */
package com.garbenor.waiqing.infoitem.displayer;

import android.text.TextUtils;
import android.widget.TextView;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_core.R;

public class ShowNoDisplayer implements InfoItemAdapter.InfoItemDisplayer {

    @Override
    public boolean displayInfo(TextView textView, CharSequence info) {
        boolean isDefault = false;
        if(TextUtils.isEmpty(info)){
            textView.setText(R.string.clientmanage_no);
            isDefault = true;
        }
        // true only when the default text was written; non-empty info leaves the view untouched
        // and returns false.
        return isDefault;
    }

}
