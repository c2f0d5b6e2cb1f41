package com.garbenor.waiqing.ui.promotion.promotionmanage;

import android.os.Bundle;
import android.text.InputType;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.promotion.Promotion;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The summary of an ended promotion, by its person in charge, posted to "/sales/promotionsumma"
 * under the promotion's id: the "id" extra (a new summary), or the summary in the "data" (a
 * submitted one) or "draft" extra, whose id is the promotion's. The answer is read as the
 * promotion's summary, which the promotion list puts in place.
 */
public class PromotionManageFillSummaryActivity extends FillActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFillEventCode("/sales/promotionsumma", null, "id");
		mEventManager.registerEventRunner("/sales/promotionsumma",
				new SimpleGetDetailRunner("/sales/promotionsumma", Promotion.PromotionSummary.class));
		getFillSubmitButtonInterface().setIsShow(true);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleText = getString(R.string.promotion_summary);
	}

	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.FillVersion2;
	}

	@Override
	public Class<? extends BaseItem> getDraftClass() {
		return Promotion.PromotionSummary.class;
	}

	@Override
	public void onAddFieldsItem() {
		int money = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		new SimpleFieldsItem("sale_price", R.string.promotion_sale_price).setUseEdit(money).setSimpleValuesDataContextCreator().addToBuild(this);
		new SimpleFieldsItem("promotion_price", R.string.promotion_cost).setUseEdit(money).setSimpleValuesDataContextCreator().addToBuild(this);
		new SimpleFieldsItem("sale_info", R.string.promotion_salesituation).setUseEdit().setCanEmpty(true).setSimpleValuesDataContextCreator().addToBuild(this);
		new SimpleFieldsItem("largess_info", R.string.promotion_giftsituation).setUseEdit().setCanEmpty(true).setSimpleValuesDataContextCreator().addToBuild(this);
		new SimpleFieldsItem("summary", R.string.promotion_summary).setUseEdit().setCanEmpty(true).setSimpleValuesDataContextCreator().addToBuild(this);
		new PhotoFieldsItem("summary_pics").setName(R.string.photo).setCanEmpty(true).addToBuild(this);
	}

	/**
	 * The promotion the summary belongs to.
	 */
	public String getPromotionId(){
		Serializable data = getModifyDataOrDraft();
		if(data instanceof BaseItem){
			return ((BaseItem)data).getId();
		}
		return getIntent().getStringExtra("id");
	}

	@Override
	protected void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		values.put("id", getPromotionId());
	}
}
