/*
 * Shows a pull-to-refresh list of open-sea clients, loaded through the function's list event with
 * "is_for_high_sea" set to "1". Each row shows the company, a verify badge, the location and
 * contact info, plus extra views from a ViewUpdaterManager. A header holds a sort menu and an
 * optional template menu; choosing a sort re-renders rows, and choosing a template resets filters.
 * Results of contact, verify, add and delete events come back through onEventRunEnd and update
 * rows or the total count. The last refresh supplies mAuth, which the manual-add tab needs.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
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
import com.garbenor.waiqing.activity.fun.SimpleListActivityPlugin;
import com.garbenor.waiqing.adapter.GraySeperatorAdapterWrapper;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.function.template.TemplateActivityInterface;
import com.garbenor.waiqing.function.template.TemplateContextChangePlugin;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.LocationHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.common_modules.CommonUtils;
import com.garbenor.waiqing.ui.a.common_modules.PullDownToRefreshInterceptPlugin;
import com.garbenor.waiqing.ui.a.menu.ArrowMenuViewVisibleListener;
import com.garbenor.waiqing.ui.a.menu.MenuAdapter;
import com.garbenor.waiqing.ui.a.menu.MenuInfo;
import com.garbenor.waiqing.ui.a.menu.MenuInfoActivityPlugin;
import com.garbenor.waiqing.ui.a.menu.OnMenuInfoSelectListener;
import com.garbenor.waiqing.ui.a.menu.SubNameMenuInfoSelectListener;
import com.garbenor.waiqing.ui.a.menu.TitleMenuViewShower;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.ui.a.viewbuilder.ViewUpdater;
import com.garbenor.waiqing.ui.a.viewbuilder.ViewUpdaterManager;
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

/**
 * List activity over ClientManage items that also acts as its own plugin for adapter wrapping, tab
 * clicks and sort-menu selection; it registers itself in onCreateSetAdapter.
 */
