package com.garbenor.waiqing.ui.report;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.common.SucuessFinishActivityEventHandler;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.LaunchFillActivityBundlePlugin;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.function.UrlProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.TimeValuesDataContextCreator;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

/**
 * Detail of a report (the "id" extra): loaded from detail_url as detailDataClazz (onInitParams,
 * by default the function's detail path and its reflect Detail class), shown in the subclass'
 * fields; edit opens the fill screen (toFillClazz) with the report as "data" when the report can
 * be modified (code_modify, launchFillActivity), delete (code_delete) asks first and closes the
 * screen when done.
 */
public class ReportDetailActivity extends DetailActivity{
	
	private static final int RequestCode_Modify = 4102;
	
	protected String	mId;
	protected Report	mReport;
	/**
	 * The record shown (as mReport, whatever its class).
	 */
	protected BaseItem	mItem;
	
	protected String	detail_url;
	protected String	code_modify;
	protected String	code_delete;
	protected Class<? extends BaseItem>	detailDataClazz = Report.class;
	protected Class<?>	toFillClazz;
	/**
	 * Whether a modify that succeeded closes the detail (back to the list); else it is loaded again.
	 */
	protected boolean	ifJumpListActivityOnModifySuccess = true;
	
	protected int		mInfoItemUName = R.string.report_uname;
	protected int		mInfoItemTime = R.string.time;
	/**
	 * The id of the location row (a subclass' LocationFieldsItem).
	 */
	protected String	mInfoItemLocationId = "location";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mId = getIntent().getStringExtra("id");
		onInitParams();
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(detail_url, new SimpleGetDetailRunner(detail_url, detailDataClazz));
		if(!TextUtils.isEmpty(code_delete)){
			mEventManager.registerEventRunner(code_delete, new SimpleRunner(code_delete));
			registerActivityEventHandlerEx(code_delete, new SucuessFinishActivityEventHandler());
			mTabButtonAdapter.addItem(R.string.delete, R.drawable.tab_btn_delete);
			mTabButtonAdapter.hideItem(R.string.delete);
		}
		if(!TextUtils.isEmpty(code_modify) && toFillClazz != null){
			if(ifJumpListActivityOnModifySuccess){
				registerActivityEventHandlerEx(code_modify, new SucuessFinishActivityEventHandler());
			}else{
				registerActivityEventHandlerEx(code_modify, new RefreshActivityEventHandler(mPullToRefreshPlugin));
			}
			mTabButtonAdapter.addItem(R.string.modify, R.drawable.tab_btn_edit);
			mTabButtonAdapter.hideItem(R.string.modify);
		}
	}
	
	/**
	 * The paths and classes of the report: by default those of the function (its UrlProvider's
	 * detail, edit and delete paths, its fill screen).
	 */
	protected void onInitParams(){
		FunctionConfiguration fc = getFunctionConfiguration();
		UrlProvider provider = fc.getUrlProvider();
		if(provider != null){
			detail_url = provider.getDetail();
			code_modify = provider.getEdit();
			code_delete = provider.getDelete();
		}
		toFillClazz = fc.getFillActivityClass();
	}
	
	public FunctionConfiguration getFunctionConfiguration(){
		return FunctionManager.getFunctionConfiguration(WUtils.getFunId(this));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleText = getTitleText();
	}
	
	/**
	 * The screen's title: the function's name and "detail".
	 */
	public String getTitleText(){
		return getTitleTag() + getString(R.string.detail);
	}
	
	/**
	 * The name of what the report is (the function's name).
	 */
	protected String getTitleTag(){
		return FunUtils.getFunName(WUtils.getFunId(this));
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(detail_url, new Object[]{mId});
	}
	
	@Override
	protected void onUpdateBaseItem(BaseItem item) {
		mItem = item;
		if(item instanceof Report){
			mReport = (Report)item;
		}
		super.onUpdateBaseItem(item);
		if(mReport != null){
			onUpdateUI(mReport);
		}
		if(item.canEdit()){
			mTabButtonAdapter.showItem(R.string.modify);
			mTabButtonAdapter.showItem(R.string.delete);
		}
	}
	
	/**
	 * The report came (or came again): the screen's own parts show it.
	 */
	public void onUpdateUI(Report item){
	}
	
	/**
	 * Opens the report's fill screen to modify it (the report as "data"); plugins add to the
	 * bundle.
	 */
	public void launchFillActivity(){
		if(mItem != null){
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", mItem);
			bundle.putString("fun_id", WUtils.getFunId(this));
			Class<?> cls = getFillActivityClass(bundle);
			if(cls != null){
				for(LaunchFillActivityBundlePlugin p : getPlugins(LaunchFillActivityBundlePlugin.class)){
					p.onHandleLaunchFillActivityBundle(bundle);
				}
				SystemUtils.launchActivityForResult(this, cls, bundle, getLaunchFillActivityRequestCode());
			}
		}
	}
	
	protected Class<?> getFillActivityClass(Bundle bundle){
		return toFillClazz;
	}
	
	protected int getLaunchFillActivityRequestCode(){
		return RequestCode_Modify;
	}
	
	/**
	 * Who made the report and when.
	 */
	protected void addUnameAndTimeFields(){
		new SimpleFieldsItem("uname", mInfoItemUName)
			.setSimpleValuesDataContextCreator()
			.addToBuild(this);
		new SimpleFieldsItem("time", mInfoItemTime)
			.setValuesDataContextCreator(new TimeValuesDataContextCreator("time"))
			.addToBuild(this);
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo tabInfo) {
		super.onTabButtonClicked(tabInfo);
		if(tabInfo.getId().equals(getString(R.string.modify))){
			launchFillActivity();
		}else if(tabInfo.getId().equals(getString(R.string.delete))){
			showYesNoDialog(R.string.dialog_delete_msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("id", mId);
					pushEventSuccessFinish(code_delete, R.string.toast_delete_success, params);
				}
			});
		}
	}
}
