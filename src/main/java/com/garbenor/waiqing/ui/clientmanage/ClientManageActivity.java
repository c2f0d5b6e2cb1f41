/*
 * Shows a client list for the current function id, with a header total, a sort menu, an optional
 * template menu and tab buttons. onCreate wires list and contact runners, add, edit and delete
 * handlers, and listeners for the verify, major-contact, address-book, contact-delete and high-sea
 * codes. onOneRefreshEventEnd reads the total, the permission object and the check-repeat switch
 * from each successful list load. onEventRunEnd then patches single rows, re-fetches a client's
 * contact, adjusts the total or reloads the whole list. The nested adapter draws each row,
 * including plugin-built extra views and the verify badge.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.DeleteItemActivityEventHandler;
import com.garbenor.common.pulltorefresh.AddOrModifyActivityEventHandler;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.Listener;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.core.http.impl.SimpleIdRunner;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.activity.fun.ListItemActivity.SetAdapterWrapPlugin;
import com.garbenor.waiqing.activity.fun.SimpleListActivityPlugin;
import com.garbenor.waiqing.adapter.GraySeperatorAdapterWrapper;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.function.template.TemplateActivityInterface;
import com.garbenor.waiqing.function.template.TemplateContextChangePlugin;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.LocationHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.common_modules.CommonUtils;
import com.garbenor.waiqing.ui.a.common_modules.PullDownToRefreshInterceptPlugin;
import com.garbenor.waiqing.ui.a.common_modules.PullDownToRefreshInterceptPlugin.PullDownToRefreshInterceptListener;
import com.garbenor.waiqing.ui.a.menu.ArrowMenuViewVisibleListener;
import com.garbenor.waiqing.ui.a.menu.MenuAdapter;
import com.garbenor.waiqing.ui.a.menu.MenuInfo;
import com.garbenor.waiqing.ui.a.menu.MenuInfoActivityPlugin;
import com.garbenor.waiqing.ui.a.menu.OnMenuInfoSelectListener;
import com.garbenor.waiqing.ui.a.menu.SubNameMenuInfoSelectListener;
import com.garbenor.waiqing.ui.a.menu.TitleMenuViewShower;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter.TabButtonInfo;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickInterceptActivityPlugin;
import com.garbenor.waiqing.ui.a.viewbuilder.ViewUpdater;
import com.garbenor.waiqing.ui.a.viewbuilder.ViewUpdaterManager;
import com.garbenor.waiqing.ui.clientmanage.ChangeLocationPlugin.ChangeLocationCallback;
import com.garbenor.waiqing.ui.clientmanage.ClientManageContactsDetailActivity.ContactsDetail;
import com.garbenor.waiqing.ui.clientmanage.analysis.ClientManageAnalysisActivity;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkListSortPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.drawable.EmptyDrawable;
import com.garbenor.waiqing.view.drawable.TextDrawable;
import com.garbenor.waiqing.view.drawable.TopLineDrawableWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ClientManageActivity extends ListItemActivity<ClientManage> implements OnClickListener, SetAdapterWrapPlugin,
									OnMenuInfoSelectListener, TabButtonClickActivityPlugin{
	
	/**
	 * Count shown in the header. It is set from total_data_count on each successful list load,
	 * then moved by one on each successful add or delete until the next load.
	 */
	private int mTotalCount;
	private TextView mTextViewTotalInfo,mTextViewTemplate;
	private View mHeadView;
	private TitleMenuViewShower mMenuShower;
	private TitleMenuViewShower mTemplateMenuShower;
	
	/**
	 * Permissions parsed from the "auth" object of a list response. It stays null until a load
	 * returns that object, and the add-client tab does nothing while it is null.
	 */
	private Auth mAuth;
	private String mCodeAdd;
	/**
	 * Event codes kept so onEventRunEnd can tell which request finished; each comes from the url
	 * provider for this function id.
	 */
	private String mCodeDelete;
	private String mCodeSetMarjor;
	private String mCodeCancelMarjor;
	private String mCodeAddAdb;
	private String mCodeModifyAdb;
	private String mCodeDeleteContact;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerPlugin(new SimpleListActivityPlugin());
		mHeadView = findViewById(R.id.viewHead);
		mTextViewTotalInfo = (TextView) mHeadView.findViewById(R.id.tvTotalInfo);
		mTextViewTemplate = (TextView) mHeadView.findViewById(R.id.tvTemplate);
		mTextViewTemplate.setOnClickListener(this);
		TextView tvSort = (TextView) mHeadView.findViewById(R.id.tvSort);
		tvSort.setOnClickListener(this);
		
		// The list code gets a runner that parses rows as ClientManage. The get-contact code gets
		// an id runner, and the contact branches of onEventRunEnd push that code to refresh one
		// row.
		mEventManager.registerEventRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).getList(), 
				new SimpleGetListRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).getList(), ClientManage.class));
		mEventManager.registerEventRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageGetContact, new SimpleIdRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageGetContact));
		
		mCodeAdd = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).getAdd();
		// Add and edit results are applied to the adapter by the shared handler. The add and
		// delete codes are kept because onEventRunEnd also moves the header total when they
		// succeed.
		registerActivityEventHandlerEx(mCodeAdd, new AddOrModifyActivityEventHandler(mSetAdapter, ClientManage.class));
		registerActivityEventHandlerEx(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).getEdit(), new AddOrModifyActivityEventHandler(mSetAdapter, ClientManage.class));
		mCodeDelete = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).getDelete();
		registerActivityEventHandlerEx(mCodeDelete, new DeleteItemActivityEventHandler(mSetAdapter));
		// The codes below are the ones onEventRunEnd branches on. The high-sea code has no field
		// and is looked up again there.
		addAndManageEventListener(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageVerify);
		mCodeSetMarjor = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageSetMajor;
		addAndManageEventListener(mCodeSetMarjor);
		mCodeCancelMarjor = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageCancelMajor;
		addAndManageEventListener(mCodeCancelMarjor);
		mCodeAddAdb = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).AddClientAddressBooks;
		addAndManageEventListener(mCodeAddAdb);
		mCodeDeleteContact = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageContactDel;
		addAndManageEventListener(mCodeDeleteContact);
		mCodeModifyAdb = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ModifyClientAddressBooks;
		addAndManageEventListener(mCodeModifyAdb);
		addAndManageEventListener(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientHighSea);
		
		MenuAdapter adapter = new MenuAdapter();
		List<MenuInfo> infos = new ArrayList<MenuInfo>();
		// Built-in sort entries use ids "1" (newest) and "2" (distance); onMenuInfoSelected treats
		// only "2" specially. Entries from sort plugins for this function id go after them, and
		// plugins that return null add nothing.
		infos.add(new MenuInfo("1").setName(getString(R.string.clientmanage_sort_new_create)).setSubName(getString(R.string.newest)));
		infos.add(new MenuInfo("2").setName(getString(R.string.clientmanage_sort_distance)).setSubName(getString(R.string.distance)));
		List<ClientWorkListSortPlugin> listSortPlugin = FunctionManager.getFunIdPlugins(WUtils.getFunId(this), ClientWorkListSortPlugin.class);
		for(ClientWorkListSortPlugin plugin : listSortPlugin){
			List<MenuInfo> pluginInfos =  plugin.onCreateListSortInfos(this);
			if(pluginInfos != null){
				infos.addAll(pluginInfos);
			}
		}
		adapter.addAll(infos);
		// The first entry, "1", starts selected. The sub-name listener is given the same first
		// entry so tvSort starts with its sub-name.
		adapter.setSelectItem((MenuInfo) adapter.getItem(0));
		mMenuShower = new TitleMenuViewShower(adapter);
		mMenuShower.addOnMenuInfoSelectListener(new SubNameMenuInfoSelectListener(tvSort, (MenuInfo)WUtils.getItem(0, infos)));
		mMenuShower.addMenuViewVisibleListener(new ArrowMenuViewVisibleListener(tvSort));
		mMenuShower.addOnMenuInfoSelectListener(this);
		registerPlugin(new MenuInfoActivityPlugin("sort", mMenuShower));
		// Location is read for request parameters but not tracked continuously. onMenuInfoSelected
		// changes what this plugin wraps when the sort changes.
		registerPlugin(new LocationHttpParamActivityPlugin().setContinueLocate(false));
		
		getInterface(TemplateActivityInterface.class).checkHasTemplate(this, WUtils.getFunId(this), new Listener<List<IdAndName>>() {
			
			@Override
			public void onListenCallback(final List<IdAndName> object) {
				// With several templates, a menu is built with an "all" entry first, and every
				// other id gets a "template_" prefix so it cannot clash with "template_all". With
				// exactly one template, its id becomes the context at once and the header label is
				// hidden. With none, no template menu is made.
				if(object.size() > 1){
					MenuAdapter adapter = new MenuAdapter();
					List<MenuInfo> menuInfos = new ArrayList<MenuInfo>();
					menuInfos.add(new MenuInfo("template_all", getString(R.string.all)));
					for(IdAndName idAndName : object){
						menuInfos.add(new MenuInfo("template_"+idAndName.getId(), idAndName.getName()));
					}
					adapter.addAll(menuInfos);
					adapter.setSelectItem((MenuInfo) adapter.getItem(0));
					mTextViewTemplate.setText(((MenuInfo) adapter.getItem(0)).getName());
					mTextViewTemplate.setVisibility(View.VISIBLE);
					mTemplateMenuShower = new TitleMenuViewShower(adapter);
					mTemplateMenuShower.addOnMenuInfoSelectListener(new OnMenuInfoSelectListener() {
						
						@Override
						public void onMenuInfoSelected(MenuInfo info) {
							mTextViewTemplate.setText(info.getName());
							if("template_all".equals(info.getId())){
								getInterface(TemplateActivityInterface.class).setTemplateContext(ClientManageActivity.this, "");
							}else{
								// "template_" is 9 characters, so substring(9) removes the prefix:
								// "template_42" gives "42". Picking "all" sets an empty context
								// instead. Either way resetFilterItems runs afterwards.
								String templateContext = info.getId().substring(9); 	//id加了前缀，所以要取后面的
								getInterface(TemplateActivityInterface.class).setTemplateContext(ClientManageActivity.this, templateContext);
							}
							resetFilterItems();
						}
					});
					mTemplateMenuShower.addMenuViewVisibleListener(new ArrowMenuViewVisibleListener(mTextViewTemplate));
					
				}else if(object.size() == 1){
					getInterface(TemplateActivityInterface.class).setTemplateContext(ClientManageActivity.this, object.get(0).getId());
					mTextViewTemplate.setText(object.get(0).getName());
					mTextViewTemplate.setVisibility(View.GONE);
				}
			}
		});
		
		final TabButtonAdapter tabButtonAdapter = getTabButtonAdapter();
		// Intercepts only the add-client tab and always consumes its click. Without loaded
		// permissions nothing happens; with permissions it opens the fill screen or shows a toast
		// when adding is not allowed. Every other tab returns false and is passed on.
		registerPlugin(new TabButtonClickInterceptActivityPlugin() {
			
			@Override
			public boolean onInterceptTabButtonClick(TabButtonAdapter adapter, TabButtonInfo tabButtonInfo) {
				if(tabButtonInfo.getId().equals(getString(R.string.clientmanage_add_client))){
					if(null == mAuth) {
						return true;
					}
					if(mAuth.add) {
						FunUtils.launchFillActivity(ClientManageActivity.this, WUtils.getFunId(ClientManageActivity.this), 
								ClientManageFillActivity.buildLaunchBundle(mAuth));
					} else {
						mToastManager.show(R.string.clientmanage_can_not_add);
					}
					return true;
				}
				return false;
			}
		});
		
		// The check-repeat tab exists only when the function config allows it, and the default is
		// true. It starts hidden; onOneRefreshEventEnd shows or hides it from each list response.
		if(FunctionManager.getFunctionConfiguration(WUtils.getFunId(this)).getValues().getBooleanValue("has_check_repeat", true)){
			tabButtonAdapter.addItem(new TabButtonInfo(getString(R.string.clientmanage_check_repeat), R.drawable.tab2_btn_duplicate).setClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SystemUtils.launchActivity(ClientManageActivity.this, ClientManageCheckRepeatActivity.class);
				}
			}));
			tabButtonAdapter.hideItem(getString(R.string.clientmanage_check_repeat));
		}
		
		registerPlugin(new ClientManageDistributionTabButtonPlugin(WUtils.getFunId(this), tabButtonAdapter));
		
		// The analysis tab is added only when the analysis function linked to this function id has
		// been bought; onTabButtonClicked opens its screen.
		if(FunctionManager.getInstance().isBuy(ClientManageUtils.getAnalysisFunId(WUtils.getFunId(this)))) {
			tabButtonAdapter.addItem(R.string.clientmanage_analysis, R.drawable.tab_btn_visit);
		}
		
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.clientmanage_activity_list;
	}

	@Override
	public String onGetLoadEventCode() {
		return ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).getList();
	}

	/**
	 * Registers the activity itself as a plugin before returning the adapter, so onWrapSetAdapter
	 * and onTabButtonClicked are called.
	 */
	@Override
	protected SetBaseAdapter<ClientManage> onCreateSetAdapter() {
		registerPlugin(this);
		return new ClientManageAdapter(this);
	}
	
	@Override
	public BaseAdapter onWrapSetAdapter(BaseAdapter adapter) {
		// Wraps the list adapter with gray separators, a top gray and no handling of the content
		// view.
		return new GraySeperatorAdapterWrapper(adapter).
				setHandleContentView(false).
				setTopGray(true);
	}

	@Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter, TabButtonInfo tabButtonInfo) {
		// The manual-add tab is always consumed, but it opens the fill screen only after
		// permissions have been loaded.
		if(tabButtonInfo.getId().equals(getString(R.string.clientmanage_manual_add))){
			if(null != mAuth) {
				ClientManageFillActivity.launch(this, WUtils.getFunId(this), mAuth);
			}
			return true;
		}else if(tabButtonInfo.getId().equals(getString(R.string.clientmanage_analysis))){
			SystemUtils.launchActivity(this, ClientManageAnalysisActivity.class);
			return true;
		}
		return false;
	}

	@Override
	protected void launchDetailActivity(ClientManage item) {
		// Only rows with is_enter equal to "1" open the detail screen; they pass the id, the
		// company name and isOpenSea false. Other rows get a one-button dialog that names the
		// follower.
		if("1".equals(item.is_enter)){//是否有权查看
			Intent intent=new Intent(this,ClientManageDetailActivity.class);
			intent.putExtra("id",item.getId());
			intent.putExtra("name", item.company);
			intent.putExtra("isOpenSea", false);
			startActivity(intent);
		}else{
			showYesNoDialog(getString(R.string.ok), null, getString(R.string.clientmanage_client_no_range_see, item.follow_name), 0, null, null);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Hiding the other menu first keeps at most one header menu open, and each menu is
		// anchored under mHeadView.
		if(v.getId() == R.id.tvSort){
			if(null != mTemplateMenuShower && mTemplateMenuShower.isMenuShowing()){
				mTemplateMenuShower.hide();
			}
			mMenuShower.showOrHide(mHeadView);
		}else if(v.getId() == R.id.tvTemplate){
			if(null != mMenuShower && mMenuShower.isMenuShowing()){
				mMenuShower.hide();
			}
			mTemplateMenuShower.showOrHide(mHeadView);
		}
	}
	
	@Override
	public void onMenuInfoSelected(MenuInfo info) {
		((ClientManageAdapter)mSetAdapter).setSortId(info.getId());
		if("2".equals(info.getId())){
			WUtils.getSinglePlugin(this, LocationHttpParamActivityPlugin.class).
				setWrapPlugin(getPullToRefreshPlugin());
		}else{
			WUtils.getSinglePlugin(this, LocationHttpParamActivityPlugin.class).
				setWrapPlugin(null);
		}
	}
	
	@Override
	public void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		// Every list request is marked as not for the high sea.
		values.put("is_for_high_sea", "0");
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		
		if(event.isSuccess()){
			// The total is read with a safe getter. jo is used directly afterwards, so a
			// successful load must return a JSON object.
			JSONObject jo = event.findReturnParam(JSONObject.class);
			mTotalCount = WUtils.safeGetInt(jo, "total_data_count");
			updateTotalCount();
			
			if(jo.has("auth")) {
				try {
					// mAuth is replaced by a new object before parsing, so a parse failure leaves
					// a partly filled object instead of the old one. The exception is only
					// printed.
					JsonParseUtils.parseAll(jo.getJSONObject("auth"), mAuth = new Auth());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// 判断是否支持查重
			if(WUtils.safeGetBoolean(jo, "is_use_check_repeat")) {
				getTabButtonAdapter().showItem(getString(R.string.clientmanage_check_repeat));
			} else {
				getTabButtonAdapter().hideItem(getString(R.string.clientmanage_check_repeat));
			}
			
			// Each successful load clears the sub-unread marker of this function.
			WQApplication.clearFunctionSubUnread(WUtils.getFunId(this));
		}
	}
	
	private void updateTotalCount(){
		// The total is put into a format string, e.g. 25 clients after one successful add shows 26
		// until the next load.
		mTextViewTotalInfo.setText(getString(R.string.clientmanage_total_info, mTotalCount));
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		if(event.isEventCode(mCodeAddAdb)) {//新增联系人
			if(event.isSuccess()){
				// After a contact is added, its returned id is pushed as the get-contact
				// parameter. The get-contact branch below looks that same value up as a row id.
				String contactid=(String) event.getReturnParamAtIndex(0);
				pushEvent(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageGetContact, 
						contactid);
			}
		}else if(event.isEventCode(mCodeModifyAdb)) {//编辑联系人
			if(event.isSuccess()){
				String clientid = (String) event.getReturnParamAtIndex(0);
				String contactid = (String) event.getReturnParamAtIndex(1);
				// An edit returns a client id and a contact id, and each is pushed as its own
				// get-contact request. Only a value that matches a row id changes a row.
				pushEvent(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageGetContact, clientid);
				pushEvent(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageGetContact, contactid);
			}
		}else if(event.isEventCode(mCodeSetMarjor)){//设主要联系人
			if(event.isSuccess()){
				// Setting a major contact changes the row in place from the request's
				// ContactsDetail, copying name, position and cellphone, with no new request. Rows
				// not in the list are ignored.
				ContactsDetail cd = (ContactsDetail) event.findParam(ContactsDetail.class);
				ClientManage cm = (ClientManage) mSetAdapter.getItemById(cd.cli_id);
				if(null != cm){
					cm.name = cd.name;
					cm.position = cd.position;
					cm.cellphone = cd.cellphone;
					mSetAdapter.notifyDataSetChanged();
				}
			}
		}else if(event.isEventCode(mCodeCancelMarjor)){//取消主要联系人
			if(event.isSuccess()){
				ContactsDetail cd = (ContactsDetail) event.findParam(ContactsDetail.class);
				// Cancelling a major contact or deleting a contact does not know the new major
				// contact, so the client's contact is fetched again by cli_id.
				pushEvent(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageGetContact, cd.cli_id);
			}
		}else if(event.isEventCode(mCodeDeleteContact)){//删联系人
			if(event.isSuccess()){
				ContactsDetail cd = (ContactsDetail) event.findParam(ContactsDetail.class);
				pushEvent(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageGetContact, cd.cli_id);
			}
		}else if(event.isEventCode(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageGetContact)){
			if(event.isSuccess()){
				// The id sent with the request picks the row, and the returned JSON is parsed over
				// that row's fields. A value that is not in the list changes nothing.
				final String id = (String) event.getParamAtIndex(0);
				ClientManage ltm = (ClientManage)mSetAdapter.getItemById(id);
				if(null == ltm){
					
				}else{
					JSONObject jo = event.findReturnParam(JSONObject.class);
					JsonParseUtils.parseAll(jo, ltm);
					mSetAdapter.notifyDataSetChanged();
				}
			}
		}else if(event.isEventCode(mCodeAdd)){
			if(event.isSuccess()){
				// Adds and deletes only move the header total by one; the row itself is handled by
				// the handlers registered in onCreate.
				mTotalCount++;
				updateTotalCount();
			}
		}else if(event.isEventCode(mCodeDelete)){
			if(event.isSuccess()){
				mTotalCount--;
				updateTotalCount();
			}
		}else if(event.isEventCode(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageVerify)){
			if(event.isSuccess()){
				// The request parameters hold cli_id and type. Type "1" sets verify_status to 2,
				// any other type sets 3. The adapter shows 2 as passed and 3 as the other result.
				// An empty id or a row not in the list changes nothing.
				HashMap<String, String> values = (HashMap<String, String>) event.findParam(HashMap.class);
				final String id = values.get("cli_id");
				if(TextUtils.isEmpty(id)){
					
				}else{
					ClientManage ltm = (ClientManage)mSetAdapter.getItemById(id);
					if(null == ltm){
						
					}else{
						if("1".equals(values.get("type"))){
							ltm.verify_status = 2;
						}else{
							ltm.verify_status = 3;
						}
						mSetAdapter.notifyDataSetChanged();
					}
				}
			}
		}else if(event.isEventCode(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientHighSea)){
			if(event.isSuccess()){
				// A successful high-sea action can remove clients from this list, so the whole
				// list is reloaded instead of being patched.
				mPullToRefreshPlugin.startRefresh();
			}
		}
	}
	
	@Override
	protected void onHandleXHttpException(Event event, XHttpException e) {
		// The server's error is shown; only a verify that succeeded changes the row's status, so
		// the row keeps its status when the verify request ends in an HTTP exception.
		super.onHandleXHttpException(event, e);
		if(event.isSuccess() && event.isEventCode(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageVerify)){
			HashMap<String, String> values = (HashMap<String, String>) event.findParam(HashMap.class);
			final String id = values.get("cli_id");
			if(TextUtils.isEmpty(id)){
				
			}else{
				ClientManage ltm = (ClientManage)mSetAdapter.getItemById(id);
				if(null == ltm){
					
				}else{
					if("1".equals(values.get("type"))){
						ltm.verify_status = 2;
					}else{
						ltm.verify_status = 3;
					}
					mSetAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Binds ClientManage rows. It also owns the change-location flow, the setting request that
	 * turns the verify badge on or off, and the view-updater manager that builds extra plugin
	 * views under each row.
	 */
	static class ClientManageAdapter extends SetBaseAdapter<ClientManage> 
			implements ViewUpdaterManager.ViewParentProvider, OnClickListener,
			ChangeLocationCallback{
		
		/**
		 * Created on the first getView from the function's view-updater plugins; until then
		 * setSortId does nothing.
		 */
		ViewUpdaterManager mViewUpdaterManager;
		
		ChangeLocationPlugin mChangeLocationPlugin;
		
		/**
		 * Set from is_verify in the setting response. It stays false when the function config
		 * turns settings off.
		 */
		boolean mIsVerifyOpen;
		
		public ClientManageAdapter(final BaseActivity activity){
			mChangeLocationPlugin = new ChangeLocationPlugin(this);
			activity.registerPlugin(mChangeLocationPlugin);
			
			if(FunctionManager.getFunctionConfiguration(WUtils.getFunId(activity)).getValues().getBooleanValue("has_setting", true)){// 支持设置
				final String authCode = ClientManageUtils.getUrlProvider(WUtils.getFunId(activity)).ClientManageSetting;
				final PullDownToRefreshInterceptPlugin p = new PullDownToRefreshInterceptPlugin();
				// The setting request is bound to pull-down refresh through the intercept plugin.
				// On success the listener below reads is_verify.
				activity.registerPlugin(p.bindGetRunner(authCode, new SimpleRunner(authCode)));
				activity.registerPlugin(new PullDownToRefreshInterceptListener() {
					@Override
					public void onInterceptEventSuccessEnd(Event event) {
						if(event.isEventCode(authCode)){
							JSONObject data = event.findReturnParam(JSONObject.class);
							mIsVerifyOpen = JsonParseUtils.safeGetBoolean(data, "is_verify");
						}
					}
				});
				
				activity.registerPlugin(new TemplateContextChangePlugin() {
					@Override
					public void onTemplateContextChanged(String templateContext) {
						// A template change marks the setting request for refresh on the intercept
						// plugin.
						p.setRefresh();
					}
				});
			}
		}
		
		/**
		 * The sort id reaches the updaters only once the manager exists; a later
		 * notifyDataSetChanged rebinds the rows with it.
		 */
		public void setSortId(String sortId){
			if(null != mViewUpdaterManager){
				mViewUpdaterManager.setObject(sortId);
				notifyDataSetChanged();
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(null == convertView){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientmanage_adapter);
			}
			SimpleViewHolder viewHolder = SimpleViewHolder.get(convertView);
			ClientManage item = (ClientManage)getItem(position);
			
			TextView tvCompany = (TextView) viewHolder.findView(R.id.tvName);
			TextView tvStatus = (TextView) viewHolder.findView(R.id.tvStatus);
			TextView tvLocation = (TextView) viewHolder.findView(R.id.tvLocation);
			
			if(mIsVerifyOpen){
				tvStatus.setVisibility(View.VISIBLE);
				setStatus(tvStatus, item.verify_status);
			}else{
				tvStatus.setVisibility(View.GONE);
			}
			
			tvCompany.setText(item.company);
			// Rows are recycled, so the tag, click listener and end drawable are reset on every
			// bind before they are set again. Otherwise a reused view could keep another row's
			// marker or click.
			tvLocation.setTag(item);
			tvLocation.setOnClickListener(null);
			tvLocation.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			if (TextUtils.isEmpty(item.location)) {
				tvLocation.setVisibility(View.GONE);
			}else{
				tvLocation.setVisibility(View.VISIBLE);
				String location = CommonUtils.getLocationWithoutCountry(item.location);
				// The location text is always shown when non-empty. Only rows without usable
				// coordinates that are editable also get the untagged marker and a click that
				// starts changing the location.
				if(WUtils.isLocationEffective(item.lat, item.lng)){
					tvLocation.setText(location);
				}else if(item.edit){
					tvLocation.setText(location);
					setLocationUnTag(tvLocation);
					tvLocation.setOnClickListener(this);
				}else{
					tvLocation.setText(location);
				}
			}
			String contactInfo = ClientManageUtils.buildContactInfo(item.name, item.position, item.cellphone);
			viewHolder.setTextEmptyGone(R.id.tvContactInfo, contactInfo);
			
			if(mViewUpdaterManager == null) {
				ArrayList<ViewUpdater> list = new ArrayList<ViewUpdater>();
				// The updater list is filled by plugins for the function id of the hosting
				// activity, so the parent's context must be an Activity.
				ViewUpdaterManager.callViewUpdaterPlugin(list, WUtils.getFunId((Activity)parent.getContext()));
				mViewUpdaterManager = new ViewUpdaterManager(list).setViewParentProvider(this);
			}
			
			LinearLayout llView = (LinearLayout) viewHolder.findView(R.id.view);
			// The extra container is created the first time a recycled view lacks it. It gets the
			// R.id.view id so later binds find it and only refill it.
			if(null == llView){
				llView = (LinearLayout) mViewUpdaterManager.getView(this, position, llView, (ViewGroup)convertView);
				llView.setId(R.id.view);
				
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.topMargin = WUtils.dipToPixel(12);
				((LinearLayout)convertView).addView(llView, lp);
			}else{
				mViewUpdaterManager.getView(this, position, llView, (ViewGroup)convertView);
			}
			
			// When updaters add no children, the container is hidden and the row keeps a 12dp
			// bottom padding. Otherwise the container's own 12dp padding replaces it.
			if(llView.getChildCount() > 0){
				llView.setVisibility(View.VISIBLE);
				SystemUtils.setPaddingBottom(convertView, WUtils.dipToPixel(0));
			} else {
				llView.setVisibility(View.GONE);
				SystemUtils.setPaddingBottom(convertView, WUtils.dipToPixel(12));
			}
			
			return convertView;
		}
		
		private void setLocationUnTag(TextView tvLocation){
			// Draws the bracketed no-tag text at the end of the location line, in a fixed color at
			// 13dp.
			String unTag = "["+WUtils.getString(R.string.clientmanage_no_tag)+"]";
			tvLocation.setCompoundDrawablesWithIntrinsicBounds(null, null, 
					new TextDrawable(tvLocation, unTag, 0xFF818D9F, WUtils.dipToPixel(13)), 
					null);
		}
		
		@Override
		public ViewGroup onCreateViewGroup(ViewGroup parent) {
			// Vertical container with 12dp top and bottom padding and a line drawn along its top.
			LinearLayout ll = new LinearLayout(parent.getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setPadding(0, WUtils.dipToPixel(12), 0, WUtils.dipToPixel(12));
			WUtils.setViewBackground(ll, new TopLineDrawableWrapper(new EmptyDrawable()));
			return ll;
		}

		@Override
		public ViewGroup.LayoutParams onCreateLayoutParams(ViewUpdaterManager manager,
				ViewUpdater viewUpdater) {
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = lp.rightMargin = WUtils.dipToPixel(12);
			// Each updater view after the first gets a 6dp top margin; the first sits flush under
			// the padding.
			if(manager.getViewParent().getChildCount() > 0){
				lp.topMargin = WUtils.dipToPixel(6);
			}
			return lp;
		}

		private void setStatus(TextView tv, int status){
			// 1 shows waiting on blue. 2 and 0 both show passed on a green-outlined white
			// background. 3 shows the other result on orange. Other values set nothing here.
			if(status == 1){
				tv.setText(R.string.report_order_verify_wait);
				tv.setPadding(WUtils.dipToPixel(4), WUtils.dipToPixel(2), WUtils.dipToPixel(4), WUtils.dipToPixel(2));
				SystemUtils.setTextColorResId(tv, R.color.white);
				tv.setBackgroundResource(R.drawable.client_shape_bg_blue);
			}else if (status == 2 || status == 0) {
				tv.setText(R.string.approval_passed);
				tv.setPadding(WUtils.dipToPixel(4), WUtils.dipToPixel(2), WUtils.dipToPixel(4), WUtils.dipToPixel(2));
				SystemUtils.setTextColorResId(tv, R.color.green);
				tv.setBackgroundResource(R.drawable.client_shape_bg_white_in_green);
			}else if(status == 3){
				tv.setText(R.string.report_order_verify_dis);
				tv.setPadding(WUtils.dipToPixel(4), WUtils.dipToPixel(2), WUtils.dipToPixel(4), WUtils.dipToPixel(2));
				SystemUtils.setTextColorResId(tv, R.color.white);
				tv.setBackgroundResource(R.drawable.client_shape_bg_orange);
			}
		}

		@Override
		public void changeLocationEnd(boolean success, ClientManage clientManage) {
			if(success){
				// On success the changed client replaces its row; on failure a toast is shown and
				// the row stays as it was.
				updateItem(clientManage);
			}else{
				mToastManager.show(R.string.clientmanage_look_location_change_failed);
			}
		}

		@Override
		public void onClick(View v) {
			// The tag set in getView holds the row's client. Editable clients start the location
			// change; other clients open their detail screen.
			ClientManage clientManage = (ClientManage) v.getTag();
			if(clientManage.edit){
				mChangeLocationPlugin.changeLocation(clientManage);
			}else{
				BaseActivity activity = (BaseActivity) v.getContext();
				ClientManageUtils.launchDetailActivity(activity, 
						WUtils.getFunId(activity), clientManage.getId(), clientManage.getName());
			}
		}
	}
}