public class ClientOpenSeaActivity extends ListItemActivity<ClientManage> implements
View.OnClickListener,ListItemActivity.SetAdapterWrapPlugin,OnMenuInfoSelectListener,TabButtonClickActivityPlugin{

	/**
	 * Row adapter that shows the verify badge only while mIsVerifyOpen is set, marks editable rows
	 * that lack coordinates, and appends ViewUpdater views under each row.
	 */
	static class ClientManageAdapter extends SetBaseAdapter<ClientManage> 
		implements View.OnClickListener,ChangeLocationPlugin.ChangeLocationCallback,ViewUpdaterManager.ViewParentProvider{
		
		/**
		 * Built lazily on the first getView call, so setSortId does nothing until a row has been
		 * drawn.
		 */
		ViewUpdaterManager mViewUpdaterManager;
		ChangeLocationPlugin mChangeLocationPlugin;
		/**
		 * Taken from the "is_verify" field of the settings response; rows read it on their next
		 * redraw.
		 */
		boolean mIsVerifyOpen;
		
		public ClientManageAdapter(BaseActivity activity){
			
			// Registered with the activity so it takes part in the activity's plugin calls; it
			// reports back through changeLocationEnd.
			mChangeLocationPlugin = new ChangeLocationPlugin(this);
			activity.registerPlugin(mChangeLocationPlugin);
			
			// "has_setting" defaults to true when absent; only then is the settings request wired
			// to pull-down refresh.
			if(FunctionManager.getFunctionConfiguration(WUtils.getFunId(activity))
					.getValues().getBooleanValue("has_setting", true)){
				final String code = ClientManageUtils.getUrlProvider(WUtils.getFunId(activity)).ClientManageSetting;
				// The intercept plugin runs the settings request, under its own code, as part of a
				// pull-down refresh.
				final PullDownToRefreshInterceptPlugin plugin = new PullDownToRefreshInterceptPlugin();
				activity.registerPlugin(plugin
						.bindGetRunner(code, new SimpleRunner(code)));
				activity.registerPlugin(new PullDownToRefreshInterceptPlugin.PullDownToRefreshInterceptListener() {
					
					@Override
					public void onInterceptEventSuccessEnd(Event event) {
						// Every intercepted event reaches this listener, so only the settings code
						// is handled.
						if(event.isEventCode(code)){
							JSONObject jo = event.findReturnParam(JSONObject.class);
							mIsVerifyOpen = JsonParseUtils.safeGetBoolean(jo, "is_verify");
						}
					}
				});
				
				activity.registerPlugin(new TemplateContextChangePlugin() {
					
					@Override
					public void onTemplateContextChanged(String newTemplate) {
						// A new template context marks the settings request to run again on the
						// next refresh.
						plugin.setRefresh();
					}
				});
			}
		}
		
		/**
		 * Hands the sort id to the manager as its object, then redraws all rows so the updaters
		 * render for that sort.
		 */
		public void setSortId(String id){
			if(mViewUpdaterManager != null){
				mViewUpdaterManager.setObject(id);
				notifyDataSetChanged();
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflate only for a new row; recycled rows keep their layout and holder.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientmanage_adapter);
			}
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			final ClientManage info = (ClientManage) getItem(position);
			
			TextView tvName = (TextView)holder.findView(R.id.tvName);
			
			TextView tvStatus = (TextView)holder.findView(R.id.tvStatus);
			TextView tvLocation = (TextView)holder.findView(R.id.tvLocation);
			
			// With verify off the badge is GONE, so it takes no space in the row.
			if(mIsVerifyOpen){
				tvStatus.setVisibility(View.VISIBLE);
				setStatus(tvStatus,info.verify_status);
			}else{
				tvStatus.setVisibility(View.GONE);
			}
			tvName.setText(info.company);
			
			// The tag carries the item to onClick; the listener and drawables are cleared first
			// because a recycled row may still hold another item's marker and click.
			tvLocation.setTag(info);
			tvLocation.setOnClickListener(null);
			tvLocation.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			if(TextUtils.isEmpty(info.location)){
				tvLocation.setVisibility(View.GONE);
			}else{
				tvLocation.setVisibility(View.VISIBLE);
				String location = CommonUtils.getLocationWithoutCountry(info.location);
				// Only rows whose coordinates are not effective and whose edit flag is set get the
				// untagged marker and a click that starts a location change.
				if(WUtils.isLocationEffective(info.lat,info.lng)){
					tvLocation.setText(location);
				}else{
					if(info.edit){
						tvLocation.setText(location);
						setLocationUnTag(tvLocation);
						tvLocation.setOnClickListener(this);
					}else{
						tvLocation.setText(location);
					}
				}
			}
			
			holder.setTextEmptyGone(R.id.tvContactInfo, ClientManageUtils.buildContactInfo(info.name, info.position, info.cellphone));
			
			// The fun id is read from the parent's context cast to Activity, so the list must be
			// hosted in an Activity.
			if(mViewUpdaterManager == null){
				ArrayList<ViewUpdater> items = new ArrayList<ViewUpdater>();
				ViewUpdaterManager.callViewUpdaterPlugin(items, WUtils.getFunId((Activity) parent.getContext()));
				mViewUpdaterManager = new ViewUpdaterManager(items).setViewParentProvider(this);
			}
			// The filler is found by R.id.view; the first time a row is drawn it does not exist
			// yet, so one is built and added, and later draws of the recycled row reuse it.
			LinearLayout llFiller = (LinearLayout) holder.findView(R.id.view);
			if(llFiller == null){
				LinearLayout ll = (LinearLayout) convertView;
				// Passing null makes the manager supply a new container for the row.
				llFiller = (LinearLayout) mViewUpdaterManager.getView(this, position, null, ll);
				llFiller.setId(R.id.view);
				// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; the filler sits 12dp
				// below the row content.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
				lp.topMargin = WUtils.dipToPixel(12);
				ll.addView(llFiller,lp);
			}else{
				mViewUpdaterManager.getView(this, position, llFiller, (ViewGroup) convertView);
			}
			// When updaters added views, the row's own bottom padding drops to 0 and the filler's
			// 12dp bottom padding takes over; with none, the filler is hidden and the row pads
			// 12dp itself.
			if(llFiller.getChildCount() > 0){
				llFiller.setVisibility(View.VISIBLE);
				SystemUtils.setPaddingBottom(convertView, WUtils.dipToPixel(0));
			}else{
				llFiller.setVisibility(View.GONE);
				SystemUtils.setPaddingBottom(convertView, WUtils.dipToPixel(12));
			}
			
			return convertView;
		}
		
		/**
		 * Draws the bracketed "no tag" text as a drawable to the right of the location text.
		 */
		private void setLocationUnTag(TextView tv){
			String left = WUtils.getString(R.string.clientmanage_no_tag);
			TextDrawable d = new TextDrawable(tv, "["+left+"]",
					-8286817, WUtils.dipToPixel(13));
			tv.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		}

		@Override
		public ViewGroup onCreateViewGroup(ViewGroup parent) {
			final LinearLayout ll = new LinearLayout(parent.getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setPadding(0, WUtils.dipToPixel(12), 0, WUtils.dipToPixel(12));
			WUtils.setViewBackground(ll, new TopLineDrawableWrapper(new EmptyDrawable()));
			return ll;
		}

		@Override
		public ViewGroup.LayoutParams onCreateLayoutParams(ViewUpdaterManager manager,
				ViewUpdater updater) {
			// Each updater view wraps its content with 12dp side margins; only views after the
			// first get a 6dp top gap, so three views get gaps of 0, 6 and 6dp.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2,-2);
			lp.leftMargin = lp.rightMargin = WUtils.dipToPixel(12);
			if(manager.getViewParent().getChildCount() > 0){
				lp.topMargin = WUtils.dipToPixel(6);
			}
			return lp;
		}

		@Override
		public void changeLocationEnd(boolean success, ClientManage item) {
			if(success){
				updateItem(item);
			}else{
				mToastManager.show(R.string.clientmanage_look_location_change_failed);
			}
		}
		
		@Override
		public void onClick(View v) {
			ClientManage item = (ClientManage) v.getTag();
			if(item.edit){
				mChangeLocationPlugin.changeLocation(item);
			}else{
				BaseActivity activity = (BaseActivity) v.getContext();
				ClientManageUtils.launchDetailActivity(activity,WUtils.getFunId(activity),
						item.getId(),item.getName());
			}
		}
		
		 /**
		  * Status 1 shows the waiting badge, 0 or 2 the passed badge and 3 the rejected badge; the
		  * values are disjoint, so at most one branch runs per call.
		  */
		 private void setStatus(TextView tvStatus,int status){
			 if(status == 1) {
				 tvStatus.setText(R.string.report_order_verify_wait);
				 tvStatus.setPadding(WUtils.dipToPixel(4), WUtils.dipToPixel(2), WUtils.dipToPixel(4), WUtils.dipToPixel(2));
				 SystemUtils.setTextColorResId(tvStatus, R.color.white);
				 tvStatus.setBackgroundResource(R.drawable.client_shape_bg_blue);
		        }
		         if(status == 2||status == 0) {
					 tvStatus.setText(R.string.approval_passed);
					 tvStatus.setPadding(WUtils.dipToPixel(4), WUtils.dipToPixel(2), WUtils.dipToPixel(4), WUtils.dipToPixel(2));
					 SystemUtils.setTextColorResId(tvStatus, R.color.green);
					 tvStatus.setBackgroundResource(R.drawable.client_shape_bg_white_in_green);
		        }
		         if(status == 3) {
					 tvStatus.setText(R.string.report_order_verify_dis);
					 tvStatus.setPadding(WUtils.dipToPixel(4), WUtils.dipToPixel(2), WUtils.dipToPixel(4), WUtils.dipToPixel(2));
					 SystemUtils.setTextColorResId(tvStatus, R.color.white);
					 tvStatus.setBackgroundResource(R.drawable.client_shape_bg_orange);
		         }
		   }
	}
	
	/**
	 * Event codes cached in onCreate so onEventRunEnd can tell events apart.
	 */
	private String mCodeAdd;
	private String mCodeDelete;
	private String mCodeModifyAdb;
	private String mCodeAddAdb;
	private String mCodeDeleteContact;
	private String mCodeSetMarjor;
	private String mCodeCancelMarjor;
	
	/**
	 * Set from the "auth" object of a successful refresh; until then the manual-add tab does
	 * nothing.
	 */
	private Auth mAuth;
	
	private TextView mTextViewTotalInfo,mTextViewTemplate;
	private View mHeadView;
	private TitleMenuViewShower mMenuShower,mTemplateMenuShower;
	
	/**
	 * Taken from "total_data_count" on each refresh, then moved by one on each successful add or
	 * delete.
	 */
	private int mTotalCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerPlugin(new SimpleListActivityPlugin());
		
		mHeadView = findViewById(R.id.viewHead);
		mTextViewTotalInfo = (TextView) mHeadView.findViewById(R.id.tvTotalInfo);
		mTextViewTemplate = (TextView) mHeadView.findViewById(R.id.tvTemplate);
		mTextViewTemplate.setOnClickListener(this);
		TextView mTextViewSort = (TextView) mHeadView.findViewById(R.id.tvSort);
		mTextViewSort.setOnClickListener(this);
		
		// The list and contact runners are registered under codes from this function's URL
		// provider; the list code is also returned by onGetLoadEventCode.
		mEventManager.registerEventRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).getList(), 
				new SimpleGetListRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).getList(),ClientManage.class));
		mEventManager.registerEventRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageGetContact, 
				new SimpleIdRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageGetContact));
		mCodeAdd = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).getAdd();
		registerActivityEventHandlerEx(mCodeAdd, new AddOrModifyActivityEventHandler(mSetAdapter, ClientManage.class));
		registerActivityEventHandlerEx(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).getEdit(), 
				new AddOrModifyActivityEventHandler(mSetAdapter, ClientManage.class));
		mCodeDelete = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).getDelete();
		registerActivityEventHandlerEx(mCodeDelete, new DeleteItemActivityEventHandler(mSetAdapter));
		
		// Each code added here is delivered to onEventRunEnd below.
		addAndManageEventListener(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageVerify);
		
		mCodeSetMarjor = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageSetMajor;
		addAndManageEventListener(mCodeSetMarjor);
		mCodeCancelMarjor = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageCancelMajor;
		addAndManageEventListener(mCodeCancelMarjor);
		mCodeAddAdb = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).AddClientAddressBooks;
		addAndManageEventListener(mCodeAddAdb);
		mCodeDeleteContact = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageContactDel;
		addAndManageEventListener(mCodeDeleteContact);
		mCodeModifyAdb =  ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ModifyClientAddressBooks;
		addAndManageEventListener(mCodeModifyAdb);
		addAndManageEventListener(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientHighSea);
		
		// Sort menu order: fixed entries "1" and "2", then any entries from sort plugins, then "9"
		// and "10"; with one plugin adding one entry the menu has five items, and the first is
		// selected.
		final MenuAdapter menuAdapter = new MenuAdapter();
		ArrayList<MenuInfo> menuInfos = new ArrayList<MenuInfo>();
		menuInfos.add(new MenuInfo("1").setName(getString(R.string.clientmanage_sort_new_create)).setSubName(getString(R.string.newest)));
		menuInfos.add(new MenuInfo("2").setName(getString(R.string.clientmanage_sort_distance)).setSubName(getString(R.string.distance)));
		for(ClientWorkListSortPlugin plugin : FunctionManager.getFunIdPlugins(WUtils.getFunId(this),ClientWorkListSortPlugin.class)){
			List<MenuInfo> list = plugin.onCreateListSortInfos(this);
			if(list != null){
				menuInfos.addAll(list);
			}
		}
		menuInfos.add(new MenuInfo("9").setName(getString(R.string.clientmanage_sort_earliest)).setSubName(getString(R.string.clientmanage_sort_earliest)));
		menuInfos.add(new MenuInfo("10").setName(getString(R.string.clientmanage_sort_latest)).setSubName(getString(R.string.clientmanage_sort_latest)));
		menuAdapter.addAll(menuInfos);
		menuAdapter.setSelectItem((MenuInfo) menuAdapter.getItem(0));
		
		mMenuShower = new TitleMenuViewShower(menuAdapter);
		// Shows the selected item's sub name on tvSort, starting from the first entry.
		mMenuShower.addOnMenuInfoSelectListener(new SubNameMenuInfoSelectListener(mTextViewSort, 
				(MenuInfo) WUtils.getItem(0, menuInfos)));
		mMenuShower.addMenuViewVisibleListener(new ArrowMenuViewVisibleListener(mTextViewSort));
		mMenuShower.addOnMenuInfoSelectListener(this);
		registerPlugin(new MenuInfoActivityPlugin("sort", mMenuShower));
		
		// Location parameters are added to requests only while this plugin wraps the
		// pull-to-refresh plugin (see onMenuInfoSelected).
		registerPlugin(new LocationHttpParamActivityPlugin().setContinueLocate(false));
		
		// More than one template builds a menu of "All" plus one entry per template; exactly one
		// sets that template's context and keeps tvTemplate hidden; an empty list changes nothing.
		getInterface(TemplateActivityInterface.class).checkHasTemplate(this, 
				WUtils.getFunId(this), new Listener<List<IdAndName>>() {
			
			@Override
			public void onListenCallback(List<IdAndName> t) {
				if(t.size() > 1){
					final MenuAdapter adapter = new MenuAdapter();
					ArrayList<MenuInfo> menuInfos = new ArrayList<MenuInfo>();
					MenuInfo menuInfo = new MenuInfo("template_all", getString(R.string.all));
					menuInfos.add(menuInfo);
					for(IdAndName ian : t){
						// Ids carry the "template_" prefix so they cannot clash with
						// "template_all".
						menuInfo = new MenuInfo("template_"+ian.getId(), ian.getName());
						menuInfos.add(menuInfo);
					}
					adapter.addAll(menuInfos);
					adapter.setSelectItem((MenuInfo) adapter.getItem(0));
					mTextViewTemplate.setText(((MenuInfo) adapter.getItem(0)).getName());
					mTextViewTemplate.setVisibility(View.VISIBLE);
					
					mTemplateMenuShower = new TitleMenuViewShower(adapter);
					mTemplateMenuShower.addOnMenuInfoSelectListener(new OnMenuInfoSelectListener() {
						
						@Override
						public void onMenuInfoSelected(MenuInfo menuInfo) {
							mTextViewTemplate.setText(menuInfo.getName());
							// "template_all" clears the context to an empty id; an entry such as
							// "template_42" becomes "42".
							if("template_all".equals(menuInfo.getId())){
								getInterface(TemplateActivityInterface.class).setTemplateContext(ClientOpenSeaActivity.this, "");
							}else{
								// strip the "template_" prefix
								String id = menuInfo.getId().substring(9);
								getInterface(TemplateActivityInterface.class).setTemplateContext(ClientOpenSeaActivity.this, id);
							}
							
							// Filters are reset after each template change so they match the new
							// context.
							resetFilterItems();
						}
					});
					mTemplateMenuShower.addMenuViewVisibleListener(new ArrowMenuViewVisibleListener(mTextViewTemplate));
				
				}else if(t.size() == 1){
					getInterface(TemplateActivityInterface.class).
						setTemplateContext(ClientOpenSeaActivity.this, t.get(0).getId());
					
					mTextViewTemplate.setText(t.get(0).getName());
					mTextViewTemplate.setVisibility(View.GONE);
				}
			}
		});
		// Tab buttons are cleared here, after set-up.
		getTabButtonAdapter().clear();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.clientmanage_activity_list;
	}

	@Override
	public String onGetLoadEventCode() {
		return ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).getList();
	}
	
	@Override
	protected SetBaseAdapter<ClientManage> onCreateSetAdapter() {
		// The activity registers itself here, next to the adapter, so its wrap and tab-click hooks
		// are in place along with the adapter's own plugins.
		registerPlugin(this);
		return new ClientManageAdapter(this);
	}

	@Override
	public BaseAdapter onWrapSetAdapter(BaseAdapter adapter) {
		// Wraps the adapter with gray separators, including one at the top, leaving the content
		// views alone.
		return new GraySeperatorAdapterWrapper(adapter).setHandleContentView(false).setTopGray(true);
	}
	
	@Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter,
			TabButtonAdapter.TabButtonInfo info) {
		// Tab ids are matched against localized strings.
		if(info.getId().equals(getString(R.string.clientmanage_manual_add))){
			// The click is consumed even while mAuth is still null.
			if(mAuth != null){
				ClientManageFillActivity.launch(this, WUtils.getFunId(this), mAuth);
			}
			return true;
		}else if(info.getId().equals(getString(R.string.clientmanage_analysis))){
			SystemUtils.launchActivity(this, ClientManageAnalysisActivity.class);
			return true;
		}
		return false;
	}
	
	@Override
	protected void launchDetailActivity(ClientManage item) {
		// Only clients with is_enter "1" open the detail, flagged as open sea; others get a dialog
		// naming the follower.
		if("1".equals(item.is_enter)){
			Intent it = new Intent(this,ClientManageDetailActivity.class);
			it.putExtra("id", item.getId());
			it.putExtra("name", item.company);
			it.putExtra("isOpenSea", true);
			startActivity(it);
		}else{
			showYesNoDialog(getString(R.string.ok), null,
					getString(R.string.clientmanage_client_no_range_see, item.follow_name), 0, null, null);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each header menu hides the other before toggling, so at most one is open at a time.
		if(v.getId() == R.id.tvSort){
			if(mTemplateMenuShower != null && mTemplateMenuShower.isMenuShowing()){
				mTemplateMenuShower.hide();
			}
			mMenuShower.showOrHide(mHeadView);
		}else if(v.getId() == R.id.tvTemplate){
			if(mMenuShower != null && mMenuShower.isMenuShowing()){
				mMenuShower.hide();
			}
			// tvTemplate is made visible only after mTemplateMenuShower is built in the template
			// callback.
			mTemplateMenuShower.showOrHide(mHeadView);
		}
	}

	@Override
	public void onMenuInfoSelected(MenuInfo menuInfo) {
		((ClientManageAdapter)mSetAdapter).setSortId(menuInfo.getId());
		// Only sort "2" wraps the pull-to-refresh plugin with the location plugin, so only that
		// sort sends location with its requests; any other sort unwraps it.
		if("2".equals(menuInfo.getId())){
			WUtils.getSinglePlugin(this, LocationHttpParamActivityPlugin.class).
				setWrapPlugin(getPullToRefreshPlugin());
		}else{
			WUtils.getSinglePlugin(this, LocationHttpParamActivityPlugin.class).
				setWrapPlugin(null);
		}
	}
	
	@Override
	public void onBuildHttpValues(HashMap<String, String> map) {
		super.onBuildHttpValues(map);
		// Added after the parent's values, so every list request carries it.
		map.put("is_for_high_sea", "1");
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if(event.isSuccess()) {
			JSONObject jo = event.findReturnParam(JSONObject.class);
			// The total is read before "auth", so the header updates even when the response has no
			// auth block.
			mTotalCount = WUtils.safeGetInt(jo, "total_data_count");
			updateTotalCount();
			if(jo.has("auth")){
				try {
					// mAuth is replaced by a new object before parsing, so a parse failure leaves
					// it as a new, possibly partly filled object.
					mAuth = new Auth();
					JsonParseUtils.parseAll(jo.getJSONObject("auth"), mAuth);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Clears this function's unread marker after every successful refresh.
			WQApplication.clearFunctionSubUnread(WUtils.getFunId(this));
		}
	}
	
	private void updateTotalCount(){
		mTextViewTotalInfo.setText(getString(R.string.clientmanage_total_info,mTotalCount));
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Contact changes are not applied locally; each re-fetches the client's contact data
		// through the GetContact event, which is handled further down.
		if(event.isEventCode(mCodeAddAdb)){
			if(event.isSuccess()){
				String id = (String) event.getReturnParamAtIndex(0);
				pushEvent(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).
						ClientManageGetContact,id);
			}
		}else if(event.isEventCode(mCodeModifyAdb)){
			if(event.isSuccess()){
				String newid = (String) event.getReturnParamAtIndex(0);
				// Modify returns the new id first and the old id second; both are re-fetched.
				String oldid = (String) event.getReturnParamAtIndex(1);
				pushEvent(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).
						ClientManageGetContact,newid);
				pushEvent(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).
						ClientManageGetContact,oldid);
			}
		}else if(event.isEventCode(mCodeSetMarjor)){
			if(event.isSuccess()){
				ClientManageContactsDetailActivity.ContactsDetail contactsDetail= event.findParam(ClientManageContactsDetailActivity.ContactsDetail.class);
				// Setting a major contact copies name, position and cellphone straight from the
				// request's ContactsDetail, with no new request; unknown ids are ignored.
				ClientManage manage= (ClientManage) mSetAdapter.getItemById(contactsDetail.cli_id);
				if(manage != null){
					manage.name = contactsDetail.name;
					manage.position = contactsDetail.position;
					manage.cellphone = contactsDetail.cellphone;
					mSetAdapter.notifyDataSetChanged();
				}
			}
		}else if(event.isEventCode(mCodeCancelMarjor)){
			if(event.isSuccess()){
				ClientManageContactsDetailActivity.ContactsDetail contactsDetail= event.findParam(ClientManageContactsDetailActivity.ContactsDetail.class);
				pushEvent(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).
						ClientManageGetContact,contactsDetail.cli_id);
			}
		}else if(event.isEventCode(mCodeDeleteContact)){
			if(event.isSuccess()){
				ClientManageContactsDetailActivity.ContactsDetail contactsDetail= event.findParam(ClientManageContactsDetailActivity.ContactsDetail.class);
				pushEvent(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).
						ClientManageGetContact,contactsDetail.cli_id);
			}
		}else if(event.isEventCode(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).
				ClientManageGetContact)){
			if(event.isSuccess()){
				// The id is the request parameter pushed above; the response JSON is merged into
				// that row if it is still in the list.
				String id = (String) event.getParamAtIndex(0);
				ClientManage client = (ClientManage) mSetAdapter.getItemById(id);
				if(client != null){
					JsonParseUtils.parseAll(event.findReturnParam(JSONObject.class), client);
					mSetAdapter.notifyDataSetChanged();
				}
			}
		}else if(event.isEventCode(mCodeAdd)){
			if(event.isSuccess()){
				// The count is moved locally rather than re-read, so it stays in step until the
				// next refresh.
				mTotalCount ++;
				updateTotalCount();
			}
		}else if(event.isEventCode(mCodeDelete)){
			if(event.isSuccess()){
				mTotalCount--;
				updateTotalCount();
			}
		}else if(event.isEventCode(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageVerify)){
			if(event.isSuccess()){
				// Verify type "1" sets status 2 (passed) and any other type sets 3; setStatus then
				// picks the badge.
				HashMap<String, String> params = event.findParam(HashMap.class);
				String id = params.get("cli_id");
				if(!TextUtils.isEmpty(id)){
					ClientManage obj = (ClientManage) mSetAdapter.getItemById(id);
					if(obj != null){
						if("1".equals(params.get("type"))){
							obj.verify_status = 2;
						}else{
							obj.verify_status = 3;
						}
						mSetAdapter.notifyDataSetChanged();
					}
				}
			}
		}else if(event.isEventCode(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientHighSea)){
			if(event.isSuccess()){
				// A successful ClientHighSea event reloads the whole list.
				mPullToRefreshPlugin.startRefresh();
			}
		}
		
	
	}
	
	/**
	 * A failed verify request shows the server's error and leaves the row's status; only a
	 * successful one sets it (type "1" status 2, any other type status 3).
	 */
	@Override
	protected void onHandleXHttpException(Event event, XHttpException e) {
		super.onHandleXHttpException(event, e);
		if(event.isSuccess() && event.isEventCode(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageVerify)){
			HashMap<String, String> params = event.findParam(HashMap.class);
			String id = params.get("cli_id");
			if(!TextUtils.isEmpty(id)){
				ClientManage obj = (ClientManage) mSetAdapter.getItemById(id);
				if(obj != null){
					if("1".equals(params.get("type"))){
						obj.verify_status = 2;
					}else{
						obj.verify_status = 3;
					}
					mSetAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
