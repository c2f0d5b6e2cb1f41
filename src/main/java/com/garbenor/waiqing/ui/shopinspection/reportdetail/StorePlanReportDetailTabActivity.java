/*
 * Hosts a tab screen that lists the report modules of a store patrol plan and shows one module's
 * list activity at a time. When the base class hands over a view type, handleViewType stores it
 * and asks the server for modules. The reply is filtered through mMapIds into Module objects,
 * whose names fill the title drop-down menu, and the first module is selected. Selecting a module
 * rebuilds the tab with that module's activity class, first fetching its auth if mSelfAuth is set.
 * Child activities get extras and a plugin that reach back here for the find shower and find
 * button.
 */
package com.garbenor.waiqing.ui.shopinspection.reportdetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.BaseScreen;
import com.garbenor.core.Creator;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.XActivityGroup;
import com.garbenor.waiqing.activity.fun.Find2Activity;
import com.garbenor.waiqing.activity.fun.FindActivityShower;
import com.garbenor.waiqing.activity.fun.PerspectiveTabActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.Auth;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.a.common_modules.CommonModulesPlugin;
import com.garbenor.waiqing.ui.a.draft.NoDraftListItemActivityPlugin;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.TitleMenuAdapter;
import com.garbenor.waiqing.ui.TitleMenuHelper;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.payment.PaymentRecordListActivity;
import com.garbenor.waiqing.ui.report.summary.SummaryActivity;
import com.garbenor.waiqing.ui.shopinspection.ShopInspectionModule;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StorePlanReportDetailTabActivity extends PerspectiveTabActivity implements TitleMenuHelper.OnMenuSelectListener{

	/**
	 * One selectable module: id is the server code, funid the mapped function id and parentFunId
	 * the host function. The constructor sets special cases first, then fills only what is still
	 * empty from FunUtils and FunctionManager. So funid "17" keeps a custom name but takes both
	 * classes from configuration, while the payment id has a fixed list class but takes its name
	 * and find class from configuration.
	 */
	static class Module extends IDObject{
		
		private static final long serialVersionUID = 1L;
		
		public Module(String id,String funid,String parentFunId) {
			super(id);
			
			this.parentFunId = parentFunId;
			this.funid = funid;
			
			Context context = XApplication.getApplication();
			if("16".equals(funid)){
				mClass = ReportArrivalTabActivity.class;
				mFindClass = Find2Activity.class;
			}else if("17".equals(funid)){
				uname = context.getString(R.string.report_tag_date);
			}else if("29".equals(funid)){
				uname = context.getString(R.string.report_summary);
				mClass = SummaryActivity.class;
				mFindClass = Find2Activity.class;
			}else if(CommonModulesPlugin.FunId_ReportPayment.equals(funid)){
				mClass = PaymentRecordListActivity.class;
			}
			
			if(TextUtils.isEmpty(uname)){
				uname = FunUtils.getFunName(funid, null);
			}
			if(mClass == null){
				mClass = FunctionManager.getFunctionConfiguration(funid).getListActivityClass(parentFunId);
			}
			if(mFindClass == null){
				mFindClass = FunctionManager.getFunctionConfiguration(funid).getFindActivityClass();
			}
		}
		
		String parentFunId;
		String uname;
		/**
		 * When true, the module fetches its own auth on selection, leaves parent_fun_id out of
		 * find requests and marks its children with is_self_auth.
		 */
		boolean mSelfAuth;
		
		String funid;
		
		Class<?> mClass;
		Class<?> mFindClass;
		
		public void setSelfAuth(boolean selfAuth) {
			mSelfAuth = selfAuth;
		}
		
		/**
		 * Puts the module name in parentheses after the parent function name, so parent "A" and
		 * module "B" give "A(B)".
		 */
		public String getTitle(){
			return FunUtils.getFunName(parentFunId)
					+"("+uname+")";
		}
	}
	
	/**
	 * An optional filter that buildGetModulesValues adds to the module request only when it is
	 * non-empty.
	 */
	private String patrol_setting_id;
	/**
	 * The last view type handed to handleViewType, reused when a module without mSelfAuth is
	 * selected.
	 */
	private int mStorePlanReportViewType;
	private List<Module> mModuleList = new ArrayList<Module>();
	/**
	 * Maps a server module code to a function id. Codes missing from this map are dropped from the
	 * module list.
	 */
	private HashMap<String, String> mMapIds = new HashMap<String, String>(); 
	
	private TitleMenuHelper mTitleMenuHelper;
	/**
	 * The module shown now. It stays null until a module list arrives, and both the find shower
	 * and addPublicExtras read it.
	 */
	private Module mModule;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		createSlidingActivityHelper(savedInstanceState);
		
		this.patrol_setting_id = this.getIntent().getStringExtra("patrol_setting_id");
		
		super.onCreate(savedInstanceState);
		
		// The find button is added only if the starter did not turn it off and a shower exists.
		// The wrapper adds the current module's fun_id, adds parent_fun_id unless mSelfAuth is
		// set, and adds the class of the activity shown inside an XActivityGroup.
		if(getIntent().getBooleanExtra("add_find_btn", true) && getFindActivityShower() != null){
			getFindStyle().addListActivityFindButton(getBaseScreen(), new FindActivityShower() {
				
				@Override
				public void showFindActivity(Bundle bundle) {
					if(bundle == null){
						bundle = new Bundle();
					}
					bundle.putString("fun_id", mModule.funid);
					if(!mModule.mSelfAuth){
						bundle.putString("parent_fun_id", mModule.parentFunId);
					}
					Activity activity = getCurrentActivity();
					if (activity instanceof XActivityGroup){
						XActivityGroup xAct = (XActivityGroup) activity;
						Activity current = xAct.getCurrentActivity();
						if (current != null)
							bundle.putSerializable("class", current.getClass());
					}
					getFindActivityShower().showFindActivity(bundle);
				}
			});
		}
		
		// maps module ids returned by the server to function ids
		addHandleId("2", "12");
		addHandleId("3", "13");
		addHandleId("4", "14");
		addHandleId("5", "15");
		addHandleId("6", "16");
		addHandleId("7", "17");
		addHandleId("8", "22");
		addHandleId("9", "23");
		addHandleId("10", "18");
		addHandleId("11", "29");
		addHandleId("12", CommonModulesPlugin.FunId_ReportPayment);//Payment Tracking
		
		mTitleMenuHelper = new TitleMenuHelper();
		WUtils.setViewLayoutParamsHeight(mTextViewTitle, ViewGroup.LayoutParams.WRAP_CONTENT);
		mTitleMenuHelper.create(this, mTextViewTitle, this);
		mTitleMenuHelper.setDropArrowUpdater(new TitleMenuHelper.BottomDropArrowUpdater())
						.setDropDownArrowResId(R.drawable.nav2_btn_sort_down)
						.setDropUpArrowResId(R.drawable.nav2_btn_sort_up);
		
		AndroidEventManager.getInstance().registerEventRunner("/patrol/set/showModules", 
				new SimpleGetListRunner("/patrol/set/showModules", ShopInspectionModule.class)
					.jsonListKey("modules"));
		
		// The find button stays hidden until a reply yields at least one mapped module, because
		// its shower reads mModule.
		getFindStyle().hideListActivityFindButton();
	}
	
	private void addHandleId(String code, String id){
		mMapIds.put(code, id);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	protected void requestGetModules(){
		showXProgressDialog();
		AndroidEventManager.getInstance().pushEventEx("/patrol/set/showModules", 
				this, buildGetModulesValues());
		
	}
	
	protected String getPatType(){
		return "1";
	}
	
	public String getCliId(){
		return getIntent().getStringExtra("cli_id");
	}
	
	private HashMap buildGetModulesValues() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pat_type", getPatType());
		map.put("cli_id", getCliId());
		if(!TextUtils.isEmpty(patrol_setting_id)){
			map.put("patrol_setting_id", patrol_setting_id);
		}
		return map;
	}

	@Override
	public void OnMenuSelected(String text) {
		// Menu entries are matched by display name, and picking the module already shown does
		// nothing.
		for(Module m : mModuleList){
			if(m.uname.equals(text) && !m.equals(mModule)){
				onModuleSelected(m);
			}
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if(mModule != null){
			onModuleSelected(mModule);
		}
		completeRefresh();
	}

	/**
	 * mModule is set before any request so that the auth callback can compare its own module with
	 * the latest choice.
	 */
	protected void onModuleSelected(final Module module){
		clearActivitys();
		mModule = module;
		
		mTextViewTitle.setText(mModule.getTitle());
		if(module.mSelfAuth){
			showXProgressDialog();
			AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_GetAuth, new EventManager.OnEventListener() {
				@Override
				public void onEventRunEnd(Event event) {
					// If another module was picked while this auth request ran, mModule has moved
					// on and this reply is ignored.
					if(module.funid.equals(mModule.funid)){
						dismissXProgressDialog();
						if(event.isSuccess()){
							Auth auth = event.findReturnParam(Auth.class);
							initTab(module.mClass, WQApplication.isLeader());
							// Modules with mSelfAuth use the view type from their own auth, not
							// mStorePlanReportViewType.
							loadChildActivity(auth.getViewType());
						}else{
							handleEventFail(event);
						}
					}
				}
			}, module.funid);
		}else{
			dismissXProgressDialog();
			initTab(mModule.mClass, WQApplication.isLeader());
			loadChildActivity(mStorePlanReportViewType);
		}
	}
	
	/**
	 * Calls the base handleViewType directly, because this class's override would only request the
	 * modules again and never load a child.
	 */
	private void loadChildActivity(int viewType){
		super.handleViewType(viewType);
	}
	
	@Override
	public void handleViewType(int viewType) {
		// Stores the type for later module selections and loads the modules before any child is
		// shown.
		mStorePlanReportViewType = viewType;
		setViewType(viewType);
		requestGetModules();
	}

	@Override
	protected void addPublicExtras(Intent intent) {
		super.addPublicExtras(intent);
		
		// mModule must be chosen before any child starts, because its funid and mSelfAuth are read
		// here.
		intent.putExtra("fun_id", mModule.funid);
		intent.putExtra("parent_fun_id", getFunctionId());
		intent.putExtra("get_auth", false);
		if(mModule.mSelfAuth){
			intent.putExtra("is_self_auth", true);
		}
		
		intent.putExtra("hide_add_btn", true);
		
		// data_type is put both into the child's HTTP values and into the values passed on to
		// further activities.
		ActivityValueTransfer.addHttpMapValue(intent, "data_type", getDataType());
		ActivityValueTransfer.addContinueTransValue(intent, "data_type", getDataType());
		
		SystemUtils.addPluginClassName(intent, InputHttpValueActivityPlugin.class);
		SystemUtils.addPluginClassName(intent, NoDraftListItemActivityPlugin.class);
		// ListActivityPlugin lets the child use this activity's find shower and title-right view.
		SystemUtils.addPluginClassName(intent, ListActivityPlugin.class);
	}
	
	protected void onGetModulesSuccess(List<ShopInspectionModule> list) {
		// Rebuilds the module list. For example, server codes "6" and "99" give one Module with
		// funid "16", because "99" has no mapping.
		mModuleList.clear();
		
		for(ShopInspectionModule sim : list){
			String code = sim.getId();
			String id = mMapIds.get(code);
			if(!TextUtils.isEmpty(id)){
				Module m = new Module(code, id, getFunctionId());
				if(id.equals(CommonModulesPlugin.FunId_ReportPayment)){
					m.setSelfAuth(true);
				}
				mModuleList.add(m);
			}
		}
		
		// Names are appended to the menu adapter, and the first module is chosen both in the menu
		// and on screen.
		TitleMenuAdapter adapter = mTitleMenuHelper.getAdapter();
		for(Module module : mModuleList){
			adapter.addItem(module.uname);
		}
		if(mModuleList.size() > 0){
			Module module = mModuleList.get(0);
			adapter.setSelectItem(module.uname);
			onModuleSelected(module);
		}
		
		mTitleMenuHelper.updateTitle(false);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		if(event.isEventCode("/patrol/set/showModules")){
			dismissXProgressDialog();
			if(event.isSuccess()){
				@SuppressWarnings("unchecked")
				List<ShopInspectionModule> list = event.findReturnParam(List.class);
				// An empty reply skips the rebuild and shows the no-modules state. A reply whose
				// codes are all unmapped ends there too, because mModuleList is then empty.
				if(list.size() > 0){
					onGetModulesSuccess(list);
				}
				if(list.size() > 0 && mModuleList.size() > 0){
					getFindStyle().showListActivityFindButton();
				}else{
					showNoModules();
				}
			}else{
				handleEventFail(event);
			}
		}
	}
	
	/**
	 * The title falls back to the function name and is made unclickable, so the empty menu cannot
	 * be opened. The fail text is set only while the activity is resumed.
	 */
	protected void showNoModules(){
		mTextViewTitle.setText(FunUtils.getFunName(getFunctionId()));
		mTextViewTitle.setClickable(false);
		mScreen.showFailView();
		if(mIsResume){
			mScreen.setFailText(getString(R.string.store_plan_detail_no_modules));
		}
	}
	
	/**
	 * This value and getPatType are protected so that subclasses can override what is sent.
	 */
	protected String getDataType(){
		return "2";
	}
	
	@Override
	public String getFunctionId(){
		return "26";
	}
	
	/**
	 * Attached to every child list activity. Both lookups walk up the parent chain to the nearest
	 * StorePlanReportDetailTabActivity and return null when there is none.
	 */
	private static class ListActivityPlugin extends ActivityPlugin<BaseActivity>
			implements FindStyle.FindActivityShowerCreator, BaseActivity.BaseScreenPreCreatePlugin, Creator<View,Void>{

		@Override
		public FindActivityShower onCreateFindActivityShower() {
			Activity activity = mActivity.getParent();
			while(activity != null){
				if(activity instanceof StorePlanReportDetailTabActivity){
					return ((StorePlanReportDetailTabActivity)activity).getFindActivityShower();
				}
				
				activity = activity.getParent();
			}
			return null;
		}
		
		@Override
		public void onBaseScreenPreCreate(BaseScreen baseScreen) {
			// Registers this plugin as the "FindButton" creator, so createObject supplies the
			// host's title-right view as the child's find button.
			baseScreen.getInterfaceHelper().setInterface(Creator.class, "FindButton", this);
		}

		@Override
		public View createObject(Void o) {
			Activity activity = mActivity.getParent();
			while(activity != null){
				if(activity instanceof StorePlanReportDetailTabActivity){
					BaseScreen baseScreen = ((StorePlanReportDetailTabActivity)activity).getBaseScreen();
					return baseScreen.getViewTitleRight();
				}
				
				activity = activity.getParent();
			}
			return null;
		}
	}
}
