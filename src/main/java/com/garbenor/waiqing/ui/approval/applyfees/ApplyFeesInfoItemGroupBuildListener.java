/*
 * Builds one fee line-item group (type, amount, explanation, photos) for both the fill and the
 * detail screens. onAddInfoItemGroup creates an empty group for a new row, and
 * onInitModifyInfoItemGroup casts incoming sub data to ExSubItem and prefills from it. Both paths
 * go through createInfoItemGroup. Each field id comes from the group's buildSubId, so the fields
 * of each group are kept apart. The cost field's id ends in the "cost" suffix that the fill screen
 * sums.
 */
package com.garbenor.waiqing.ui.approval.applyfees;

import android.os.SystemClock;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.MoneyFillDataContextHttpValueProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.UIParam;
import com.garbenor.waiqing.ui.approval.applyfees.fieldsitem.FreeTypeFieldsItem;
import com.garbenor.waiqing.ui.attendance.R;
import com.garbenor.waiqing.utils.WUtils;

public class ApplyFeesInfoItemGroupBuildListener implements InfoItemGroupFieldsItem.InfoItemGroupBuildListener {

    /**
     * Null when used by the detail screen.
     */
    private FillActivity activity;
    /**
     * Incremented for each group built and appended to the group id.
     */
    private int         mIndex = 0;


    public ApplyFeesInfoItemGroupBuildListener(FillActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAddInfoItemGroup(InfoItemGroupFieldsItem.InfoItemGroupBuilder builder) {
        builder.addInfoItemGroup(createInfoItemGroup(null)).build();
    }

    @Override
    public InfoItemGroupAdapter.InfoItemGroup onInitModifyInfoItemGroup(InfoItemGroupFieldsItem.SubDataProtocol subDataProtocol) {
        // The cast holds because both activities parse "data" entries as ExSubItem.
        return createInfoItemGroup((ApplyFeesDetailActivity.ExSubItem)subDataProtocol);
    }
    
    public InfoItemGroupAdapter.InfoItemGroup createInfoItemGroup(ApplyFeesDetailActivity.ExSubItem exSubItem) {
        // Id is elapsed time plus counter, e.g. 53210 and index 0 give "532100". The counter keeps
        // two groups created at the same time distinct.
        InfoItemGroupAdapter.InfoItemGroup infoItemGroup = new InfoItemGroupAdapter.InfoItemGroup(SystemClock.elapsedRealtime() + "" + (mIndex++));
        // Receives exSubItem, possibly null, so it can prefill the type itself.
        new FreeTypeFieldsItem(exSubItem, infoItemGroup.buildSubId("type_id"), R.string.apply_fees_type)
                .addToBuild(infoItemGroup);
        // For a new group the data context is null; when editing, the saved cost fills both id and
        // display text.
        new SimpleFieldsItem(infoItemGroup.buildSubId("cost"), R.string.apply_fees_quota)
                .setFillInfoBuilder(new FillActivity.FillInfoBuilder()
                        .httpProvider(new MoneyFillDataContextHttpValueProvider()))
                .setInfoItemBuilder(FieldsItem.buildEditPriceBuilder())
                .setDataContext(exSubItem == null ? null : new DataContext(exSubItem.cost, exSubItem.cost))
                .addToBuild(infoItemGroup);
        // Optional; posted under the key "explain".
        new SimpleFieldsItem(infoItemGroup.buildSubId("explain"), R.string.apply_fees_explain)
                .setFillInfoBuilder(new FillActivity.FillInfoBuilder().httpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider("explain")).canEmpty(true))
                .setDataContext(exSubItem == null ? null : new DataContext(exSubItem.explain, exSubItem.explain))
                .setUseEdit()
                .addToBuild(infoItemGroup);
        // Optional photos, prefilled from exSubItem.pics when editing and posted under "pics".
        new PhotoFieldsItem(infoItemGroup.buildSubId("pics"))
                .setHttpKey("pics")
                .setUIParam(new UIParam().setAddTip(false).setPhotoTextPaddingTop(WUtils.dipToPixel(10)))
                .setDataContext(exSubItem != null ? PhotoFieldsItem.buildFindResult(exSubItem.pics) : null)
                .setCanEmpty(true)
                .addToBuild(infoItemGroup);
        return infoItemGroup;
    }
}
