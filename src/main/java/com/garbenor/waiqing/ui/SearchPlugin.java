/*
 * Runs a user search inside an activity's layout as a pull-to-refresh plugin. A click on the
 * search button reads the trimmed text and pushes an event built through SearchInterface. Each
 * result list, first page or later page, passes through every FilterItemsPlugin the activity holds
 * before reaching the adapter. The search panel is shown when results arrive and hidden on blank
 * input or back. The adapter is built only on the first click, and the pull-to-refresh hooks do
 * nothing.
 */
package com.garbenor.waiqing.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.garbenor.common.SimpleFrameLayoutContentStatusViewProvider;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.common.pulltorefresh.SimpleAdapterCreator;
import com.garbenor.common.pulltorefresh.SimpleAdapterEmptyChecker;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ContentStatusViewProvider;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_core.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class SearchPlugin extends PullToRefreshPlugin<BaseActivity>
						implements View.OnClickListener{
	
	/**
	 * Supplies the event code, the request parameters and the adapter; the first search and each
	 * load-more call the first two with the same stored text.
	 */
	public interface SearchInterface{
		String getSearchEventCode();
		HashMap<String, String> buildSearchValues(String value);
		BaseUserAdapter createSearchAdapter();
	}
	
	protected FrameLayout mViewSearch;
	protected ListView mListViewSearch;
	protected EditText mEditText;
	protected BaseUserAdapter mSearchAdapter;
	protected AdapterView.OnItemClickListener mOnItemClickListener;
	protected SearchInterface mSearchInterface;
	protected SimpleAdapterEmptyChecker mAdapterEmptyChecker;
	protected String mSearchText;
	
	/**
	 * The empty checker is registered here while it holds no adapter; the search adapter is added
	 * to it on the first click.
	 */
	public SearchPlugin(SearchInterface searchInterface){
		setIsScrollToFirstItemWhenClickTitle(false);
		mAdapterEmptyChecker = new SimpleAdapterEmptyChecker();
		setAdapterEmptyChecker(mAdapterEmptyChecker);
		
		mSearchInterface = searchInterface;
	}
	
	@Override
	public SearchPlugin setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
		mOnItemClickListener = onItemClickListener;
		return this;
	}
	
	@Override
	public void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		
		mEditText = (EditText)activity.findViewById(R.id.etSearch);
		// Layouts without etSearch get no wiring at all; otherwise lvSearch, viewSearch and
		// btnSearch must exist.
		if(mEditText != null){
			mListViewSearch = (ListView)activity.findViewById(R.id.lvSearch);
			mListViewSearch.setOnItemClickListener(mOnItemClickListener);
			mListViewSearch.setDivider(null);
			
			// mViewSearch is only assigned in onCreateContentStatusViewProvider, run here by the
			// first getContentStatusViewProvider.
			getContentStatusViewProvider();
			// Starts hidden and is shown only once search results arrive.
			mViewSearch.setVisibility(View.GONE);

			activity.findViewById(R.id.btnSearch).setOnClickListener(this);
			activity.setIsEditTextClickOutSideSwallowTouch(false);
			activity.registerEditTextForClickOutSideHideIMM(mEditText);
			SystemUtils.filterEnterKey(mEditText);
		}
	}

	@Override
	protected ContentStatusViewProvider onCreateContentStatusViewProvider() {
		mViewSearch = (FrameLayout)mActivity.findViewById(R.id.viewSearch);
		return new SimpleFrameLayoutContentStatusViewProvider(mViewSearch);
	}
	
	public EditText getEditText(){
		return mEditText;
	}
	
	/**
	 * Searches as the user types (FastSearchPlugin: once the typing rests).
	 */
	public SearchPlugin setFastSearch(){
		mActivity.registerPlugin(new FastSearchPlugin(mActivity, mEditText));
		return this;
	}
	
	public BaseUserAdapter getSearchAdapter(){
		return mSearchAdapter;
	}
	
	@Override
	protected void createAdapter() {
		super.createAdapter();
		if(mEndlessAdapter != null){
			setAdapter(mEndlessAdapter);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnSearch){
			if(mEditText != null){
				// A non-null mAdapterCreator marks that the adapter was built, so later clicks
				// reuse the same adapter.
				if(mAdapterCreator == null){
					mSearchAdapter = mSearchInterface.createSearchAdapter();
					mAdapterCreator = new SimpleAdapterCreator(mActivity, mSearchAdapter);
					mAdapterEmptyChecker.addCheckAdapter(mSearchAdapter);
					createAdapter();
				}
				// For example, "  Ann " is stored as "Ann"; text of only spaces becomes empty.
				mSearchText = mEditText.getText().toString().trim();
				cancelRefresh();
				if(TextUtils.isEmpty(mSearchText)){
					// Blank input hides the panel instead of sending a request.
					searchBack();
				}else{
					Event e = mActivity.pushEvent(mSearchInterface.getSearchEventCode(), 
							mSearchText,mSearchInterface.buildSearchValues(mSearchText));
					// Registering the event routes its result to onRefreshEventEnd.
					addRefreshEvent(e);
				}
			}
		}
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter XEndlessAdapter) {
		super.onStartLoadMore(XEndlessAdapter);
		// Uses the stored mSearchText, not the current field text, so each page matches the query
		// last submitted.
		pushEventLoad(mSearchInterface.getSearchEventCode(), 
			mSearchText,mSearchInterface.buildSearchValues(mSearchText),getXHttpPagination());
	}
	
	@Override
	protected void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		mViewSearch.setVisibility(View.VISIBLE);
		// Each filter receives the previous filter's output, in the order getPlugins returns them.
		Collection<BaseUser> users = event.findReturnParam(List.class);
		for(BaseUserMultiLevelActivity.FilterItemsPlugin<BaseUser> filter : ((BaseActivity) mActivity)
				.getPlugins(BaseUserMultiLevelActivity.FilterItemsPlugin.class)){
			users = filter.onFilterItems(users);
		}
		// A new search replaces earlier results; later pages are appended with addAll in
		// onBottomLoadEventEnd.
		mSearchAdapter.replaceAll(users);
		
        mActivity.getBaseScreen().dismissAllXProgressDialog();
	}

    @Override
    protected void onBottomLoadEventEnd(Event event) {
        super.onBottomLoadEventEnd(event);
        Collection<BaseUser> users = event.findReturnParam(List.class);
        for(BaseUserMultiLevelActivity.FilterItemsPlugin<BaseUser> filter : ((BaseActivity) mActivity)
                .getPlugins(BaseUserMultiLevelActivity.FilterItemsPlugin.class)){
            users = filter.onFilterItems(users);
        }
        mSearchAdapter.addAll(users);
    }
	
	@Override
	public boolean onBackPressed() {
		// Back closes a visible search panel first and is consumed; otherwise it goes to the
		// parent.
		if(isSearchShowing()){
			searchBack();
			return true;
		}else{
			return super.onBackPressed();
		}
	}
	
	public void searchBack(){
		mViewSearch.setVisibility(View.GONE);
	}
	
	public boolean isSearchShowing(){
		// The null check lets this return false when the layout had no etSearch.
		return mViewSearch != null && mViewSearch.getVisibility() == View.VISIBLE;
	}

	@Override
	public void invalidateViews() {
		// The search list is redrawn only while its panel is visible.
		if(mViewSearch.getVisibility() == View.VISIBLE){
			mListViewSearch.invalidateViews();
		}
	}
	
	@Override
	public ListView getListView() {
		return mListViewSearch;
	}

	/**
	 * Searches start only from the button, so the refresh hooks are empty and the plugin never
	 * reports refreshing or disabled.
	 */
	@Override
	public void onStartRefreshImpl() {
	}
	@Override
	public boolean isRefreshing() {
		return false;
	}
	@Override
	public boolean isRefreshDisabled() {
		return false;
	}
	@Override
	public void completeRefresh() {
	}
	@Override
	public void disableRefresh() {
	}
	@Override
	public void enableRefresh() {
	}
}
