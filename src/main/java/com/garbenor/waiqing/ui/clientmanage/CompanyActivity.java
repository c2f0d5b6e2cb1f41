/*
 * Lets the user pick one or several client companies from a tabbed list: the full client list,
 * recently used clients and, when online, nearby clients. onCreate reads the incoming selection
 * and sets single or multi mode, then resolves a view type from an intent extra, offline mode or
 * an asynchronous auth request. onGetAuthSuccess uses that view type to build the title filter
 * menu, set mType and start the tabs. The two server-backed tabs load through registered GET list
 * runners, with parameters from buildHttpValues. Selection is mirrored across three adapters, and
 * the chosen companies go back to the caller as a DataContext stored under "result".
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.HideableSetAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.model.Auth;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.LocationHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.TitleMenuAdapter;
import com.garbenor.waiqing.ui.TitleMenuHelper;
import com.garbenor.waiqing.ui.a.tab.AsyncLoadTabLoader;
import com.garbenor.waiqing.ui.a.tab.SimpleEmptyViewProvider;
import com.garbenor.waiqing.ui.a.tab.SimpleEventTabLoader;
import com.garbenor.waiqing.ui.a.tab.SimpleTabAdapter;
import com.garbenor.waiqing.ui.a.tab.TabLoadActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 公司选择界面
 */
public class CompanyActivity extends PullToRefreshActivity implements View.OnClickListener,TitleMenuHelper.OnMenuSelectListener{

    /**
     * The client and nearby tab ids are the same paths that onCreate registers as event runners;
     * the RecentUse tab is loaded locally.
     */
    public static String TabId_Client = "/clientele/clilist";
    public static String TabId_NearbyClient = "/clientele/selectnear";
    public static String TabId_RecentUse = "RecentUse";
    
	/**
	 * Filled from the "auth" object of a client list response and passed to
	 * ClientManageFillActivity. It is a different Auth type from the imported model Auth, which is
	 * used for the view-type request.
	 */
	private com.garbenor.waiqing.ui.clientmanage.Auth mAuth;
	/**
	 * Request code for SearchCompanyActivity; onActivityResult handles only results with this
	 * code.
	 */
	private final int RequestCode_Company = 1002;
	@ViewInject(idString = "etSearch")
	TextView mTextViewSearch;
	private CompanyAdapter mRecentSelectAdapter;
	protected CompanyAdapter mClientManageAdapter;
	private CompanyNearbyAdapter mCompanyNearbyAdapter;
	private TitleMenuHelper mTitleMenuHelper = new TitleMenuHelper();
	/**
	 * Filter sent as "type" on client list requests. "0" means the view type is not resolved yet
	 * (see isAuthGeted); OnMenuSelected always replaces it with "1", "2" or "3".
	 */
	private String mType = "0";
	private SimpleTabAdapter mTabAdapter;
	private TabLoadActivityPlugin mTabLoadActivityPlugin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller's current selection, which may be null; it is turned into preselected items
		// below.
		final DataContext result = WUtils.getInputFindResult(this);

		// Initial loading and paging are switched off; the lists load only after onGetAuthSuccess
		// has set mType and initialised the tabs.
		setIsCreateRefresh(false);
		getEndlessAdapter().setUseLoadMore(false);
		FinalActivity.initInjectedView(this, CompanyActivity.class, getWindow().getDecorView());

