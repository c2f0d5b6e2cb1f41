/*
 * Edits one cost record passed in the intent's "data" extra. The form is dialog-style, with a
 * title row, an editable money field, up to ten photos and the custom fields of function "301".
 * Record values are loaded in initData before the base activity builds, and custom field values
 * are copied in onBuildFieldsItem. On submit, pushModifyEvent sends the form with the record id to
 * /drivingreimbursement/cost/edit, and the screen closes once that succeeds.
 */
package com.garbenor.waiqing.track;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivityStyle;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.dialog.DialogFillActivityStyle;
import com.garbenor.waiqing.ui.a.fieldsitem.dialog.DialogTitleViewProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.UIParam;
import com.garbenor.waiqing.ui.LinearListViewPullToRefreshPlugin;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class TrackCostActivity extends FillActivity {
	
	/**
	 * Defaults used when no record is passed; money is kept as a two-decimal string.
	 */
	private String title = "";
	private String money = "0.00";
	
	private TrackDetailDTO.CostRecord costRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// title and money must be filled before super.onCreate; otherwise the title text and form
		// values built from them would keep the defaults "" and "0.00".
		initData();
		super.onCreate(savedInstanceState);
		initView();
		
		mEventManager.registerEventRunner("/drivingreimbursement/cost/edit", new SimpleRunner("/drivingreimbursement/cost/edit"));
	}
	
	private void initView(){
		// Gives the scroll view a top padding of 20 and a rounded top background, matching the 20
		// dip side margins the sticky view plugin applies below.
		View view = findViewById(com.garbenor.waiqing.ui.common_module.R.id.sv);
		if (null != view) {
			WUtils.setPaddingTop(view, 20);
			view.setBackgroundResource(com.garbenor.waiqing.ui.common_module.R.drawable.shape_bg_top_20);
		}
	}
	
	private void initData(){
		costRecord = (TrackDetailDTO.CostRecord) getIntent().getSerializableExtra("data");	
		if (null != costRecord) {
			title = costRecord.name;
			if (!TextUtils.isEmpty(costRecord.money)) {
				// Normalizes the amount to two decimals, so "12.5" becomes "12.50" and "3" becomes
				// "3.00"; a non-numeric money string makes parseFloat throw.
				money = String.format("%.2f", Float.parseFloat(costRecord.money));
			}
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = title + "填写";
	}
	
	@Override
	public String getSceneName() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	protected FillActivityStyle onCreateFillActivityStyle() {
		return new DialogFillActivityStyle(getString(com.garbenor.waiqing.ui.common_module.R.string.submit));
	}
	
	@Override
	protected PullToRefreshPlugin<BaseActivity> onCreatePullToRefreshPlugin() {
		return new TrackCostLinearListViewPullToRefreshPlugin();
	}

	@Override
	public void onAddFieldsItem() {
		super.onAddFieldsItem();
		
		// Custom fields come from function "301", and their values are filled one item at a time
		// in onBuildFieldsItem.
		setCustomFieldsFunId("301");
		setUseCustomFields();
		
		new SimpleFieldsItem("title", title+"填写").
		setInfoItemBuilder(new FieldsItem.InfoItemBuilder().nameColorResId(com.garbenor.waiqing.ui.common_module.R.color.red)).
		setInfoItemViewProvider(new DialogTitleViewProvider()).
		setCanEmpty(true).
		addToBuild(this);
		
		topWaitFieldsItem();
		
		// The money field accepts decimal numbers and is seeded with the formatted amount.
		new SimpleFieldsItem("money", "金额").
		setUseEdit(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL).
		setCanFill(true).
		setDataContext(new DataContext(money, money)).
		setCanEmpty(true).
		addToBuild(this);
		
		// Allows up to 10 photos, with water function id "109". costRecord must be non-null here
		// because its pics are read directly; null pics leave the field without a data context.
		UIParam param = new UIParam();
		param.setMaxCount(10).setWaterFunId("109");
		new PhotoFieldsItem("pics").
		setUIParam(param).
		setCanFill(true).								
		setDataContext(null == costRecord.pics ? null : PhotoFieldsItem.buildFindResult(costRecord.pics)).
		setCanEmpty(true).
		addToBuild(this);
	}
	
	@Override
	public void onBuildFieldsItem(FieldsItem fi, InfoItemAdapter adapter) {
		super.onBuildFieldsItem(fi, adapter);
		// The three fixed fields are left to the base class. Any other id is matched by name
		// against the record's ext_field list; the first match wins, and a field with no match is
		// left unchanged.
		if (fi.getId().equals("title")) {
			
		} else if (fi.getId().equals("money")) {
			
		} else if (fi.getId().equals("pics")) {
			
		} else {
			for (CustomFields customFields : costRecord.ext_field) {
				if (fi.getId().equals(customFields.name)) {
					fi.updateFieldsItemValue(this, customFields);
					break;
				}
			}
		}
	}

	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.FillDialog2;
	}
	
	@Override
	protected void pushModifyEvent() {
		// Hides the keyboard before sending; the runner for this event code is registered in
		// onCreate.
		WUtils.hideInputSoft(this);
		pushEvent("/drivingreimbursement/cost/edit", new Object[]{buildHttpValuesByFillProvider()});
	}
	
	@Override
	protected void onBuildHttpValues(HashMap<String, String> mapParams) {
		super.onBuildHttpValues(mapParams);
		// The record id selects which cost is edited, so costRecord must be non-null here as well.
		mapParams.put("id", costRecord.id);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Only a successful edit closes the screen; TrackActivity also listens for this event code
		// and reloads its list.
		if (event.isEventCode("/drivingreimbursement/cost/edit")) {
			if (event.isSuccess()) {
				finish();
			}
		}
	}
	
	/**
	 * 根据情况复写，是修改，还是填写
	 */
	@Override
	public boolean isModify() {
		// Always submits as a modification of the existing record.
		return true;
	}
	
	@Override
	protected boolean useFieldsCache() {
		return false;
	}
	
	/**
	 * Gives sticky views 20 dip side margins; the cast requires the sticky view to carry
	 * FrameLayout layout params.
	 */
	private static class TrackCostLinearListViewPullToRefreshPlugin extends LinearListViewPullToRefreshPlugin {
		
		@Override
		protected void setCurrentStickyView(View view, int position) {
			super.setCurrentStickyView(view, position);
			
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			params.leftMargin = WUtils.dipToPixel(20);
			params.rightMargin = WUtils.dipToPixel(20);
			view.setLayoutParams(params);
		}
		
	}

}
