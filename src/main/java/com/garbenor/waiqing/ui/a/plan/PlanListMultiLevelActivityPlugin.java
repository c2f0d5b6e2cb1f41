package com.garbenor.waiqing.ui.a.plan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.common.pulltorefresh.SimpleAdapterCreator;
import com.garbenor.common.pulltorefresh.XPullToRefreshPlugin;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ContentStatusViewProvider;
import com.garbenor.core.Event;
import com.garbenor.core.SimpleContentStatusViewProvider;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.fun.ViewTypeUtils;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.plan.client.SelectClientActivity;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.CalendarMonthWeekView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The plan screens' org list (BaseUserMultiLevelActivity): departments open the next level as
 * usual; a user opens, as the last level, the user's plan of the day chosen on the calendar (id mv)
 * in the PlanListPullToRefreshPlugin handed in (a statistic head over the plan's client groups).
 * Its requests carry the chosen user (uid) and day (start_time, end_time, in seconds). The bottom
 * tab buttons named with addTabBtnIdEnableByPlanList are enabled only while a plan list shows (and,
 * as each says, when the plan may be edited or is not empty); the "add plan" button opens the add
 * screen set with setLaunchAddPlanActivityClass; the search button opens PlanSearchActivity on the
 * search path.
 */
public class PlanListMultiLevelActivityPlugin extends ActivityPlugin<BaseUserMultiLevelActivity> implements
		BaseUserMultiLevelActivity.OnMultiLevelItemClickPlugin,
		BaseUserMultiLevelActivity.LevelDataEventCodePlugin,
		BaseUserMultiLevelActivity.LevelCountPlugin,
		HttpParamActivityPlugin,
		TabButtonClickActivityPlugin,
		BaseActivity.ActivityEventHandler,
		CalendarMonthWeekView.OnTimeChooseListener{
	
	/**
	 * Told when the plan list of a user is opened.
	 */
	public static interface OnPlanListUserSelectPlugin extends ActivityBasePlugin{
		public void onPlanListUserSelect(String uid, String uname);
	}
	
	/**
	 * A bottom tab button enabled only while a plan list shows; with setEnableByEdit also only when
	 * the plan may be edited (the statistic's edit key, else the user's is_edit), with
	 * setEnableByPlanListSize (the default) only when the plan has clients.
	 */
	public static class TabBtnEnableInfo{
		String mId;
		boolean mEnableByEdit;
		String mEnableByEditKey;
		boolean mEnableByPlanListSize = true;
		
		public TabBtnEnableInfo(String id){
			mId = id;
		}
		
		public TabBtnEnableInfo setEnableByEdit(boolean enable){
			mEnableByEdit = enable;
			return this;
		}
		
		public TabBtnEnableInfo setEnableByEditKey(String key){
			mEnableByEditKey = key;
			return this;
		}
		
		public TabBtnEnableInfo setEnableByPlanListSize(boolean enable){
			mEnableByPlanListSize = enable;
			return this;
		}
	}
	
	protected final PullToRefreshPlugin<?> mPullToRefreshPlugin;
	
	protected CalendarMonthWeekView mMonthWeekView;
	
	protected String mSearchUrl;
	
	protected int mRequestCodeSearch = 1501;
	
	protected String mLocateClientId;
	
	private String mGetOrgEventCode;
	
	private Class<?> mLaunchAddPlanActivityClass;
	
	private Class<?> mPlanOrgItemClass = PlanOrgItem.class;
	
	private boolean mUseViewType;
	
	private boolean mEditFinishStatusClient = true;
	
	private String mNoPlanNoResultText;
	
	private final List<String> mRefreshAllEventCodes = new ArrayList<String>();
	
	private final List<TabBtnEnableInfo> mTabBtnEnableInfos = new ArrayList<TabBtnEnableInfo>();
	
	private String mUid;
	
	private String mUName;
	
	private boolean mIsEdit = true;
	
	private PlanStatistic mPlanStatistic;
	
	private BaseUserMultiLevelActivity.LevelInfo mPlanLevel;
	
	public PlanListMultiLevelActivityPlugin(PullToRefreshPlugin<?> pullToRefreshPlugin){
		mPullToRefreshPlugin = pullToRefreshPlugin;
		if(pullToRefreshPlugin instanceof PlanListPullToRefreshPlugin){
			((PlanListPullToRefreshPlugin)pullToRefreshPlugin).mPlanListPlugin = this;
		}
	}
	
	public PlanListMultiLevelActivityPlugin bindRefreshAllEventCode(String code){
		mRefreshAllEventCodes.add(code);
		return this;
	}
	
	public PlanListMultiLevelActivityPlugin setGetOrgEventCode(String code){
		mGetOrgEventCode = code;
		return this;
	}
	
	public PlanListMultiLevelActivityPlugin setSearchInfo(String url){
		mSearchUrl = url;
		return this;
	}
	
	public PlanListMultiLevelActivityPlugin setLaunchAddPlanActivityClass(Class<?> clazz){
		mLaunchAddPlanActivityClass = clazz;
		return this;
	}
	
	public PlanListMultiLevelActivityPlugin setPlanOrgItemClass(Class<?> clazz){
		mPlanOrgItemClass = clazz;
		return this;
	}
	
	public PlanListMultiLevelActivityPlugin addTabBtnIdEnableByPlanList(String id){
		return addTabBtnIdEnableByPlanList(new TabBtnEnableInfo(id));
	}
	
	public PlanListMultiLevelActivityPlugin addTabBtnIdEnableByPlanList(TabBtnEnableInfo info){
		mTabBtnEnableInfos.add(info);
		return this;
	}
	
	/**
	 * With a view type of the user's own plans only, the user's plan opens at once.
	 */
	public PlanListMultiLevelActivityPlugin setUseViewType(boolean use){
		mUseViewType = use;
		return this;
	}
	
	/**
	 * Whether a finished client of the plan may still be edited.
	 */
	public PlanListMultiLevelActivityPlugin setEditFinishStatusClient(boolean edit){
		mEditFinishStatusClient = edit;
		return this;
	}
	
	public boolean isEditFinishStatusClient(){
		return mEditFinishStatusClient;
	}
	
	public PlanListMultiLevelActivityPlugin setNoPlanNoResultText(String text){
		mNoPlanNoResultText = text;
		return this;
	}
	
	public Class<?> getPlanOrgItemClass(){
		return mPlanOrgItemClass;
	}
	
	public String getUid(){
		return mUid;
	}
	
	public PlanStatistic getPlanStatistic(){
		return mPlanStatistic;
	}
	
	@Override
	protected void onAttachActivity(BaseUserMultiLevelActivity activity) {
		super.onAttachActivity(activity);
		View v = activity.findViewById(R.id.mv);
		if(v instanceof CalendarMonthWeekView){
			mMonthWeekView = (CalendarMonthWeekView) v;
			mMonthWeekView.addOnTimeChooseListener(this);
		}
		for(String code : mRefreshAllEventCodes){
			activity.registerActivityEventHandlerEx(code, this);
		}
		activity.registerPlugin(mPullToRefreshPlugin);
		// The plan's rows are clicked on the screen, as its level rows are
		mPullToRefreshPlugin.setOnItemClickListener(activity);
		if(!TextUtils.isEmpty(mNoPlanNoResultText)){
			mPullToRefreshPlugin.getContentStatusViewProvider().setNoResultText(mNoPlanNoResultText);
		}
		if(!TextUtils.isEmpty(mSearchUrl)){
			activity.addImageButtonInTitleRight(R.drawable.nav_btn_search_w).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchPlanSearchActivity();
				}
			});
		}
		updateTabButtons();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Only the user's own plans: the plan list opens without the org levels (once the
		// screen has made its levels)
		if(mUseViewType){
			int viewType = WUtils.getViewType(mActivity);
			if(!ViewTypeUtils.isAll(viewType) && !ViewTypeUtils.isSub(viewType)){
				addPlanVisitLevel(IMKernel.getLocalUser(), WUtils.getSelfName(), true);
			}
		}
	}
	
	@Override
	public String getLevelDataEventCode() {
		return mGetOrgEventCode;
	}
	
	@Override
	public boolean onHandleMultiLevelItemClick(BaseUserAdapter adapter, BaseUser item) {
		if(item.isDept() || mActivity.isAnimating()){
			return false;
		}
		if(mActivity.getSearchAdapter() == adapter){
			return false;
		}
		// The plan of a user: it replaces every level right of the user's level
		int index = mActivity.getLevelInfos().indexOf(mActivity.findContainUserIdLevel(item.getId()));
		while(index >= 0 && mActivity.getLevelInfos().size() > index + 1){
			mActivity.removeLastLevel();
		}
		adapter.setSelectItem(item);
		if(item instanceof PlanListOrgAdapter.PlanInfoProvider){
			mIsEdit = ((PlanListOrgAdapter.PlanInfoProvider)item).isEdit();
		}
		addPlanVisitLevel(item.getId(), item.getName(), false);
		return true;
	}
	
	/**
	 * Opens the plan list of the user as the last level; removeOthers first closes every level but
	 * the first.
	 */
	public void addPlanVisitLevel(String uid, String uname, boolean removeOthers){
		if(removeOthers){
			while(mActivity.getLevelInfos().size() > 1){
				mActivity.removeLastLevel();
			}
		}
		mUid = uid;
		mUName = uname;
		mPlanStatistic = null;
		if(mPlanLevel == null || !mActivity.getLevelInfos().contains(mPlanLevel)){
			BaseUserMultiLevelActivity.LevelInfo li = new BaseUserMultiLevelActivity.LevelInfo();
			View refreshView = mPullToRefreshPlugin.getRefreshView();
			if(refreshView.getParent() != null){
				((FrameLayout)refreshView.getParent()).removeView(refreshView);
			}
			li.mContentView = refreshView;
			li.mListView = mPullToRefreshPlugin.getListView();
			// No users in this level: its adapter only stands for the level in the level searches
			li.mAdapter = new BaseUserAdapter();
			li.mLastDeptId = uid;
			refreshView.setBackgroundColor(0xffffffff);
			mPlanLevel = li;
			mActivity.addLevel(li);
		}else{
			mPlanLevel.mLastDeptId = uid;
		}
		for(OnPlanListUserSelectPlugin p : mActivity.getPlugins(OnPlanListUserSelectPlugin.class)){
			p.onPlanListUserSelect(uid, uname);
		}
		updateTabButtons();
		refreshPlanList();
	}
	
	public void checkEdit(boolean isEdit){
		mIsEdit = isEdit;
		updateTabButtons();
	}
	
	public boolean isPlanListShowing(){
		return mPlanLevel != null && mActivity != null && mActivity.getLevelInfos().contains(mPlanLevel);
	}
	
	public void refreshPlanList(){
		if(isPlanListShowing()){
			mPullToRefreshPlugin.startRefresh();
		}
	}
	
	/**
	 * The org levels and the plan list shown again from the server.
	 */
	public void refreshAll(){
		mActivity.pushExcuteCodeEvent(null);
		refreshPlanList();
	}
	
	@Override
	public void onLevelCountChanged() {
		if(mPlanLevel != null && mActivity != null && !mActivity.getLevelInfos().contains(mPlanLevel)){
			mPlanLevel = null;
			mUid = null;
			mPlanStatistic = null;
			updateTabButtons();
		}
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		if(!TextUtils.isEmpty(mUid)){
			params.put("uid", mUid);
		}
		if(mMonthWeekView != null){
			long time = mMonthWeekView.getCurrentTime();
			params.put("start_time", String.valueOf(WUtils.getDayZeroClockSecond(time)));
			params.put("end_time", String.valueOf(WUtils.getDayLastSecond(time)));
		}
	}
	
	@Override
	public void onTimeChoosed(long time) {
		refreshPlanList();
	}
	
	public void setPlanStatistic(PlanStatistic planStatistic){
		mPlanStatistic = planStatistic;
		updateTabButtons();
	}
	
	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if(event.isSuccess()){
			refreshAll();
		}
	}
	
	@Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter, TabButtonAdapter.TabButtonInfo info) {
		if(mLaunchAddPlanActivityClass != null){
			if(info.getId().equals(mActivity.getString(R.string.visit_plan_add))){
				launchAddPlanActivity(null);
				return true;
			}else if(info.getId().equals(mActivity.getString(R.string.edit)) && mPlanStatistic != null
					&& !TextUtils.isEmpty(mPlanStatistic.plan_id)){
				launchAddPlanActivity(mPlanStatistic.plan_id);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The add screen of a plan for the chosen user and day; with a plan id it modifies that plan,
	 * opened with the plan's clients and each client's remark.
	 */
	protected void launchAddPlanActivity(String planId){
		Bundle b = new Bundle();
		ActivityValueTransfer.addContinueTransValue(b, "plan_type", WUtils.getPlanType(mActivity));
		b.putString("uid", mUid);
		b.putString("uname", mUName);
		if(mMonthWeekView != null){
			b.putLong("time", mMonthWeekView.getCurrentTime());
		}
		if(!TextUtils.isEmpty(planId)){
			b.putString("plan_id", planId);
			// the plan's clients as the client chooser answers them, with each client's remark, as the plan list shows them
			ArrayList<Company> clients = new ArrayList<Company>();
			HashMap<String, String> remarks = new HashMap<String, String>();
			List<String> ids = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			ListAdapter adapter = mPullToRefreshPlugin.getListView().getAdapter();
			for(int i = 0; adapter != null && i < adapter.getCount(); ++i){
				Object o = adapter.getItem(i);
				Object item = o instanceof DataGroupAdapter.PosInfo ? ((DataGroupAdapter.PosInfo<?, ?>)o).item : null;
				if(item instanceof PlanClientProtocol){
					PlanClientProtocol pc = (PlanClientProtocol)item;
					Company c = new Company(pc.getClientId());
					c.company = pc.getClientName();
					c.location = pc.getLocation();
					c.lat = pc.getLat();
					c.lng = pc.getLng();
					clients.add(c);
					ids.add(c.getId());
					names.add(c.getName());
				}
				String remark = item instanceof PlanClient ? ((PlanClient)item).remark : null;
				if(!TextUtils.isEmpty(remark)){
					remarks.put(((PlanClient)item).cli_id, remark);
				}
			}
			if(!clients.isEmpty()){
				DataContext dc = new DataContext(TextUtils.join(",", ids), TextUtils.join(",", names), clients);
				dc.setValue(SelectClientActivity.Extra_Remarks, remarks);
				b.putSerializable("cli_id", dc);
			}
		}
		b.putString("fun_id", WUtils.getFunId(mActivity));
		SystemUtils.launchActivity(mActivity, mLaunchAddPlanActivityClass, b);
	}
	
	public void launchPlanSearchActivity(){
		Bundle bundle = new Bundle();
		ActivityValueTransfer.addAllHttpMapValue(bundle, mActivity.buildHttpValues());
		bundle.putString(PlanSearchActivity.Extra_Code, mSearchUrl);
		bundle.putString(PlanSearchActivity.Extra_Url, mSearchUrl);
		SystemUtils.launchActivityForResult(mActivity, PlanSearchActivity.class, bundle, mRequestCodeSearch);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == mRequestCodeSearch && resultCode == Activity.RESULT_OK){
			com.garbenor.waiqing.DataContext dc = WUtils.getReturnDataContext(data);
			if(dc != null){
				PlanSearchActivity.User user = dc.getItem(PlanSearchActivity.User.class);
				if(user != null){
					addPlanVisitLevel(user.getId(), user.name, true);
					checkEdit(user.is_edit);
				}
			}
		}
	}
	
	/**
	 * The no-result view of the plan list; null keeps the plain text.
	 */
	protected ContentStatusViewProvider.NoResultViewProvider getNoResultViewProvider(){
		return null;
	}
	
	protected void updateTabButtons(){
		if(mActivity == null){
			return;
		}
		TabButtonAdapter adapter = mActivity.getTabButtonAdapter();
		if(adapter == null){
			return;
		}
		boolean showing = isPlanListShowing();
		for(TabBtnEnableInfo info : mTabBtnEnableInfos){
			boolean enable = showing;
			if(enable && info.mEnableByEdit){
				if(!TextUtils.isEmpty(info.mEnableByEditKey) && mPlanStatistic != null
						&& mPlanStatistic.getPropertys().hasValue(info.mEnableByEditKey)){
					enable = mPlanStatistic.getPropertys().getBooleanValue(info.mEnableByEditKey);
				}else{
					enable = mIsEdit;
				}
			}
			if(enable && info.mEnableByPlanListSize){
				enable = mPullToRefreshPlugin.getAdapter() != null && !mPullToRefreshPlugin.isAdapterEmpty();
			}
			adapter.setEnableItem(info.mId, enable);
		}
	}
	
	/**
	 * The plan list of a user: a statistic head (onCreatePlanStatisticAdapter) over the groups of
	 * the plan's clients (onCreatePlanClientGroupAdapter). A refresh's PlanStatistic goes to the
	 * head and to the PlanListMultiLevelActivityPlugin; its groups to the group adapter.
	 */
	public static abstract class PlanListPullToRefreshPlugin extends XPullToRefreshPlugin<BaseUserMultiLevelActivity>
			implements PullToRefreshPlugin.PullToRefreshListener{
		
		PlanListMultiLevelActivityPlugin mPlanListPlugin;
		
		protected PlanStatisticAdapter mPlanStatisticAdapter;
		
		protected PlanClientGroupAdapter mPlanClientGroupAdapter;
		
		public PlanListPullToRefreshPlugin(){
			mAddFooter = false;
			setIsScrollToFirstItemWhenClickTitle(false);
			setIsCreateRefresh(false);
		}
		
		public abstract PlanStatisticAdapter onCreatePlanStatisticAdapter(BaseUserMultiLevelActivity activity);
		
		public abstract PlanClientGroupAdapter onCreatePlanClientGroupAdapter(BaseUserMultiLevelActivity activity);
		
		@Override
		protected void onAttachActivity(BaseUserMultiLevelActivity activity) {
			super.onAttachActivity(activity);
			mPlanStatisticAdapter = onCreatePlanStatisticAdapter(activity);
			mPlanClientGroupAdapter = onCreatePlanClientGroupAdapter(activity);
			SectionAdapter sa = new SectionAdapter();
			if(mPlanStatisticAdapter != null){
				mPlanStatisticAdapter.setIsShow(false);
				sa.addSection(mPlanStatisticAdapter);
			}
			sa.addSection(mPlanClientGroupAdapter);
			setAdapterCreator(new SimpleAdapterCreator(activity, sa));
			createAdapter();
			resetAdapter();
			if(mPlanListPlugin != null){
				ContentStatusViewProvider.NoResultViewProvider p = mPlanListPlugin.getNoResultViewProvider();
				if(p != null){
					getContentStatusViewProvider().setNoResultViewProvider(p);
				}
			}
		}
		
		@Override
		protected ListView onCreateListView() {
			mRefreshView = (PullToRefreshListView) SystemUtils.inflate(mActivity, com.garbenor.waiqing_core.R.layout.pulltorefresh);
			mRefreshView.setOnRefreshListener(this);
			setPullToRefreshListener(this);
			return mRefreshView.getRefreshableView();
		}
		
		@Override
		protected ContentStatusViewProvider onCreateContentStatusViewProvider() {
			return new SimpleContentStatusViewProvider(mActivity){
				@Override
				public void addContentView(View view, FrameLayout.LayoutParams lp) {
				}
				
				@Override
				public void showFailView() {
					super.showFailView();
					mRefreshView.setEmptyView(mViewFail);
				}
				
				@Override
				public void showNoResultView() {
					super.showNoResultView();
					mRefreshView.setEmptyView(mViewNoResult);
				}
			};
		}
		
		@Override
		public boolean isAdapterEmpty() {
			return mPlanClientGroupAdapter == null || mPlanClientGroupAdapter.getCount() == 0;
		}
		
		@Override
		public void onPullUpToRefresh() {
		}
		
		@Override
		public void onStartLoadMore(XEndlessAdapter adapter) {
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onRefreshEventEnd(Event event) {
			super.onRefreshEventEnd(event);
			if(event.isSuccess()){
				PlanStatistic ps = event.findReturnParam(PlanStatistic.class);
				if(mPlanStatisticAdapter != null){
					if(ps != null){
						mPlanStatisticAdapter.setStatistic(ps);
					}
					mPlanStatisticAdapter.setIsShow(ps != null);
				}
				List<PlanClientGroupProtocol<?>> groups = event.findReturnParam(List.class);
				mPlanClientGroupAdapter.replaceAll(groups == null ? Collections.emptyList() : groups);
				if(mPlanListPlugin != null){
					mPlanListPlugin.setPlanStatistic(ps);
					mPlanListPlugin.locateClient();
				}
			}
		}
	}
	
	/**
	 * Scrolls the plan list to the client asked for (mLocateClientId), once.
	 */
	void locateClient(){
		if(TextUtils.isEmpty(mLocateClientId)){
			return;
		}
		ListAdapter adapter = mPullToRefreshPlugin.getListView().getAdapter();
		for(int i = 0; adapter != null && i < adapter.getCount(); ++i){
			Object o = adapter.getItem(i);
			if(o instanceof com.garbenor.waiqing.adapter.DataGroupAdapter.PosInfo){
				Object item = ((com.garbenor.waiqing.adapter.DataGroupAdapter.PosInfo<?, ?>)o).item;
				if(item instanceof PlanClientProtocol && mLocateClientId.equals(((PlanClientProtocol)item).getClientId())){
					mPullToRefreshPlugin.setSelection(i);
					break;
				}
			}
		}
		mLocateClientId = null;
	}
}
