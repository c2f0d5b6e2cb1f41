package com.garbenor.waiqing.ui.a.pulltorefresh;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.common.pulltorefresh.SimpleAdapterEmptyChecker;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.EditTextHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The search of a list screen (layout with the search box R.id.etSearch and the list R.id.prlv):
 * the box's text (as "keyword", with the screen's other request values) is searched at the
 * provider's URL as the user types, and the items found fill the provider's adapter. While the
 * box is empty nothing is searched and the list shows the history, when the provider keeps one
 * (a table of saveHistory's items, the last saved first), else nothing.
 */
public class SearchActivityPlugin<T> extends ActivityPlugin<PullToRefreshActivity>
		implements PullToRefreshPlugin.PullDownToRefreshPlugin{

	public static interface SearchProvider<T>{
		/** The adapter of the items found, or of the history (history true). */
		public SetBaseAdapter<T> onCreateSetAdapter(boolean history);

		public String getUrl();

		/** The table of the history, null for none. */
		public String getHistoryTable();
	}

	/**
	 * What the history keeps for an item.
	 */
	public static interface SaveWrapper{
		public IDObject getWrapItem();
	}

	public static interface SaveWrapperCreator{
		public SaveWrapper onCreateSaveWrapper(IDObject obj);
	}

	private final SearchProvider<T>	mSearchProvider;
	private final Class<T>			mItemClass;
	private SaveWrapperCreator		mSaveWrapperCreator;
	private EditText				mEditText;
	private SetBaseAdapter<T>		mSearchAdapter;
	private SetBaseAdapter<T>		mHistoryAdapter;

	public SearchActivityPlugin(SearchProvider<T> provider, Class<T> itemClass){
		mSearchProvider = provider;
		mItemClass = itemClass;
	}

	public SearchActivityPlugin<T> setSaveWrapperCreator(SaveWrapperCreator creator){
		mSaveWrapperCreator = creator;
		return this;
	}

	public EditText getEditText(){
		return mEditText;
	}

	@Override
	protected void onAttachActivity(PullToRefreshActivity activity) {
		super.onAttachActivity(activity);
		mEditText = (EditText) activity.findViewById(R.id.etSearch);
		View btn = activity.findViewById(R.id.btnSearch);
		String url = mSearchProvider.getUrl();
		AndroidEventManager.getInstance().registerEventRunner(url, new SimpleGetListRunner<T>(url, mItemClass));
		mSearchAdapter = mSearchProvider.onCreateSetAdapter(false);
		if(!TextUtils.isEmpty(mSearchProvider.getHistoryTable())){
			mHistoryAdapter = mSearchProvider.onCreateSetAdapter(true);
		}
		PullToRefreshPlugin<?> plugin = activity.getPullToRefreshPlugin();
		activity.registerPlugin(new EditTextHttpParamActivityPlugin(mEditText));
		final SimplePullToRefreshPlugin search = new SimplePullToRefreshPlugin(plugin, mSearchAdapter)
				.setLoadEventCode(url)
				.setSearchEditText(mEditText)
				.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(activity));
		activity.registerPlugin(search);
		plugin.setAdapterEmptyChecker(new SimpleAdapterEmptyChecker(mSearchAdapter));
		if(btn != null){
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					search.startSearch();
				}
			});
		}
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showAdapter();
			}
		});
		showAdapter();
	}

	/**
	 * The list shows the items found, or the history while the box is empty.
	 */
	private void showAdapter(){
		PullToRefreshPlugin<?> plugin = mActivity.getPullToRefreshPlugin();
		if(isSearchEmpty()){
			mSearchAdapter.clear();
			plugin.hideNoResultView();
			if(mHistoryAdapter != null){
				mHistoryAdapter.replaceAll(readHistory());
				plugin.setAdapter(mHistoryAdapter);
				return;
			}
		}
		if(plugin.getListView() != null && plugin.getListView().getAdapter() != mSearchAdapter){
			plugin.setAdapter(mSearchAdapter);
		}
	}

	private boolean isSearchEmpty(){
		return mEditText == null || TextUtils.getTrimmedLength(mEditText.getText()) == 0;
	}

	@Override
	public PullToRefreshPlugin.PullToRefreshListener onWrapPullDownToRefresh(PullToRefreshPlugin<?> plugin,
			final PullToRefreshPlugin.PullToRefreshListener l) {
		return new PullToRefreshPlugin.PullToRefreshListener() {
			@Override
			public void onPullDownToRefresh() {
				// nothing to search: the history shows
				if(!isSearchEmpty() && l != null){
					l.onPullDownToRefresh();
				}
			}

			@Override
			public void onPullUpToRefresh() {
				if(l != null){
					l.onPullUpToRefresh();
				}
			}
		};
	}

	/**
	 * Keeps the item at the head of the history (as its SaveWrapper, when a creator is set).
	 */
	public void saveHistory(T item){
		String table = mSearchProvider.getHistoryTable();
		if(TextUtils.isEmpty(table) || !(item instanceof IDObject)){
			return;
		}
		IDObject obj = (IDObject) item;
		IDObject save = mSaveWrapperCreator == null ? obj : (IDObject) mSaveWrapperCreator.onCreateSaveWrapper(obj);
		XDB.getInstance().delete(table, save.getId());
		XDB.getInstance().updateOrInsert(table, save);
	}

	@SuppressWarnings("unchecked")
	private List<T> readHistory(){
		List<T> items = new ArrayList<T>();
		List<Object> saved = XDB.getInstance().readAll(mSearchProvider.getHistoryTable(), true);
		if(saved == null){
			return items;
		}
		// saved in order, the last saved last: shown the other way round
		for(int i = saved.size() - 1; i >= 0; i--){
			Object o = saved.get(i);
			Object item = o instanceof SaveWrapper ? ((SaveWrapper) o).getWrapItem() : o;
			if(mItemClass.isInstance(item)){
				items.add((T) item);
			}
		}
		return items;
	}
}