		// The add-client button appears only when the nearby tab is allowed (online) and the
		// screen was not opened from find.
		if(addNearbyClientBtn() && !WUtils.isFromFind(this)){
			TextView tv = (TextView)addTextButtonInTitleRight(R.string.clientmanage_add_client);
			tv.setCompoundDrawablePadding(SystemUtils.dipToPixel(this, 1));
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_btn_icon_add, 0, 0, 0);
		}
		
		registerPlugin(new CompanyHttpParamActivityPlugin());
		// The location parameters are attached only to the nearby tab's requests.
		registerPlugin(new LocationHttpParamActivityPlugin().setInterceptTabId(TabId_NearbyClient));
		
		TextView tvSearch = mTextViewSearch;
		tvSearch.setHint(WUtils.getString(R.string.search_client));
		tvSearch.setFocusableInTouchMode(false);
		tvSearch.setOnClickListener(this);
		WUtils.initBottomTabUI(this);
		mEventManager.registerEventRunner("/clientele/clilist",new SimpleGetListRunner("/clientele/clilist", Company.class));
		mEventManager.registerEventRunner("/clientele/selectnear", new SimpleGetListRunner("/clientele/selectnear", Company.class));
		// A finished add-client event is handled in onEventRunEnd, which selects the new client
		// and returns it at once.
		addAndManageEventListener("/clientele/add", true);
		
		// Multi-choice mode shows the choose bar and OK button, switches two adapters to
		// multi-select and preselects every incoming company. This relies on onCreateAdapter
		// having already assigned the adapters.
		if(WUtils.isMultiChoose(this)){
			WUtils.showView(this, R.id.viewChoose);
			WUtils.hideView(this, R.id.hlv);
			WUtils.hideView(this, R.id.lvChoose);
			findViewById(R.id.btnOK).setOnClickListener(this);
			
			mClientManageAdapter.setMultiSelectMode();
			mRecentSelectAdapter.setMultiSelectMode();
			addAllSelectItem(buildSelectCompanys(result));
			
			updateOKBtn();
		}else{
			// In single mode only the incoming id is marked as selected, so its row shows the
			// check.
			if(result != null){
				addSelectItem(new Company(result.getId()));
			}
			findViewById(R.id.viewChoose).setVisibility(View.GONE);
		}
		
		// Offline mode uses view type 3, which reaches the default branch of onGetAuthSuccess: no
		// title menu, "my clients" is chosen and mType becomes "2".
		if(WUtils.isOfflineMode(this)){
			onGetAuthSuccess(3);
		}else{
			requestGetAuth();
		}
		
		if(!WUtils.isFromFind(this)){
			// This runs after onGetAuthSuccess. When the view type came from the intent or from
			// offline mode, this title replaces the menu item set there; after an asynchronous
			// auth request, the menu item later replaces this title.
			mTextViewTitle.setText(R.string.store_choose_client);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.all;
		ba.mActivityLayoutId = R.layout.clientmanage_activity_select_company;
	}

	@Override
	public ListAdapter onCreateAdapter() {
	    // The tab strip is the first section, and TabLoadActivityPlugin attaches each tab's list
	    // content to the same section adapter.
	    final SectionAdapter sectionAdapter = new SectionAdapter();
	    
		final SimpleTabAdapter tabAdapter = new SimpleTabAdapter(this);
		tabAdapter.addTab(TabId_Client, getString(R.string.clientmanage_client_list));
		tabAdapter.addTab(TabId_RecentUse, getString(R.string.clientmanage_recentselect));
		
		// Index 1 is the recent tab and index 2 the nearby tab. Both the normal and the sticky
		// copy of each tab view get the same left drawable.
		TextView tv = (TextView) tabAdapter.getTabView(1);
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_popout_line, 0, 0, 0);
		tv = (TextView)tabAdapter.getStickyTabView(1);
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_popout_line, 0, 0, 0);
		
		// One check decides both the nearby tab and its loader, so tab indices and loaders stay
		// aligned.
		final boolean bAddNearby = addNearbyClientBtn();
		if(bAddNearby){
			tabAdapter.addTab(TabId_NearbyClient, getString(R.string.clientmanage_nearby_client));
			tv = (TextView) tabAdapter.getTabView(2);
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_popout_line, 0, 0, 0);
			tv = (TextView)tabAdapter.getStickyTabView(2);
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_popout_line, 0, 0, 0);
		}
		
		tabAdapter.setBackground(R.drawable.gen_list_withe);
		mTabAdapter = tabAdapter;
		sectionAdapter.addSection(mTabAdapter);
		
		TabLoadActivityPlugin ap = new TabLoadActivityPlugin();

    	SimpleEmptyViewProvider emptyViewProvider = new SimpleEmptyViewProvider();
    	emptyViewProvider.setNoResultText(getString(R.string.no_result_company));
		TabLoadActivityPlugin.TabLoader tl = new SimpleEventTabLoader(TabId_Client)
							.addHttpValuePlugin(new HttpParamActivityPlugin(){
								@Override
								public void onAddHttpParam(HashMap<String, String> values) {
									// Client requests include the "type" filter, read at request
									// time, so a later menu change is applied on the next load.
									values.putAll(buildHttpValues(false));
								}
							})
    	                    .setEmptyViewProvider(emptyViewProvider)
    	                    .setSetAdapter(mClientManageAdapter = new CompanyAdapter());
		ap.addTabLoader(tl);
		
		SimpleEmptyViewProvider recentEmptyViewProvider = new SimpleEmptyViewProvider();
		recentEmptyViewProvider.setNoResultText(getString(R.string.clientmanage_no_result_recent_select));
		tl = new AsyncLoadTabLoader(TabId_RecentUse){
			@Override
			public List<?> getDatas() {
				// Recent items come from local storage, which updateDB writes when a company is
				// chosen.
				return RecentUseHelper.readAll(Company.class);
			}
		}.setEmptyViewProvider(recentEmptyViewProvider);
		tl.setSetAdapter(mRecentSelectAdapter = new CompanyAdapter());
		ap.addTabLoader(tl);
		
		// Created even when the nearby tab is not, because the select methods below call it
		// unconditionally.
		mCompanyNearbyAdapter = new CompanyNearbyAdapter();
		if(bAddNearby){
	    	SimpleEmptyViewProvider nearbyEmptyViewProvider = new SimpleEmptyViewProvider();
			nearbyEmptyViewProvider.setNoResultText(getString(R.string.clientmanage_no_result_nearby));
			tl = new SimpleEventTabLoader(TabId_NearbyClient)
								.addHttpValuePlugin(new HttpParamActivityPlugin(){
									@Override
									public void onAddHttpParam(HashMap<String, String> values) {
										// Nearby requests leave out "type";
										// LocationHttpParamActivityPlugin supplies the location
										// for this tab id.
										values.putAll(buildHttpValues(true));
									}
								})
	    	                    .setEmptyViewProvider(nearbyEmptyViewProvider)
	    	                    .setSetAdapter(mCompanyNearbyAdapter);
			ap.addTabLoader(tl);
		}
		
		// The field must be set before OnMenuSelected or onPullDownToRefresh runs, since both call
		// setNeedRefresh on it.
		registerPlugin(ap);
		(mTabLoadActivityPlugin = ap).createWithSectionAdapter(sectionAdapter);
		
		return sectionAdapter;
	}
	
	protected boolean addNearbyClientBtn(){
		// Decides both the nearby tab and the add-client title button; subclasses may override it.
		return !WUtils.isOfflineMode(this);
	}
	
	/***
	 * 选择的客户
	 */
	static Collection<Company> buildSelectCompanys(DataContext result){
		// Uses result.object when it is a collection. Otherwise it splits the comma-separated id,
		// so id "12,15" gives two Company objects with ids 12 and 15. A null result gives an empty
		// list.
		try{
			if(result != null){
				@SuppressWarnings("unchecked")
				Collection<Company> companies = (Collection<Company>)result.object;
				if(companies != null){
					return companies;
				}else{
					String[] ids = result.getId().split(",");
					companies = new ArrayList<Company>();
					for(String id : ids){
						companies.add(new Company(id));
					}
					return companies;
				}
			}
		}catch (Exception e) {
			// Reached when result.object is not a collection (failed cast) or the id is null; the
			// result is non-null here. Ids are split again, and an empty or null id gives an empty
			// list.
			if(!TextUtils.isEmpty(result.getId())){
				String[] ids = result.getId().split(",");
				Collection<Company> companies = new ArrayList<Company>();
				for(String id : ids){
					companies.add(new Company(id));
				}
				return companies;
			}
		}
		return Collections.emptyList();
	}
	
	
	protected void requestGetAuth() {
		// A view_type extra skips the server request; -1 means the extra is absent.
		int view_type = getIntent().getIntExtra("view_type", -1);
		if(view_type != -1){
			onGetAuthSuccess(view_type);
		}else{
			showXProgressDialog();
			// The reply comes back to onEventRunEnd as HTTP_GetAuth, which dismisses the dialog.
			pushEvent(WQEventCode.HTTP_GetAuth, WUtils.getParentFunId(this));
		}
	}
	
	protected void onGetAuthSuccess(int view_type){
		// finish() does not return, so view type 0 still continues to the default branch and to
		// initTab.
		if(view_type == 0){
			finish();
		}
		// Type 1 offers all, my and, for leaders, subordinates' clients; type 2 offers my and
		// subordinates'; types 4 and 5 offer all and my. Each then applies its default item
		// through OnMenuSelected, which sets mType.
		if(view_type == 1){
			mTitleMenuHelper.create(this, mTextViewTitle, this);
			TitleMenuAdapter adapter = mTitleMenuHelper.getAdapter();
			adapter.addItem(R.string.all);
			adapter.addItem(R.string.clientmanage_my_client);
			if(WQApplication.isLeader()){
				adapter.addItem(R.string.clientmanage_xiashu_client);
			}	
			adapter.setSelectItem(getString(R.string.all));
			mTitleMenuHelper.updateTitle(false);
			OnMenuSelected(getString(R.string.all));
		}else if(view_type == 2){
			mTitleMenuHelper.create(this, mTextViewTitle, this);
			TitleMenuAdapter adapter = mTitleMenuHelper.getAdapter();
			adapter.addItem(R.string.clientmanage_my_client);
			adapter.addItem(R.string.clientmanage_xiashu_client);
			adapter.setSelectItem(getString(R.string.clientmanage_my_client));
			mTitleMenuHelper.updateTitle(false);
			OnMenuSelected(getString(R.string.clientmanage_my_client));
		}else if(view_type == 4 || view_type == 5){
			mTitleMenuHelper.create(this, mTextViewTitle, this);
			TitleMenuAdapter adapter = mTitleMenuHelper.getAdapter();
			adapter.addItem(R.string.all);
			adapter.addItem(R.string.clientmanage_my_client);
			adapter.setSelectItem(getString(R.string.all));
			mTitleMenuHelper.updateTitle(false);
			OnMenuSelected(getString(R.string.all));
		}else{
			OnMenuSelected(getString(R.string.clientmanage_my_client));
		}
		
		// Tabs start only after mType is set, so the first client request already carries the
		// filter.
		mTabAdapter.initTab();
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.isEventCode("/clientele/clilist")) {
			if (event.isSuccess()) {
				// Auth is read only from client list replies whose event has no page parameter.
				HttpPageParam httpPageParam = event.findParam(HttpPageParam.class);
				if(httpPageParam == null){
					JSONObject jo = event.findReturnParam(JSONObject.class);
					if(jo != null && jo.has("auth")){
						try {
							// mAuth is assigned before parsing, so a parse failure leaves it as a
							// partly filled object and the error is only logged.
							JsonParseUtils.parseAll(jo.getJSONObject("auth"), mAuth = new com.garbenor.waiqing.ui.clientmanage.Auth());
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				}
			}
		}else if(event.isEventCode("/clientele/add")){
			if(event.isSuccess()){
				Company c = event.findReturnParam(Company.class);
				// The newly added client is chosen and returned right away, in both single and
				// multi mode.
				selectCompany(c);
			}
		}else{
			int code = event.getEventCode();
			if(code == WQEventCode.HTTP_GetAuth){
				dismissXProgressDialog();
				// On failure no view type is applied and mType stays "0", so the next
				// pull-to-refresh retries requestGetAuth.
				if(event.isSuccess()){
					Auth auth = event.findReturnParam(Auth.class);
					onGetAuthSuccess(auth.getViewType());
				}
			}
		}
	}
	
	public boolean isAuthGeted(){
		// True once OnMenuSelected has run, since it never sets "0".
		return !"0".equals(mType);
	}
	
	@Override
	public void onPullDownToRefresh() {
		// Only the visible tab is marked for reload; before the view type is known, the auth
		// request is retried instead.
		if(isAuthGeted()){
			mTabLoadActivityPlugin.setNeedRefresh(mTabAdapter.getCurrentTabId());
		}else{
			requestGetAuth();
		}
		
		// The refresh indicator is closed on a later message-loop pass without waiting for the
		// reload itself.
		post(new Runnable() {
			
			@Override
			public void run() {
				completeRefresh();
			}
		});
	}
	
	protected HashMap<String, String> buildHttpValues(boolean nearBy){
		HashMap<String, String> values = new HashMap<String, String>();
		// For example, after "all" is chosen, client requests carry type=1 while nearby requests
		// carry no type; WUtils plugins then add their own parameters.
		if(!nearBy){
			values.put("type", mType);
		}
		WUtils.buildHttpValuesByPlugin(this, values);
		return values;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// mAuth stays null until a client list reply with an "auth" object has been parsed.
		ClientManageFillActivity.launch(this,mAuth);
	}
	
	/**
	 * 本地保存
	 */
    static void updateDB(Company item){
    	// Companies with an empty name are not saved to the recent-use list.
    	if(!TextUtils.isEmpty(item.company)){
    		RecentUseHelper.save(item,50);
    	}
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof Company){
			Company company = (Company)item;
			// Toggling first updates every tab's check state. Multi mode only refreshes the OK
			// count, while single mode returns the company at once.
			toggleSelectItem(company);
			if(WUtils.isMultiChoose(this)){
				updateOKBtn();
			}else{
				selectCompany(company);
			}
		}
	}
	
	public void selectCompany(Company company){
		if(!WUtils.isFromFind(this)){
		    // Opening from find skips the recent-use save.
		    updateDB(company);
		}
	    DataContext result = new DataContext(company.getId(),company.company);
	    // Storing the whole company lets buildSelectCompanys read it back when the screen is
	    // opened again.
	    result.object = company;
	    finishWithResult(result);
	}
	
	public void toggleSelectItem(Company item){
		// All three adapters receive each change so that a company picked in one tab shows as
		// selected in the others.
		mClientManageAdapter.toggleSelectItem(item);
		mRecentSelectAdapter.toggleSelectItem(item);
		mCompanyNearbyAdapter.toggleSelectItem(item);
	}
	
	public void addSelectItem(Company item){
		mClientManageAdapter.addSelectItem(item);
		mRecentSelectAdapter.addSelectItem(item);
		mCompanyNearbyAdapter.addSelectItem(item);
	}
	
	public void addAllSelectItem(Collection<Company> items){
		mClientManageAdapter.addAllSelectItem(items);
		mRecentSelectAdapter.addAllSelectItem(items);
		mCompanyNearbyAdapter.addAllSelectItem(items);
	}
	
	protected void updateOKBtn(){
		TextView tv = (TextView)findViewById(R.id.btnOK);
		// The count comes from the client list adapter, which gets every selection change.
		tv.setText(getString(R.string.ok) + "(" + mClientManageAdapter.getAllSelectItem().size() + ")");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RequestCode_Company){
			if(resultCode == RESULT_OK){
				DataContext fr = WUtils.getReturnFindResult(data);
				// In multi mode the search result is added to the selection; a failed cast or
				// missing object is only logged. In single mode the search result is passed
				// straight through.
				if(WUtils.isMultiChoose(this)){
					try{
						Company c = (Company)fr.object;
						addSelectItem(c);
						updateOKBtn();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					finishWithResult(fr);
				}
			}
		}
	}
	
	private void finishWithResult(DataContext result){
		Intent data = new Intent();
		// The caller's own extras are copied back so the caller can tell requests apart alongside
		// "result".
		Bundle b = getIntent().getExtras();
		if(b != null){
			data.putExtras(b);
		}
		data.putExtra("result", result);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void OnMenuSelected(String item) {
		mTextViewTitle.setText(item);
		// Items are matched by display text. Any item other than all or subordinates, including
		// "my clients", maps to "2". The client tab is then marked for reload.
		if(item.equals(getString(R.string.all))){
			mType = "1";
		}else if(item.equals(getString(R.string.clientmanage_xiashu_client))){
			mType = "3";
		}else{
			mType = "2";
		}
		mTabLoadActivityPlugin.setNeedRefresh(TabId_Client);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnOK){
			Collection<Company> selects = mClientManageAdapter.getAllSelectItem();
			// An empty selection makes OK do nothing. Unlike finishWithResult, the caller's extras
			// are not copied here.
			if(selects.size() > 0){
				
				if(!WUtils.isFromFind(this)){
					for(Company company : selects){
					    updateDB(company);
					}
				}
				
				Intent data = new Intent();
				data.putExtra("result", buildMultiSelectFindResult(selects));
				setResult(RESULT_OK, data);
				finish();
			}
		}else if(v.getId() == R.id.etSearch){
			Bundle b = new Bundle();
			// The search screen gets the current mode and the caller's "data" extra; its answer
			// returns through onActivityResult with RequestCode_Company.
			b.putBoolean("multichoose", WUtils.isMultiChoose(this));
			b.putBoolean("choose", true);
			Serializable s = getIntent().getSerializableExtra("data");
			if(s != null){
				b.putSerializable("data", s);
			}
			SystemUtils.launchActivityForResult(this,SearchCompanyActivity.class, b, RequestCode_Company);
		}
	}
	
	protected DataContext buildMultiSelectFindResult(Collection<Company> selects){
		// Ids and names are joined with commas and the trailing comma removed. For example,
		// companies 3 "A" and 7 "B" give "3,7" and "A,B". A null or empty selection gives null.
		if(selects != null && !selects.isEmpty()){
			StringBuffer sbId = new StringBuffer();
			StringBuffer sbName = new StringBuffer();
			for(Company c : selects){
				sbId.append(c.getId());
				sbId.append(",");
				
				sbName.append(c.company);
				sbName.append(",");
			}
			String ids = sbId.substring(0, sbId.length() - 1);
			String names = sbName.substring(0, sbName.length() - 1);
			DataContext result = new DataContext(ids, names);
			// A list of the selected companies is stored in object, which buildSelectCompanys
			// reads first.
			result.object = new ArrayList<Company>(selects);
			return result;
		}
		return null;
	}
	
	private static class ViewHolder{
		@ViewInject(idString="tvName")
		TextView mTextViewCompany;
		@ViewInject(idString="tvInfo")
		TextView mTextViewInfo;
		@ViewInject(idString="ivCheck")
		ImageView mImageViewCheck;
	}
	
	public static class CompanyAdapter extends HideableSetAdapter<Company>{
		
		/**
		 * When false, the contact line is hidden; setShowInfo also redraws the list.
		 */
		boolean mShowInfo;
		
		protected CompanyAdapter(){
		}
		
		public CompanyAdapter setShowInfo(boolean bShowInfo){
			mShowInfo = bShowInfo;
			notifyDataSetChanged();
			return this;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.company_adapter_list);
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder,convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			Company company = (Company)getItem(position);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// A view_range of "0" adds a lock icon: the placeholder "#" at index 0 is drawn as an
			// ImageSpan, and the drawable needs its bounds set to be visible.
			if("0".equals(company.view_range)){
				ssb.append("#");
				Drawable d = parent.getContext().getResources().getDrawable(R.drawable.manage_icon_lock);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				ssb.setSpan(new ImageSpan(d,ImageSpan.ALIGN_BASELINE),0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			ssb.append(company.company);
			holder.mTextViewCompany.setText(ssb);
			// The line shows the contact name, then "-position" and two spaces plus phone when
			// present; contact "A", position "B" and phone "C" give "A-B  C". It is hidden when
			// the name is empty.
			if(mShowInfo){
				if(TextUtils.isEmpty(company.contact_name)){
					holder.mTextViewInfo.setVisibility(View.GONE);
				}else{
					holder.mTextViewInfo.setVisibility(View.VISIBLE);
					StringBuffer sb = new StringBuffer();
					sb.append(company.contact_name);
					if(!TextUtils.isEmpty(company.contact_position)){
						sb.append("-").append(company.contact_position);
					}
					if(!TextUtils.isEmpty(company.contact_phone)){
						sb.append("  ").append(company.contact_phone);
					}
					holder.mTextViewInfo.setText(sb);
				}
			}else{
				holder.mTextViewInfo.setVisibility(View.GONE);
			}
			// The selected state drives the check image. In single mode only the chosen row shows
			// it, and INVISIBLE keeps the row layout aligned.
			holder.mImageViewCheck.setSelected(isSelected(company));
			
			if(mSingleMode){
				if(isSelected(company)){
					holder.mImageViewCheck.setVisibility(View.VISIBLE);
				}else{
					holder.mImageViewCheck.setVisibility(View.INVISIBLE);
				}
			}
			
			return convertView;
		}
	}
	
	private static class ViewHolderNearby{
		@ViewInject(idString="tvName")
		TextView mTextViewCompany;
		@ViewInject(idString="tvDistance")
		TextView mTextViewDistance;
		@ViewInject(idString="ivCheck")
		ImageView mImageViewCheck;
	}
	
	private static class CompanyNearbyAdapter extends HideableSetAdapter<Company>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderNearby holder;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.company_adapter_nearby);
				holder = new ViewHolderNearby();
				FinalActivity.initInjectedView(holder,convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolderNearby)convertView.getTag();
			}
			
			Company company = (Company)getItem(position);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			if("0".equals(company.view_range)){
				ssb.append("#");
				Drawable d = parent.getContext().getResources().getDrawable(R.drawable.manage_icon_lock);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				ssb.setSpan(new ImageSpan(d,ImageSpan.ALIGN_BASELINE),0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			ssb.append(company.company);
			holder.mTextViewCompany.setText(ssb);
			// Distances under 1000 are shown as metres. Larger ones are shown in kilometres with
			// at most one decimal, so 1500 shows "1.5" and 2000 shows "2".
			if(company.distance < 1000){
				holder.mTextViewDistance.setText(parent.getContext().getString(R.string.clientmanage_within_metre,company.distance));
			}else{
				holder.mTextViewDistance.setText(parent.getContext().getString(R.string.clientmanage_within_kilometre,new DecimalFormat("0.#").format(company.distance / 1000f)));
			}
			// This row swaps the check image in multi mode, where the other adapter sets the
			// selected state instead.
			if(mSingleMode){
				if(isSelected(company)){
					holder.mImageViewCheck.setVisibility(View.VISIBLE);
				}else{
					holder.mImageViewCheck.setVisibility(View.INVISIBLE);
				}
			}else{
				if(isSelected(company)){
					holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check_s);
				}else{
					holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check);
				}
			}
			return convertView;
		}
	}
}
