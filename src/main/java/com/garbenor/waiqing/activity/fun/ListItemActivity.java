package com.garbenor.waiqing.activity.fun;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.common.pulltorefresh.SimpleAdapterEmptyChecker;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.wrapper.HideableAdapterWrapper;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.NoResultTextProvider;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.draft.DraftHandler;
import com.garbenor.waiqing.ui.a.draft.DraftManager;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsGroup;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.viewbuilder.AdapterUpdaterCreator;
import com.garbenor.waiqing.ui.offline.OfflineListItemActivityPlugin;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The list screen of a function: its records (onCreateSetAdapter), loaded page by page from
 * onGetLoadEventCode with the screen's request values (buildHttpValues: the filter items and
 * other HttpParamActivityPlugins, then onBuildHttpValues), and above them the function's drafts
 * (when it keeps drafts). A record opens its detail screen, a draft its fill screen again; the add
 * button (getAddText) opens the fill screen. The data chosen on the find screen (refresh, or the
 * find screen's result) is set on the filter items and the list loads again.
 */
public abstract class ListItemActivity<T> extends PullToRefreshTabButtonActivity implements
		PullToRefreshPlugin.PullToRefreshListener, XEndlessAdapter.OnLoadMoreListener,
		PullToRefreshPlugin.PullToRefeshStatusListener, View.OnClickListener, FindReceiver{

	/**
	 * Wraps the records' adapter before it goes into the list.
	 */
	public static interface SetAdapterWrapPlugin extends com.garbenor.core.ActivityBasePlugin{
		public BaseAdapter onWrapSetAdapter(BaseAdapter adapter);
	}
	
	/**
	 * Wraps the drafts' adapter before it goes into the list.
	 */
	public static interface DraftAdapterWrapPlugin extends com.garbenor.core.ActivityBasePlugin{
		public BaseAdapter onWrapDraftAdapter(BaseAdapter adapter);
	}
	
	/**
	 * Adds to what the fill screen of a draft is opened with.
	 */
	public static interface LaunchDraftFillActivityBundlePlugin extends com.garbenor.core.ActivityBasePlugin{
		public void onHandleLaunchDraftFillActivityBundle(Bundle bundle);
	}
	
	protected SetBaseAdapter<T>						mSetAdapter;
	@SuppressWarnings("rawtypes")
	protected SetBaseAdapter						mDraftAdapter;
	protected HideableAdapterWrapper				mDraftHideable;
	protected SimpleAdapterEmptyChecker				mAdapterEmptyChecker = new SimpleAdapterEmptyChecker();
	
	private ListFilterItemsCreatorImpl				mFilterItemsCreator;
	private NoResultTextProvider					mNoResultTextProvider;
	private AdapterUpdaterCreator<?, ?>				mAdapterUpdaterCreator;
	private List<CustomFields>						mListCustomFields;
	
	public abstract String onGetLoadEventCode();
	
	protected abstract SetBaseAdapter<T> onCreateSetAdapter();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(mTextViewTitle != null && TextUtils.isEmpty(mTextViewTitle.getText())){
			// a list that gives itself no title is titled by its function
			setTitle(FunUtils.getFunName(this));
		}
		mPullToRefreshPlugin.setPullToRefreshListener(this);
		mPullToRefreshPlugin.setOnLoadMoreListener(this);
		mPullToRefreshPlugin.addPullToRefreshStatusListener(this);
		mPullToRefreshPlugin.setAdapterEmptyChecker(mAdapterEmptyChecker);
		
		mFilterItemsCreator = new ListFilterItemsCreatorImpl(this);
		mFilterItemsCreator.createListFilterItems();
		
		String addText = getAddText();
		if(!TextUtils.isEmpty(addText) && getTabButtonAdapter() != null){
			getTabButtonAdapter().addItem(new TabButtonAdapter.TabButtonInfo(addText, 0));
		}
		if(isListCustomFields()){
			CustomFieldsManager.getInstance().requestCustomFields(WUtils.getFunId(this), 
					getIntent().getStringExtra("templateId"), this, this);
		}
		updateNoResultText();
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter adapter = new SectionAdapter();
		if(getFunctionConfiguration().hasDraft()){
			mDraftAdapter = onCreateDraftAdapter();
			if(mDraftAdapter != null){
				if(mDraftAdapter instanceof SimpleItemAdapter){
					((SimpleItemAdapter<?>)mDraftAdapter).setIsDraft(true).setActivity(this);
				}
				BaseAdapter draftAdapter = mDraftAdapter;
				for(DraftAdapterWrapPlugin p : getPlugins(DraftAdapterWrapPlugin.class)){
					draftAdapter = p.onWrapDraftAdapter(draftAdapter);
				}
				mDraftHideable = new HideableAdapterWrapper(draftAdapter);
				mAdapterEmptyChecker.addCheckAdapter(mDraftHideable);
				adapter.addSection(mDraftHideable);
			}
		}
		mSetAdapter = onCreateSetAdapter();
		if(mSetAdapter instanceof SimpleItemAdapter){
			((SimpleItemAdapter<?>)mSetAdapter).setActivity(this);
		}
		BaseAdapter setAdapter = mSetAdapter;
		for(SetAdapterWrapPlugin p : getPlugins(SetAdapterWrapPlugin.class)){
			setAdapter = p.onWrapSetAdapter(setAdapter);
		}
		mAdapterEmptyChecker.addCheckAdapter(setAdapter);
		adapter.addSection(setAdapter);
		return adapter;
	}
	
	/**
	 * The adapter of the function's drafts; by default none.
	 */
	@SuppressWarnings("rawtypes")
	protected SetBaseAdapter onCreateDraftAdapter() {
		return null;
	}
	
	public SetBaseAdapter<T> getSetAdapter(){
		return mSetAdapter;
	}
	
	public SimpleAdapterEmptyChecker getAdapterEmptyChecker(){
		return mAdapterEmptyChecker;
	}
	
	/**
	 * The delete button of a record kept on the phone (its tag): after a yes, the kept record is
	 * deleted and leaves the list.
	 */
	public void setDeleteClickListener(View v){
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Object tag = view.getTag();
				if(tag instanceof IDObject){
					showYesNoDialog(R.string.dialog_delete_msg, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String id = ((IDObject)tag).getId();
							OfflineManager.getInstance().deleteUploadData(getParentFunId(), id, null);
							mSetAdapter.removeItemById(id);
						}
					});
				}
			}
		});
	}
	
	public FunctionConfiguration getFunctionConfiguration(){
		return FunctionManager.getFunctionConfiguration(WUtils.getFunId(this));
	}
	
	public String getParentFunId(){
		return WUtils.getParentFunId(this);
	}
	
	/**
	 * The screen's request values: its HttpParamActivityPlugins' (the filter items among them),
	 * then its own (onBuildHttpValues).
	 */
	public HashMap<String, String> buildHttpValues(){
		HashMap<String, String> values = WUtils.buildHttpValuesByPlugin(this);
		onBuildHttpValues(values);
		return values;
	}
	
	public void onBuildHttpValues(HashMap<String, String> values){
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onPullDownToRefresh() {
		loadDrafts();
		if(onGetLoadEventCode() == null){
			// no request of its own (an offline list): the reports kept for sending, as the
			// screen's offline data plugins read them
			List<T> kept = new java.util.ArrayList<T>();
			for(OfflineListItemActivityPlugin.SimpleOfflineUploadDataHandlePlugin<?> p
					: getPlugins(OfflineListItemActivityPlugin.SimpleOfflineUploadDataHandlePlugin.class)){
				kept.addAll((List<T>) p.readOfflineUploadDatas(buildHttpValues()));
			}
			mSetAdapter.replaceAll(kept);
			completeRefresh();
			updateNoResultText();
			return;
		}
		pushEventRefresh(onGetLoadEventCode(), buildHttpValues());
	}
	
	@Override
	public void onPullUpToRefresh() {
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		if(onGetLoadEventCode() != null){
			pushEventLoad(onGetLoadEventCode(), buildHttpValues());
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onOneRefreshEventEnd(Event event) {
		if(event.isSuccess()){
			List<T> list = event.findReturnParam(List.class);
			mSetAdapter.replaceAll(list == null ? Collections.<T>emptyList() : list);
		}
	}
	
	@Override
	public void onRefreshEventEnd(Event event) {
		updateNoResultText();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onBottomLoadEventEnd(Event event) {
		if(event.isSuccess()){
			List<T> list = event.findReturnParam(List.class);
			if(list != null){
				mSetAdapter.addAll(list);
			}
		}
	}
	
	@Override
	public void onPullUpLoadEventEnd(Event event) {
	}
	
	/**
	 * Reads the function's drafts into the draft adapter (a DraftLoadListPlugin of the app may
	 * read them its own way).
	 */
	@SuppressWarnings("unchecked")
	protected void loadDrafts(){
		if(mDraftAdapter == null){
			return;
		}
		for(DraftManager.DraftLoadPreActivityPlugin p : getPlugins(DraftManager.DraftLoadPreActivityPlugin.class)){
			p.onPreLoadDrafts(this);
		}
		Collection<? extends BaseItem> drafts = null;
		for(DraftManager.DraftLoadListPlugin p : com.garbenor.core.XApplication.getManagers(DraftManager.DraftLoadListPlugin.class)){
			drafts = p.onLoadDrafts(this);
			if(drafts != null){
				break;
			}
		}
		if(drafts == null){
			FunctionConfiguration fc = getFunctionConfiguration();
			Class<? extends BaseItem> draftClass = fc.getDraftClass();
			DraftHandler handler = fc.createDraftHandler();
			if(draftClass != null && handler != null){
				drafts = handler.readDrafts(draftClass);
			}
		}
		mDraftAdapter.replaceAll(drafts == null ? Collections.emptyList() : drafts);
	}
	
	public void setNoResultTextProvider(NoResultTextProvider provider){
		mNoResultTextProvider = provider;
		updateNoResultText();
	}
	
	protected CharSequence onBuildNoResultText(){
		return mNoResultTextProvider == null ? null : mNoResultTextProvider.onBuildNoResultText(this);
	}
	
	private void updateNoResultText(){
		if(mPullToRefreshPlugin != null){
			CharSequence text = onBuildNoResultText();
			if(text != null){
				setNoResultText(text);
			}
		}
	}
	
	public void setAdapterUpdaterCreator(AdapterUpdaterCreator<?, ?> creator){
		mAdapterUpdaterCreator = creator;
	}
	
	@SuppressWarnings("unchecked")
	public <A, B> AdapterUpdaterCreator<A, B> getAdapterUpdaterCreator(){
		return (AdapterUpdaterCreator<A, B>)mAdapterUpdaterCreator;
	}
	
	/**
	 * Whether the rows show the function's custom field names (they are loaded with the list).
	 */
	public boolean isListCustomFields(){
		return false;
	}
	
	/**
	 * The function's custom fields, once loaded (else null).
	 */
	public List<CustomFields> getListCustomFields(){
		return mListCustomFields;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == CustomFieldsManager.getEventCode() && event.isSuccess()){
			CustomFieldsGroup group = event.findReturnParam(CustomFieldsGroup.class);
			if(group != null){
				mListCustomFields = group.mCustomFields;
				mSetAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The text of the add button (none: no button): by default the function's fill text when it
	 * has a fill screen.
	 */
	protected String getAddText(){
		FunctionConfiguration fc = getFunctionConfiguration();
		if(getFillActivityClass(new Bundle()) == null){
			return null;
		}
		CharSequence text = fc.getFillText(true);
		return text == null ? null : text.toString();
	}
	
	/**
	 * The text of an add row above the records (none by default).
	 */
	protected String getAddAdapterText(){
		return null;
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo item) {
		super.onTabButtonClicked(item);
		String addText = getAddText();
		if(!TextUtils.isEmpty(addText) && addText.equals(item.getName())){
			launchFillActivity();
		}
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item == null){
			return;
		}
		if(mDraftAdapter != null && mDraftAdapter.getAllItem().contains(item)){
			if(item instanceof BaseItem){
				launchDraftFillActivity((BaseItem)item);
			}
			return;
		}
		if(mSetAdapter.getAllItem().contains(item)){
			@SuppressWarnings("unchecked")
			T t = (T)item;
			if(WUtils.isOfflineMode(this) && isKeptOffline(t)){
				onLaunchOfflineModifyActivity(t);
			}else{
				launchDetailActivity(t);
			}
		}
	}
	
	/**
	 * The record is one kept on the phone to be sent (an OfflineListItemActivityPlugin of the screen
	 * holds its upload data).
	 */
	private boolean isKeptOffline(T item){
		if(item instanceof BaseItem){
			for(OfflineListItemActivityPlugin p : getPlugins(OfflineListItemActivityPlugin.class)){
				if(p.getOfflineUploadData((BaseItem)item) != null){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Opens the fill screen again, offline, for a record kept on the phone ("data": the record).
	 */
	protected void onLaunchOfflineModifyActivity(T item){
		Bundle bundle = new Bundle();
		if(item instanceof Serializable){
			bundle.putSerializable("data", (Serializable)item);
		}
		bundle.putBoolean("offline", true);
		launchFillActivityClass(bundle);
	}
	
	/**
	 * Opens the record's detail screen with its id and the record ("data").
	 */
	protected void launchDetailActivity(T item){
		Bundle bundle = new Bundle();
		if(item instanceof IDObject){
			bundle.putString("id", ((IDObject)item).getId());
		}
		if(item instanceof Serializable){
			bundle.putSerializable("data", (Serializable)item);
		}
		Class<?> cls = getDetailActivityClass(bundle);
		if(cls != null){
			getFunctionConfiguration().launchActivity(this, cls, bundle);
		}
	}
	
	protected Class<?> getDetailActivityClass(Bundle bundle){
		return getFunctionConfiguration().getDetailTabActivityClass();
	}
	
	protected Class<?> getFillActivityClass(){
		return getFunctionConfiguration().getFillActivityClass();
	}
	
	protected Class<?> getFillActivityClass(Bundle bundle){
		return getFillActivityClass();
	}
	
	protected void onInitLaunchFillActivityBundle(Bundle bundle){
	}
	
	public void launchFillActivity(){
		launchFillActivityClass(new Bundle());
	}
	
	/**
	 * Opens the fill screen of a draft ("draft": the draft, "templateId": its template).
	 */
	public void launchDraftFillActivity(BaseItem item){
		Bundle bundle = new Bundle();
		bundle.putSerializable("draft", item);
		if(!TextUtils.isEmpty(item.templet_id)){
			bundle.putString("templateId", item.templet_id);
		}
		for(LaunchDraftFillActivityBundlePlugin p : getPlugins(LaunchDraftFillActivityBundlePlugin.class)){
			p.onHandleLaunchDraftFillActivityBundle(bundle);
		}
		launchFillActivityClass(bundle);
	}
	
	public void launchFillActivityClass(Bundle bundle){
		onInitLaunchFillActivityBundle(bundle);
		FunctionConfiguration fc = getFunctionConfiguration();
		fc.onInitLaunchFillActivityIntent(bundle);
		Class<?> cls = getFillActivityClass(bundle);
		if(cls != null){
			fc.launchActivity(this, cls, bundle);
		}
	}
	
	@Override
	public Collection<FilterItem> getAllFilterItems() {
		return mFilterItemsCreator.getAllFilterItems();
	}
	
	/**
	 * Clears the filter items and makes them again (their data gone).
	 */
	public void resetFilterItems(){
		mFilterItemsCreator.resetFilterItems();
		mFilterItemsCreator.createListFilterItems();
	}
	
	/**
	 * Sets the data chosen on the find screen on the filter items and loads the list again.
	 */
	@Override
	public void refresh(HashMap<String, DataContext> filterDatas) {
		for(FilterItem fi : getAllFilterItems()){
			fi.setCurrentFilterData(filterDatas == null ? null : filterDatas.get(fi.getId()));
		}
		startRefreshCancelPre();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == FindStyle.RequestCode_Find && resultCode == RESULT_OK && data != null){
			refresh((HashMap<String, DataContext>)data.getSerializableExtra(FindStyle.Extra_FilterData));
		}
	}
}
