package com.garbenor.waiqing.infoitem.updater;

import android.text.TextUtils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_core.R;

public class MailInfoItemUpdater implements InfoItemAdapter.InfoItemUpdater {

    @Override
    public boolean onUpdateInfoItem(InfoItemAdapter.InfoItem ii, DataContext fr) {
        // An empty or null id shows no mail icon, since resource 0 means none.
        ii.info(fr.getId())
        .arrowResId(TextUtils.isEmpty(fr.getId()) ? 0 : R.drawable.tab_btn_mail);
        return true;
    }

}
