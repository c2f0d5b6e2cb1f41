/*
 * Loads the internal address book's colleagues through pull-to-refresh and narrows the shown rows
 * as the search text changes. onCreateAdapter wraps a ColleagueAdapter in a FilterAdapterWrapper
 * and binds an EditTextNameItemFilter to the search field. Each edit makes the wrapper run the
 * filter again. onCreate registers the list request and gives the same ColleagueAdapter to the
 * refresh plugin, so loaded users fill the adapter that the filter wraps. Tapping a user opens a
 * single chat with that user.
 */
package com.garbenor.waiqing.addressbooks;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.FilterAdapterWrapper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_core.R;

/**
 * Searches the colleagues of the internal address book by name as the user types; a colleague opens
 * the chat with him.
 */
public class InternalAddressBooksSearchActivity extends PullToRefreshActivity{

	private ColleagueAdapter mAdapter;

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.search;
		ba.mActivityLayoutId = R.layout.adb_activity_search;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The runner sits under the same code the plugin loads with, so the plugin's requests are
		// answered by it, and each entry is parsed as a BaseUser.
		mEventManager.registerEventRunner(URLUtils.InternalAddressBooks,
				new SimpleGetListRunner(URLUtils.InternalAddressBooks, BaseUser.class));
		// mAdapter is set only in onCreateAdapter, so it must have run before this line; otherwise
		// the plugin gets null.
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdapter)
				.setLoadEventCode(URLUtils.InternalAddressBooks));
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// The inner adapter holds every loaded user, and the wrapper shows only those the item
		// filter keeps.
		FilterAdapterWrapper fa = new FilterAdapterWrapper(mAdapter = new ColleagueAdapter());
		EditText et = (EditText)findViewById(R.id.etSearch);
		SystemUtils.filterEnterKey(et);
		fa.addItemFilter(new EditTextNameItemFilter(fa, et));
		return fa;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// Only BaseUser items open a chat; any other item gets only the base handling.
		if(item instanceof BaseUser){
			BaseUser user = (BaseUser)item;
			ActivityType.launchChatActivity(this, ActivityType.Single, user.getId(), user.getName());
		}
	}

	/**
	 * Keeps the entries whose name holds the text typed in the edit text; an empty text keeps all.
	 */
	public static class EditTextNameItemFilter implements FilterAdapterWrapper.ItemFilter, TextWatcher{

		private final FilterAdapterWrapper mAdapter;
		private final EditText mEditText;

		public EditTextNameItemFilter(FilterAdapterWrapper adapter, EditText et){
			mAdapter = adapter;
			mEditText = et;
			et.addTextChangedListener(this);
		}

		@Override
		public boolean isKeep(Object item) {
			// The text is trimmed and both sides are lowercased. Typing " Li " keeps a user named
			// "Alice", because "alice" contains "li".
			String text = mEditText.getText().toString().trim();
			if(TextUtils.isEmpty(text)){
				return true;
			}
			// When the text is not empty, items that are not BaseUser and users with a null name
			// are dropped.
			String name = item instanceof BaseUser ? ((BaseUser)item).getName() : null;
			return name != null && name.toLowerCase().contains(text.toLowerCase());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// This runs after every edit, so the filter runs again on each keystroke, and clearing
			// the field shows every row again.
			mAdapter.notifyFilterChanged();
		}
	}

	private static class ColleagueAdapter extends SetBaseAdapter<BaseUser>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and only a new one is inflated.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adb_adapter_client);
			}
			BaseUser user = (BaseUser)getItem(position);
			((TextView)convertView.findViewById(R.id.tvName)).setText(user.getName());
			((TextView)convertView.findViewById(R.id.tvInfo)).setText(user.getInfo());
			return convertView;
		}
	}
}
