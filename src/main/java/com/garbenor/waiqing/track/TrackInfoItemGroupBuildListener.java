/*
 * Builds item groups for an info-item-group field, each holding one money field under the sub id
 * "cost" with a price edit item and a money HTTP value provider. Adding a group and starting a
 * modification both go through createInfoItemGroup, so the passed data protocol does not shape the
 * group.
 */
package com.garbenor.waiqing.track;

import android.os.SystemClock;

import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.MoneyFillDataContextHttpValueProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;

public class TrackInfoItemGroupBuildListener implements InfoItemGroupFieldsItem.InfoItemGroupBuildListener{
	
	private FillActivity activity;
	/**
	 * Counter appended to each group id, raised by one per group built.
	 */
	private int mIndex = 0;
	
	public TrackInfoItemGroupBuildListener(FillActivity activity) {
		super();
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onAddInfoItemGroup(InfoItemGroupFieldsItem.InfoItemGroupBuilder builder) {
		builder.addInfoItemGroup(createInfoItemGroup()).build();
	}

	@Override
	public InfoItemGroupAdapter.InfoItemGroup onInitModifyInfoItemGroup(InfoItemGroupFieldsItem.SubDataProtocol dataProtocol) {
		return createInfoItemGroup();
	}
	
	public InfoItemGroupAdapter.InfoItemGroup createInfoItemGroup(){
		// Id is boot-relative milliseconds followed by the counter as text, e.g. 12345 and 0 give
		// "123450".
		InfoItemGroupAdapter.InfoItemGroup group = new InfoItemGroupAdapter.InfoItemGroup(String.valueOf(SystemClock.elapsedRealtime()) + mIndex++);
		new SimpleFieldsItem(group.buildSubId("cost"),"")
			.setFillInfoBuilder(new FillActivity.FillInfoBuilder().httpProvider(new MoneyFillDataContextHttpValueProvider()))
			.setInfoItemBuilder(FieldsItem.buildEditPriceBuilder())
			.addToBuild(group);
		return group;
	}
}
