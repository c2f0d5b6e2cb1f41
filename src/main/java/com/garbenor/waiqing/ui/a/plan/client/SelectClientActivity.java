/*
 * Lets the user pick clients for a plan from a paged list or a map, with search, area and level
 * filters and a sort tab. The chosen clients are held by the inner adapter. When the parent fun id
 * is "8" or "25", picking a client first needs a server limit check: the item waits in a pending
 * map until the reply arrives in onEventRunEnd. The event runners registered in onCreate do the
 * HTTP work. onAllPreEventEnd builds the plugins that the click and selection handlers later use,
 * so it must run before any of those handlers. The shared condition map carries area, level and
 * sort choices into every list request and into row rendering.
 */
package com.garbenor.waiqing.ui.a.plan.client;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.adapter.wrapper.EmptyViewAdapterWrapper;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.http.HttpCacheManager;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.a.plan.PlanRemarkActivityPlugin;
import com.garbenor.waiqing.ui.a.pulltorefresh.AdapterWrapperContentStatusViewProvider;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUrlProvider;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectClientActivity extends PullToRefreshActivity implements View.OnClickListener, SimplePullToRefreshPlugin.LoadEventParamProvider, TabMultiLevelListActivityPlugin.TabMultiLevelListActivityPluginListener, BaseMapViewPlugin.BaseMapViewPluginListener,
		BottomBarPlugin.BottomBarPluginListener{
	
	/**
	 * Intent flag read in onCreateAdapter; when false, rows never show their operation area.
	 * Absent means true.
	 */
	public static final String Extra_UseOp = "useOp";
	
    /**
     * Key used both for the remark map read from the intent and for the remarks written back in
     * onSetOtherInfo.
     */
    public static final String Extra_Remarks = "remarks";
	
	@ViewInject(idString = "fl")
	FrameLayout fl;
	@ViewInject(idString = "selectMode")
	ImageView selectMode;
	@ViewInject(idString = "btnCancel")
	ImageView btnCancel;
	@ViewInject(idString = "sure")
	TextView sure;
	
	TextView mTvCount;
	private PlanCompnyAdapter mAdapter;

	private SimplePullToRefreshPlugin mSimplePlugin;
	
	private SearchBarPlugin searchBarPlugin;
	private SearchTipPlugin searchTipPlugin;
    private BaseMapViewPlugin mapPlugin;
    private ClickPlanCompanyTipPlugin companyInfoPlugin;
	private TabMultiLevelListActivityPlugin tabMultiLevelListPlugin;
	
	/**
	 * Used as a set of client ids marked important. It is seeded from the incoming selection and
	 * flipped by the star icon.
	 */
	private HashMap<String, String> mImportantClientId = new HashMap<String, String>();
	
	/**
	 * Filter values sent with every list request: "order", "area_id" and "cli_level_id". getView
	 * reads "order" too, to choose what each row shows.
	 */
	public HashMap<String,String> condition = new HashMap<String, String>();
	
	private String clientareaid;
	private String clientrankid;
	
	/**
	 * The item whose limit reply is being handled. It is set in onEventRunEnd just before
	 * checkVisitOrStorePlanLimit reads it.
	 */
	private Company selectCompanyItem;
	
	/**
	 * Items waiting for a limit reply, keyed by client id. A second tap on the same client before
	 * its reply comes replaces the entry rather than adding another.
	 */
	private HashMap<String, Company> mPendingLimitItems = new HashMap<String, Company>();
	
	private BottomBarPlugin bottomBarPlugin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		disableRefresh();

		registerPlugin(new SelectClientFilterActivityPlugin());

		mTvCount = ((TextView) findViewById(R.id.tvCount));
		mTvCount.setText(getString(R.string.client_count, "0"));
		
		String funId = WUtils.getParentFunId(this);
		@SuppressWarnings("unchecked")
		ArrayList<Company> data = (ArrayList<Company>) getIntent().getSerializableExtra("data");
		if(data != null){
			mAdapter.addAllSelectItem(data);
			for(Company item : data){
				if(item.is_important){
					mImportantClientId.put(item.getId(),item.getId());
				}
				
			}
		}
		
		// Fills the @ViewInject fields (fl, selectMode, btnCancel, sure) from the window's views.
		// The click listeners on them are wired later, in onAllPreEventEnd.
		FinalActivity.initInjectedView(this, SelectClientActivity.class, this.getWindow().getDecorView());
		((EditText)findViewById(R.id.etSearch)).setHint(getString(R.string.search_client));
		
		
		// One getClientList runner serves three codes: list paging, map loading and choose-all.
		mEventManager.registerEventRunner(PlanClientUtils.HTTP_GetClientList, new getClientList());
		mEventManager.registerEventRunner(PlanClientUtils.HTTP_GetClientWithMap, new getClientList());
		mEventManager.registerEventRunner(PlanClientUtils.HTTP_GetClientArea, 
				new getClientArea(getUrlProvider().ClientManageGetArea));
		mEventManager.registerEventRunner(PlanClientUtils.HTTP_getClientLevel, 
				new getClientLevel(getUrlProvider().ClientManageGetLevel));
		// Extra sort choices supplied by the function's PlanClientSortProvider are added after the
		// two built-in time sorts.
		List<IdAndName> sortinfos = new ArrayList<IdAndName>();
		PlanClientSortProvider planclientsortprovider = FunctionManager.getFunctionConfiguration(funId)
				.getInterfaceHelper().getInterface(PlanClientSortProvider.class);
		if(planclientsortprovider != null){
			planclientsortprovider.onAddClientSortInfo(sortinfos);
		}
		
		mEventManager.registerEventRunner(PlanClientUtils.HTTP_GetSynthesizeLevel, 
				new getSynthesizeLevel(sortinfos));
		mEventManager.registerEventRunner(PlanClientUtils.HTTP_ChooseAll, new getClientList());
		
		// Limit checks fall back to the cached reply when there is no network, so a selection can
		// still be checked offline if a reply was cached before.
		HttpCacheManager.getInstance().registerCacheHttpEventCode("/client/visit/limit", HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);
        HttpCacheManager.getInstance().registerCacheHttpEventCode("/patrol/set/limit", HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);

        mEventManager.registerEventRunner("/client/visit/limit", new SimpleRunner("/client/visit/limit"));
        mEventManager.registerEventRunner("/patrol/set/limit", new SimpleRunner("/patrol/set/limit"));
	}
	
	/**
	 * Picks the client-management URLs for the function linked to this screen's parent fun id. The
	 * area and level runners use these.
	 */
	private ClientManageUrlProvider getUrlProvider(){
		return ClientManageUtils.getUrlProvider(ClientManageUtils.getAssociatedClientFunId(WUtils.getParentFunId(this)));
	}
    
	public SimplePullToRefreshPlugin getSimplePullToRefreshPlugin() {
		return mSimplePlugin;
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mHasTitle = false;
		ba.mActivityLayoutId = R.layout.planvisit_activity_selectclient;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnCancel) {
			onBackPressed();
		} else if (v.getId() == R.id.sure) {
			// The confirm button does not finish the screen directly; it asks the tab plugin to
			// close its open filter list.
			tabMultiLevelListPlugin.prepareCloseMultiLevelList();
		} else if (v.getId() == R.id.ivDel) {
			toggleSelectCompany((Company)v.getTag());
		} else if(v.getId() == R.id.ivImportant){
			toggleImportant((Company)v.getTag());
			mAdapter.notifyDataSetChanged();
		} else if(v.getId() == R.id.selectMode){
			this.swithModeWithManagePlugin();
		}
	}
	
	/**
	 * Flips the client's id in the important set. The caller must refresh the adapter to redraw
	 * the star.
	 */
	public void toggleImportant(Company client){
		if(mImportantClientId.containsKey(client.getId())){
			mImportantClientId.remove(client.getId());
		}else{
			mImportantClientId.put(client.getId(), client.getId());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if (item instanceof Company) {
			toggleSelectCompany((Company)item);
		}
	}

	/**
	 * For fun ids "8" and "25" a tap does not select at once: the item is parked under its
	 * client id and a limit request is sent. The reply handled in onEventRunEnd decides
	 * whether it is added. Any other fun id selects immediately.
	 */
	private void toggleSelectCompany(Company item) {
		// Deselecting never waits for a server reply; only adding can be held back by the limit
		// check.
		if (mAdapter.isSelected((Company) item)) {
			mAdapter.removeSelectItem((Company) item);
		} else {
			// Items awaiting a limit reply are kept by client id; each reply adds the item whose id
			// it was sent for.
			mPendingLimitItems.put(item.getId(), (Company)item);
			String funid = WUtils.getParentFunId(this);
			if("8".equals(funid)){
				HashMap<String,String> values = new HashMap<String, String>();
				values.put("cli_id", item.getId());
				values.put("uid", IMKernel.getLocalUser());
				values.put("type", "1");
				addPlanDateParams(values);
				pushEvent("/client/visit/limit", values);
			}else if("25".equals(funid)){
				HashMap<String,String> values = new HashMap<String, String>();
				values.put("cli_id", item.getId());
				values.put("uid", IMKernel.getLocalUser());
				values.put("type", "1");
				addPlanDateParams(values);
				pushEvent("/patrol/set/limit", values);
			}else{
				mAdapter.addSelectItem((Company) item);
			}
		}
		// Runs on every path, including while a limit reply is still pending; bottomBarPlugin must
		// already exist from onAllPreEventEnd.
		bottomBarPlugin.updateSureButton();
	}
	
	/**
	 * A limit of 0 adds selectCompanyItem. Any other value shows the tip for the fun id and leaves
	 * the item unselected. For example, a reply without the "client_visit_limit_exceeded" key
	 * gives optInt's default of 0, so the item is added.
	 */
	private void checkVisitOrStorePlanLimit(String funId, int limit){
		if(limit == 0){
			mAdapter.addSelectItem(selectCompanyItem);
		}else{
			if("8".equals(funId)){
				showTipDialog(R.string.visit_tip);
			}else if("25".equals(funId)){
				showTipDialog(R.string.store_sign_tip);
			}
		}
		bottomBarPlugin.updateSureButton();
	}

	/**
	 * The dialog has only a confirm action, which just dismisses it.
	 */
	private void showTipDialog(int tipResid) {
		showYesNoDialog(R.string.experience_tip_ok, 0, tipResid, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Toggles between list and map mode. Leaving the map turns auto search off. Entering the map
	 * resets the client count to -1, hides the info card and turns auto search on.
	 */
	protected void swithModeWithManagePlugin() {
		tabMultiLevelListPlugin.setInvisible();
		searchBarPlugin.cleanSearchKey();
		if (mapPlugin.getVisibility() == View.VISIBLE) {
			selectMode.setImageResource(R.drawable.nav2_btn_map);
			mapPlugin.setVisible(View.GONE);
			searchBarPlugin.getEditText().setHint(R.string.search_client);
			mSimplePlugin.getSearchHandler().setAutoSearch(false);
		} else {
			selectMode.setImageResource(R.drawable.nav2_btn_list2);
			mapPlugin.setVisible(View.VISIBLE);
			searchBarPlugin.getEditText().setHint(R.string.visit_searchareahint);
			companyInfoPlugin.setClientNumber(-1);
			companyInfoPlugin.hideCompanyInfo();
			mSimplePlugin.getSearchHandler().setAutoSearch(true);
		}
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// Multi-select with sorting enabled. The activity itself is passed as the click listener,
		// so row delete and star clicks arrive in onClick.
		mAdapter = new PlanCompnyAdapter(this);
		mAdapter.setMultiSelectMode();
		mAdapter.getSelectable().setSort(true);
		if(!getIntent().getBooleanExtra(Extra_UseOp, true)){
			mAdapter.cancelOp();
		}
		// The wrapper supplies the empty-result view. Its content-status provider gets a "no
		// customer" text.
		EmptyViewAdapterWrapper wrapper = new EmptyViewAdapterWrapper(this, mAdapter);
		mPullToRefreshPlugin.setContentStatusViewProvider(new AdapterWrapperContentStatusViewProvider(wrapper));
		mPullToRefreshPlugin.getContentStatusViewProvider().setNoResultText(WUtils.buildNoResult(getString(R.string.customer)));
		return wrapper;
	}

	/**
	 * Reloads whichever view is showing: the pull list when the map is gone, otherwise a
	 * nearby-client request on the map.
	 */
	private void startSearchClient(){
		if (mapPlugin.getVisibility() == View.GONE) {
			mSimplePlugin.startSearch();
		}else{
			mapPlugin.requestGetNearbyClient();
		}
	}
	
	public void setAllPreEventEnd() {
		onAllPreEventEnd();
	}
	
	/**
	 * Builds the plugins in dependency order: the tab plugin before the search and pull plugins;
	 * searchBarPlugin before mSimplePlugin, which takes its EditText; bottomBarPlugin last.
	 * Selection handlers that use these fields must only run after this method.
	 */
	protected void onAllPreEventEnd() {
		
		sure.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		selectMode.setOnClickListener(this);
		
		tabMultiLevelListPlugin = new TabMultiLevelListActivityPlugin();
		tabMultiLevelListPlugin.setListener(this);
		MultiLevelListActivityPlugin multiLevelListJustForSynthsizeLevel = new MultiLevelListActivityPlugin();
		multiLevelListJustForSynthsizeLevel.setEventCode(PlanClientUtils.HTTP_GetSynthesizeLevel);		
		HashMap<String, ClientConditionItem> orderids = new HashMap<String, ClientConditionItem>();
		PlanClientSortProvider planclientsortprovider = FunctionManager.getFunctionConfiguration(WUtils.getParentFunId(this))
				.getInterfaceHelper().getInterface(PlanClientSortProvider.class);
		// Default sort id: the provider's value, or "4" if it gives null or an empty string. It is
		// both preselected in the sort tab and written to condition, so the first list request
		// already carries it.
		String defaultsort = null;
		if(planclientsortprovider != null){
			defaultsort = planclientsortprovider.getDefaultClientSortId();
		}
		if(TextUtils.isEmpty(defaultsort)){
			defaultsort = "4";
		}
		orderids.put(defaultsort, getConditionItem(defaultsort,""));
		condition.put("order", defaultsort);
		multiLevelListJustForSynthsizeLevel.replaceSelectedConditionItem(orderids);
		tabMultiLevelListPlugin.addMultiLevelListActivityPlugin(getString(R.string.visit_synthesizerank), multiLevelListJustForSynthsizeLevel);
		this.registerPlugin(tabMultiLevelListPlugin);
		
		WUtils.buildHttpValuesByPlugin(this, condition);

		searchBarPlugin = new SearchBarPlugin(PlanClientUtils.HTTP_GetClientList);
		registerPlugin(searchBarPlugin);
		
        mapPlugin = new BaseMapViewPlugin();
        this.registerPlugin(mapPlugin);
        // The screen starts in list mode. The map is registered but hidden, so startSearchClient
        // pages the list.
        mapPlugin.setVisible(View.GONE);
        mapPlugin.setGetCompanyEventCodeWithMap(PlanClientUtils.HTTP_GetClientWithMap);
        mapPlugin.setListener(this);
		
		mSimplePlugin = new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdapter);
		mSimplePlugin.setLoadEventCode(PlanClientUtils.HTTP_GetClientList);
		mSimplePlugin.setSearchEditText(searchBarPlugin.getEditText());
		mSimplePlugin.setLoadEventParamProvider(this);
		this.registerPlugin(mSimplePlugin);
		
		companyInfoPlugin = new ClickPlanCompanyTipPlugin();
		registerPlugin(companyInfoPlugin);
		
		searchTipPlugin = new SearchTipPlugin();
		registerPlugin(searchTipPlugin);
		
		bottomBarPlugin = new BottomBarPlugin();
		bottomBarPlugin.setListener(this);
		registerPlugin(bottomBarPlugin);
		
	}

	@Override
	public void onEventRunEnd(Event evt) {
		super.onEventRunEnd(evt);
		// A successful page updates the total label from the Info object that getClientList adds.
		if (evt.getEventCode() == PlanClientUtils.HTTP_GetClientList) {
			if (evt.isSuccess()) {
				updateTotle(evt.findReturnParam(Info.class));
			}
		} else if(evt.isEventCode("/client/visit/limit")){
			// The pending item is taken out before the success check, so a failed reply also drops
			// it, and the client has to be tapped again.
			selectCompanyItem = takePendingLimitItem(evt);
			if(evt.isSuccess() && selectCompanyItem != null){
				checkVisitOrStorePlanLimit("8",
						evt.findReturnParam(JSONObject.class).optInt("client_visit_limit_exceeded",0));
			}
		}else if(evt.isEventCode("/patrol/set/limit")){
			selectCompanyItem = takePendingLimitItem(evt);
			if(evt.isSuccess() && selectCompanyItem != null){
				checkVisitOrStorePlanLimit("25",
						evt.findReturnParam(JSONObject.class).optInt("patrol_set_limit_exceeded",0));
			}
		}
	}
	
	/**
	 * Finds the request's HashMap parameters and removes the pending item under their "cli_id". It
	 * returns null when the event has no map or no item waits under that id, for example for a
	 * reply that was already handled.
	 */
	private Company takePendingLimitItem(Event evt){
		HashMap<?, ?> values = (HashMap<?, ?>) evt.findParam(HashMap.class);
		return values == null ? null : mPendingLimitItems.remove(values.get("cli_id"));
	}
	
	/**
	 * A null info leaves the label unchanged. For total 12, the label is client_count formatted
	 * with "12".
	 */
	public void updateTotle(Info info) {
		if (info != null) {
			mTvCount.setText(getString(R.string.client_count, "" + info.total));
		}
	}

	/**
	 * Receives the total that JsonParseUtils.buildObject reads from the list response.
	 */
	public static class Info {
		public int total;
	}

	@Override
	public Collection<Company> getAllSelected() {
		return mAdapter.getAllSelectItem();
	}

	@Override
	public void onSetOtherInfo(DataContext values) {
		// The remark plugin exists only when the adapter found has_plan_remark set; otherwise no
		// remarks are written.
		PlanRemarkActivityPlugin plugin = WUtils.getSinglePlugin(this, PlanRemarkActivityPlugin.class);
		if(plugin != null){
			values.setValue(Extra_Remarks, plugin.getRemarks());
		}
	}

	@Override
	public void cleanAllSelect() {
		mAdapter.clearSelectItem();
	}

	/**
	 * Keeps only clients whose limitExceeded is 0 (this value comes from getClientList's
	 * choose-all checks). For example, 5 clients with 2 over their limit add 3 and show the tip
	 * for the fun id once.
	 */
	@Override
	public void addSelectItem(List<Company> list) {
		List<Company> noLimitedClient = new ArrayList<Company>();
		for(Company client : list){
			if(client.limitExceeded == 0){
				noLimitedClient.add(client);
			}
		}
		if(noLimitedClient.size() != list.size()){
			String funId = WUtils.getParentFunId(this);
			if("8".equals(funId)){
				showTipDialog(R.string.visit_tip);
			}else if("25".equals(funId)){
				showTipDialog(R.string.store_sign_tip);
			}
		}
		mAdapter.addAllSelectItem(noLimitedClient);
	}

	/**
	 * Map callbacks change the selection directly, with no limit request, and then refresh the
	 * confirm button.
	 */
	@Override
	public void onRemoveSelect(BaseMapViewPlugin.SimpleMapElement element) {
		mAdapter.removeSelectItem((Company)element);
		bottomBarPlugin.updateSureButton();
	}

	@Override
	public boolean isSelected(BaseMapViewPlugin.SimpleMapElement element) {
		return mAdapter.isSelected((Company)element);
	}

	@Override
	public void onAddSelect(BaseMapViewPlugin.SimpleMapElement element) {
		mAdapter.addSelectItem((Company)element);
		bottomBarPlugin.updateSureButton();
	}

	/**
	 * The map request takes the typed text only when the search tip is in client mode.
	 */
	@Override
	public void onAddMapRequestParams(HashMap<String, String> httpValues) {
		if(searchTipPlugin.getSearchClient() == SearchTipPlugin.SearType.SearType_Client){
			httpValues.put("search", SystemUtils.getTrimText(searchBarPlugin.getEditText()));
		}
	}

	/**
	 * An unselected element opens its info card. A selected element closes the card only if it is
	 * the one shown; otherwise nothing happens.
	 */
	@Override
	public void onElementClick(BaseMapViewPlugin.SimpleMapElement element) {
		if(!mAdapter.isSelected((Company)element)){
			companyInfoPlugin.showCompanyInfo((Company) element);
		}else if(mAdapter.isSelected((Company)element)
				&& companyInfoPlugin.getCurrentPlancompany() == element){
			companyInfoPlugin.hideCompanyInfo();
		}
	}
	
	public boolean isImportant(String cli_id){
		return mImportantClientId.containsKey(cli_id);
	}

	@Override
	public Object buildLoadEventParam(SimplePullToRefreshPlugin plugin) {
		// Each page sends the shared params and the current trimmed search text.
		HashMap<String, String> httpValues = buildHttpParams();
		httpValues.put("search", SystemUtils.getTrimText(searchBarPlugin.getEditText()));
		return httpValues;
	}
	
	/**
	 * Maps each tab key to its condition field. An unchanged order ends the method: no search
	 * starts, and keys the loop has not reached yet are not written.
	 */
	@Override
	public void onCheckedCondition(
			HashMap<String, Collection<ClientConditionItem>> selectedhash) {
		for(String key : selectedhash.keySet()){
			if(key.equals(clientareaid)){
				condition.put("area_id", TabMultiLevelListActivityPlugin.getClientConditionItemString(selectedhash.get(key)));
			}else if(key.equals(clientrankid)){
				condition.put("cli_level_id", TabMultiLevelListActivityPlugin.getClientConditionItemString(selectedhash.get(key)));
			}else if(key.equals(getString(R.string.visit_synthesizerank))){
				String newOrder = TabMultiLevelListActivityPlugin.getClientConditionItemString(selectedhash.get(key));
				if(condition.containsKey("order") && condition.get("order").equals(newOrder)){
					return;
				}else{
					condition.put("order",newOrder);
				}
				
			}
		}
		startSearchClient();
		searchBarPlugin.startSearch();
	}

	public void refresh(HashMap<String, DataContext> extra) {
		startSearchClient();
		searchBarPlugin.startSearch();
	}
	
	public HashMap<String, String> buildHttpParams() {
		return this.buildHttpParams(null);
	}

	/**
	 * The fixed fields are added first, and then condition is copied over them, so a condition
	 * entry with the same key wins. The result then passes through the plugins. For example,
	 * condition {"order":"4"} gives choose_uid, fun_id, templet_id and order=4.
	 */
	public HashMap<String, String> buildHttpParams(HashMap<String, String> httpParams) {
		if (httpParams == null) {
			httpParams = new HashMap<String, String>();
		}
		onAddHttpParams(httpParams);
		httpParams.putAll(condition);
		return WUtils.buildHttpValuesByPlugin(this, httpParams);
	}
	
	/**
	 * choose_uid comes from the input values passed to this screen; fun_id and templet_id come
	 * from its function context.
	 */
	public HashMap<String, String> onAddHttpParams(HashMap<String, String> params) {
		params.put("choose_uid", ActivityValueTransfer.getInputHttpValue(this, "choose_uid"));
		params.put("fun_id", WUtils.getParentFunId(this));
		params.put("templet_id", WUtils.getTemplateId(this));
		return params;
	}

	
	/**
	 * Area list with an "all areas" root whose id is empty.
	 */
	static class SelectClientAdapter extends MultiLevelListActivityPlugin.clientAreaAdapter{
		
		public SelectClientAdapter(){}

		@Override
		protected void onRootItemAllSelected() {
			addSelectedConditionItem(getConditionItem("", WQApplication.getApplication().getString(R.string.visit_plan_allarea)),0);
		}
		
		@Override
		public void onItemClick(ClientConditionItem item, MultiLevelListActivityPlugin.clientAreaAdapter adapter){
			// Multi-select: a selected item is removed. An empty id means "all", so the list is
			// cleared and only "all" is selected. Any other item first removes "all" and is then
			// added.
			if(this.plugin.isMultiselected()){
				if(isSelected_inView(item)){
					removeSelectedConditionItem(item,0);
				}else if(TextUtils.isEmpty(item.getId())){
					this.removeAllselectedConditionItem();
					onRootItemAllSelected();
				}else{
					removeSelectedConditionItem(getConditionItem("", WQApplication.getApplication().getString(R.string.visit_plan_allarea)),0);
					addSelectedConditionItem(item,0);
				}
				adapter.notifyDataSetChanged();
			}else{
				// Single-select keeps only the clicked item. A leaf closes the tab when auto-hide
				// is on; otherwise the list is redrawn so the item's children can be chosen.
				plugin.getSelectedConditionHashmap().clear();
				plugin.getSelectedConditionHashmap().put(item.getId(), item);
				
				if(!item.hasChild() && plugin.isAutohide()){
					plugin.getTableActivityPlugin().setInvisible();
				}else{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The sort tab applies on click, so the confirm button is hidden while that tab is showing.
	 */
	@Override
	public void onChangeCurrentMultiLevelListActivityPlugin(MultiLevelListActivityPlugin plugin) {
		if(plugin == tabMultiLevelListPlugin.getMultiLevelListActivityPlugin(
				getString(R.string.visit_synthesizerank))){
			sure.setVisibility(View.GONE);
		}else{
			sure.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Wraps id and name in JSON for ClientConditionItem. Returns null if the JSON build throws.
	 */
	private static ClientConditionItem getConditionItem(String id, String name) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
			ClientConditionItem item = new ClientConditionItem(json);
			return item;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	private static class getClientArea extends SimpleRunner{
		public getClientArea(String url) {
			super(url);
		}

		@Override
		public void onEventRun(Event evt) throws Exception {
			RequestParams params = new RequestParams();
			// An empty area id asks for the top level, and only then is the "all areas" item with
			// an empty id put first.
			String areaid = (String) evt.getParamAtIndex(0);
			if(!TextUtils.isEmpty(areaid)){
				params.put("area_id", areaid);
			}
			params.put("is_show_type", "0");
			JSONObject json = doPost(evt, mUrl, params);
			List<ClientConditionItem> list = JsonParseUtils.parseArrays(json, "list", ClientConditionItem.class);
			if(TextUtils.isEmpty(areaid)){
				list.add(0, getConditionItem("", WQApplication.getApplication().getString(R.string.visit_plan_allarea)));
			}
			evt.addReturnParam(list);
			evt.setSuccess(true);
		}
		
	}
	/**
	 * Always puts an "all ranks" item with an empty id before the server's levels.
	 */
	private static class getClientLevel extends SimpleRunner{

		public getClientLevel(String url) {
			super(url);
		}

		@Override
		public void onEventRun(Event evt) throws Exception {
			JSONObject json = doPost(evt, mUrl, null);
			List<ClientConditionItem> list = JsonParseUtils.parseArrays(json, "list", ClientConditionItem.class);
			JSONObject json1 = new JSONObject();
			json1.put("id", "");
			json1.put("name", WQApplication.getApplication().getString(R.string.visit_allclientrank));
			list.add(0, new ClientConditionItem(json1));
			evt.addReturnParam(list);
			evt.setSuccess(true);
		}
		
	}
	
	/**
	 * Runs the plan list request. Its return params, in order, are offset and hasmore when
	 * present, the Company list, a page param, total when present, and Info.
	 */
	private static class getClientList extends XHttpRunner{

		@Override
		public void onEventRun(Event evt) throws Exception {
			// Uses the event's HashMap as form fields and adds the paging offset.
			RequestParams params = new RequestParams(evt.findParam(HashMap.class));
			addOffset(params, evt);
			String templetid = params.getUrlParams("templet_id");
			String choose_all = params.getUrlParams("choose_all");
			String funId = params.getUrlParams("fun_id");
			
			
			JSONObject json = doPost(evt, "/Clientele/PlanList", params);
			if(json.has("offset")){
				evt.addReturnParam(json.getString("offset"));
			}
			if(json.has("hasmore")){
				evt.addReturnParam(json.getBoolean("hasmore"));
			}
			List<Company> list = JsonParseUtils.parseArrays(json, "list", Company.class);
			for(Company company : list){
				company.getPropertys().put("templet_id", templetid);
				// For choose-all, each client gets its own blocking limit request inside this
				// runner. A failed check leaves limitExceeded at its earlier value, and
				// addSelectItem later reads it.
				if("1".equals(choose_all)){
					RequestParams params1 = new RequestParams();
					params1.put("cli_id", company.getId());
					params1.put("uid", IMKernel.getLocalUser());
					if("8".equals(funId)){
						try {
							Event event = new Event("/client/visit/limit", null);
							JSONObject result = doPost(event, "/client/visit/limit", params1);
							company.limitExceeded = result.optInt("client_visit_limit_exceeded",0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if("25".equals(funId)){
						try {
							Event event = new Event("/patrol/set/limit", null);
							JSONObject result = doPost(event, "/patrol/set/limit", params1);
							company.limitExceeded = result.optInt("patrol_set_limit_exceeded",0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			evt.addReturnParam(list);
			evt.addReturnParam(new HttpPageParam(json));
			if(json.has("total")){
				evt.addReturnParam(json.getInt("total"));
			}
			Info res = JsonParseUtils.buildObject(Info.class, json);
			evt.addReturnParam(res);
			evt.setSuccess(true);
		}
		
	}
	
	/**
	 * Builds the sort tab's items: "5" and "4" come first, then the provider's extra sorts in the
	 * order they were given.
	 */
	private static class getSynthesizeLevel extends XHttpRunner{

		private List<IdAndName> mSortInfos = new ArrayList<IdAndName>();
		
		public getSynthesizeLevel(List<IdAndName> sortInfos) {
			mSortInfos.addAll(sortInfos);
		}

		@Override
		public void onEventRun(Event evt) throws Exception {
			List<ClientConditionItem> list = new LinkedList<ClientConditionItem>();
			JSONObject json= new JSONObject();
			json.put("id", "5");
			json.put("name", WQApplication.getApplication().getString(R.string.visitetimetolow));
			list.add(new ClientConditionItem(json));
			
			json.put("id", "4");
			json.put("name", WQApplication.getApplication().getString(R.string.visitetimetohight));
			list.add(new ClientConditionItem(json));			
			
			for(IdAndName item : mSortInfos){
				json.put("id", item.getId());
				json.put("name", item.getName());
				list.add(new ClientConditionItem(json));
			}
			evt.addReturnParam(list);
			evt.setSuccess(true);
		}
		
	}
	
	/**
	 * Holds the selection and draws rows. Delete and star clicks go to the given listener; remark
	 * clicks are handled here.
	 */
	private class PlanCompnyAdapter extends SetBaseAdapter<Company> implements View.OnClickListener{
		
		private View.OnClickListener mListener;
		private boolean mUseOp = true;
		private boolean mHasRemark;
		PlanClientSortProvider mPlanClientSortProvider;

		@SuppressWarnings("unchecked")
		public PlanCompnyAdapter(View.OnClickListener listener) {
			mListener = listener;
			FunctionConfiguration configuration = FunctionManager.getFunctionConfiguration(WUtils.getParentFunId(SelectClientActivity.this));
			// has_plan_remark turns on both the remark icon in each row and the remark plugin. The
			// plugin starts from the remarks passed in the intent.
			mHasRemark = configuration.getValues().getBooleanValue("has_plan_remark", false);
			if(mHasRemark){
				registerPlugin(new PlanRemarkActivityPlugin((HashMap<String, String>) getIntent().getSerializableExtra(Extra_Remarks)));
			}
			mPlanClientSortProvider = configuration.getInterfaceHelper().getInterface(PlanClientSortProvider.class);
		}
		
		public PlanCompnyAdapter cancelOp(){
			mUseOp = false;
			return this;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = buildConvertView(ClientViewHolder.class, convertView, parent.getContext(), R.layout.planvisit_adapter_selectclient);
			ClientViewHolder holder = (ClientViewHolder) convertView.getTag();
			Company item = (Company) getItem(position);
			holder.mTextViewName.setText(item.getName());
			// Without a sort provider no info line is shown. Sorts "4" and "5" show the time
			// property as a date; any other sort shows the provider's text, or hides the line when
			// that text is empty.
			if(mPlanClientSortProvider == null){
				holder.mTextViewInfo.setVisibility(View.GONE);
			}else{
				String order = condition.get("order");
				if ("4".equals(order) || "5".equals(order)) {
					holder.mTextViewInfo.setVisibility(View.VISIBLE);
					holder.mTextViewInfo.setText(DateFormatUtils.format(item.getPropertys().getLongValue("time"), DateFormatUtils.getDotYMd())
							+ WUtils.getString(R.string.clientmaange_create));
				} else {
					CharSequence sortInfo = mPlanClientSortProvider.onShowExtraInfo(item.getPropertys(), order);
					if(TextUtils.isEmpty(sortInfo)){
						holder.mTextViewInfo.setVisibility(View.GONE);
					}else{
						holder.mTextViewInfo.setVisibility(View.VISIBLE);
						holder.mTextViewInfo.setText(sortInfo);
					}
				}
			}
			
			holder.mImageViewRemark.setVisibility(mHasRemark ? View.VISIBLE : View.GONE);
			holder.mImageViewRemark.setOnClickListener(this);
			holder.mImageViewRemark.setTag(item);
			
			holder.mViewDel.setOnClickListener(mListener);
			holder.mViewDel.setTag(item);
			// The delete icon's selected state follows the selection, and the star's follows the
			// important set.
			holder.mViewDel.setSelected(isSelected(item));

			holder.mImageViewStar.setOnClickListener(mListener);
			holder.mImageViewStar.setTag(item);
			holder.mImageViewStar.setSelected(isImportant(item.getId()));

			// The operation area shows only for selected rows, and only when Extra_UseOp did not
			// turn it off.
			if (mUseOp){
				if(isSelected(item)){
					holder.mViewOp.setVisibility(View.VISIBLE);
				}else{
					holder.mViewOp.setVisibility(View.GONE);
				}
			}else{
				holder.mViewOp.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Opens the remark editor for the row's client id.
		 */
		@Override
		public void onClick(View v) {
			Company item = (Company) v.getTag();
			WUtils.getSinglePlugin(SelectClientActivity.this, PlanRemarkActivityPlugin.class).launchFillRemark(item.getId());
		}
		
	}
	
	/**
	 * Fields are bound by id from planvisit_adapter_selectclient through buildConvertView.
	 */
	private static class ClientViewHolder {
		
		@ViewInject(idString = "ivRemark")
		ImageView mImageViewRemark;

		@ViewInject(idString = "tvName")
		TextView mTextViewName;

		@ViewInject(idString = "ivDel")
		View mViewDel;

		@ViewInject(idString = "viewOp")
		View mViewOp;

		@ViewInject(idString = "ivImportant")
		ImageView mImageViewStar;

		@ViewInject(idString = "tvUnvisitDay")
		TextView tvUnvisitDay;
		
		@ViewInject(idString = "tvVisitNumber")
		TextView tvVisitNumber;

		@ViewInject(idString = "tvInfo")
		TextView mTextViewInfo;

	}
	
	/**
	 * Adds the plan's start and end dates from the intent's "httpmap" bundle to a limit request.
	 */
	private void addPlanDateParams(HashMap<String,String> values){
		Bundle bundle = getIntent().getBundleExtra("httpmap");
		long startDate = 0;
		long endDate = 0;
		if(bundle != null){
			String s = bundle.getString("start_time", "");
			String s1 = bundle.getString("end_time", "");
			// Both values are parsed in one try. If start_time is not a number, end_time is never
			// parsed, so both stay 0 and no date is sent. Only positive values are formatted and
			// added.
			try{
				startDate = Long.parseLong(s);
				endDate = Long.parseLong(s1);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(startDate > 0){
			values.put("plan_start_date", DateFormatUtils.format(startDate, DateFormatUtils.getDotYMd()));
		}
		if(endDate > 0){
			values.put("plan_end_date", DateFormatUtils.format(endDate, DateFormatUtils.getDotYMd()));
		}
	}
	
}
