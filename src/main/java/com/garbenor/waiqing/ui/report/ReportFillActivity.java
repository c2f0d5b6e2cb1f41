package com.garbenor.waiqing.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.EventManager;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.fieldsitem.ListValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleMultiLineEditFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.clientmanage.ClientFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.garbenor.waiqing.ui.report.goods.GoodsActivity;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Fill screen of a business report (date, arrival... and, through ReportFillPhotoActivity, the
 * photo reports): the client, the goods rows that the function's ReportInfoItemGroupCreator builds
 * (one group per goods) and the remark. A report made during a store patrol (the "patrol" extra,
 * PatrolParams) starts with the patrol's client and is sent with the patrol's values.
 */
public class ReportFillActivity extends FillActivity implements InfoItemGroupFieldsItem.InfoItemGroupBuildListener{
	
	/**
	 * Intent extra: true hides the draft saving (a report opened from a visit or a patrol).
	 */
	public static final String Draft_Hide = "draft_hide";
	
	protected PatrolParams				mPatrolParams;
	
	protected InfoItemGroupFieldsItem	mInfoItemGroupFields;
	
	private static final int RequestCode_ChooseGoods = 4101;
	
	private InfoItemGroupFieldsItem.InfoItemGroupBuilder mGoodsGroupBuilder;
	
	private int mRowIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mPatrolParams = (PatrolParams)getIntent().getSerializableExtra(PatrolParams.Extra_Intent);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * No drafts when the launcher passes Draft_Hide as true.
	 */
	@Override
	public Class<? extends BaseItem> getDraftClass() {
		return getIntent().getBooleanExtra(Draft_Hide, false) ? null : super.getDraftClass();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = onBuildTitleText();
	}
	
	/**
	 * The screen's title (by default the function's name).
	 */
	protected String onBuildTitleText() {
		return FunUtils.getFunName(this);
	}
	
	/**
	 * Where the report is sent: addCode for a new one, modifyCode when modifying, each run by its
	 * runner.
	 */
	public void initEventRunner(String addCode, String modifyCode, EventManager.OnEventRunner addRunner, EventManager.OnEventRunner modifyRunner){
		setFillEventCode(addCode, modifyCode, "id");
		mEventManager.registerEventRunner(addCode, addRunner);
		mEventManager.registerEventRunner(modifyCode, modifyRunner);
	}
	
	public ReportInfoItemGroupCreator getReportInfoItemGroupCreator(){
		return FunctionManager.getFunctionConfiguration(WUtils.getFunId(this))
				.getInterfaceHelper().getInterface(ReportInfoItemGroupCreator.class);
	}
	
	@Override
	public void onAddFieldsItem() {
		super.onAddFieldsItem();
		addCustomerFillItem(false);
		ReportInfoItemGroupCreator creator = getReportInfoItemGroupCreator();
		if(creator != null){
			mInfoItemGroupFields = new InfoItemGroupFieldsItem(creator.getSubDataskey());
			mInfoItemGroupFields.setInfoItemGroupBuildListener(this);
			mInfoItemGroupFields.setValuesDataContextCreator(new ListValuesDataContextCreator(
					creator.getSubDataskey(), creator.createDefaultItem().getClass()));
			mInfoItemGroupFields.addToBuild(this);
		}
	}
	
	/**
	 * A saved report's goods row as its group.
	 */
	@Override
	public InfoItemGroupAdapter.InfoItemGroup onInitModifyInfoItemGroup(InfoItemGroupFieldsItem.SubDataProtocol subDataProtocol) {
		Report report = (Report)subDataProtocol;
		return createInfoItemGroup(report, false);
	}
	
