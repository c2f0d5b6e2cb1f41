/*
 * Callback that GoodsTimeLimitInfoViewProvider calls when a group's date is tapped, passing the
 * group and the row's InfoItem so the host can show a picker.
 */
package com.garbenor.waiqing.ui.report;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.report.goods.GoodsTimeLimit;

public interface OnGoodsTimeLimitPickerListener {

    /**
     * infoItem is the item most recently bound by the provider.
     */
    void onGoodsTimeLimitPicker(GoodsTimeLimit timeLimit, InfoItemAdapter.InfoItem infoItem);

}