	/**
	 * New goods rows: the goods chosen in the goods picker (at the client's prices), one group
	 * each, made from the creator's default report with the goods' values (onBuildGoodsPropertys).
	 */
	@Override
	public void onAddInfoItemGroup(InfoItemGroupFieldsItem.InfoItemGroupBuilder builder) {
		if(getReportInfoItemGroupCreator() != null){
			mGoodsGroupBuilder = builder;
			SystemUtils.launchActivityForResult(this, GoodsActivity.class, 
					GoodsActivity.buildLaunchBundle(getDataContextId("cli_id"), null, 0, null, null, null, 0), 
					RequestCode_ChooseGoods);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RequestCode_ChooseGoods && resultCode == RESULT_OK && mGoodsGroupBuilder != null){
			ReportInfoItemGroupCreator creator = getReportInfoItemGroupCreator();
			DataContext result = WUtils.getReturnDataContext(data);
			List<Goods> goods = result == null ? null : result.getItems(Goods.class);
			if(creator != null && goods != null){
				for(Goods g : goods){
					Propertys propertys = new Propertys();
					if(creator.onBuildGoodsPropertys(propertys, g)){
						propertys.put("id", g.getGoodsId());
						Report report = JsonParseUtils.buildObject(creator.createDefaultItem().getClass(), propertys.getJSONObject());
						mGoodsGroupBuilder.addInfoItemGroup(createInfoItemGroup(report, true));
					}
				}
				mGoodsGroupBuilder.build();
			}
			mGoodsGroupBuilder = null;
		}
	}
	
	private InfoItemGroupAdapter.InfoItemGroup createInfoItemGroup(Report report, boolean goToEdit){
		String id = TextUtils.isEmpty(report.mer_id) ? report.getId() : report.mer_id;
		// a row kept without its goods' id (a display row) is a group of its own
		InfoItemGroupAdapter.InfoItemGroup group = new InfoItemGroupAdapter.InfoItemGroup(
				TextUtils.isEmpty(id) ? String.valueOf(SystemClock.elapsedRealtime()) + mRowIndex++ : id);
		group.mTag = report;
		getReportInfoItemGroupCreator().createGroupItemAdapter(this, group, report, goToEdit);
		return group;
	}
	
	/**
	 * The client row (sent as cli_id, its name read from "name"). canEmpty: the report may be made
	 * without a client.
	 */
	public void addCustomerFillItem(boolean canEmpty){
		new ClientFieldsItem("name")
			.setCanEmpty(canEmpty)
			.addToBuild(this);
	}
	
	public void addRemarkFillItem(){
		addRemarkFillItem(R.string.remark);
	}
	
	public void addRemarkFillItem(int nameId){
		new SimpleMultiLineEditFieldsItem("remark", nameId)
			.setSimpleValuesDataContextCreator()
			.setCanEmpty(true)
			.addToBuild(this);
	}
	
	public String getRemark(){
		return getDataContextId("remark");
	}
	
	/**
	 * A report of a patrol starts with the patrol's client.
	 */
	@Override
	protected void onInitValue() {
		super.onInitValue();
		if(mPatrolParams != null && !TextUtils.isEmpty(mPatrolParams.cli_id)
				&& TextUtils.isEmpty(getDataContextId("cli_id"))){
			setDataContextUpdateUI("cli_id", new DataContext(mPatrolParams.cli_id, mPatrolParams.cli_name));
		}
	}
	
	public HashMap<String, DataContext> buildCurrentDataContexts(){
		return new HashMap<String, DataContext>(getAllDataContext());
	}
	
	/**
	 * True when none of the values holds anything.
	 */
	public boolean isDataContextsEmpty(HashMap<String, DataContext> dataContexts){
		for(DataContext dc : dataContexts.values()){
			if(dc != null && !TextUtils.isEmpty(dc.getId())){
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void pushAddEvent() {
		if(mPatrolParams == null || getFillEventCode() == null){
			super.pushAddEvent();
		}else{
			pushEvent(getFillEventCode(), buildHttpValues(), mPatrolParams);
		}
	}
	
	@Override
	protected void pushModifyEvent() {
		if(mPatrolParams == null || getFillEventCode() == null){
			super.pushModifyEvent();
		}else{
			Serializable data = getModifyDataOrDraft();
			if(data == null){
				pushEvent(getFillEventCode(), buildHttpValues(), mPatrolParams);
			}else{
				pushEvent(getFillEventCode(), buildHttpValues(), data, mPatrolParams);
			}
		}
	}
}
