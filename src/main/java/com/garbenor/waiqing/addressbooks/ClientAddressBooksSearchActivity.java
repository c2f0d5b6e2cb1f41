/*
 * Searches the client contacts by name: it registers the same list request as
 * ClientAddressBooksActivity, loads results into an AdbAdapter wrapped by a name filter driven by
 * etSearch, and opens the contact detail screen on tap. mAdapter is assigned only inside
 * onCreateAdapter, so onCreate relies on super.onCreate having already called onCreateAdapter
 * before it uses mAdapter.
 */
package com.garbenor.waiqing.addressbooks;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.garbenor.adapter.FilterAdapterWrapper;
import com.garbenor.common.CheckNoResultItemObserver;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.AnimatableAdapterWrapper;
import com.garbenor.waiqing.addressbooks.ClientAddressBooksActivity.Adb;
import com.garbenor.waiqing.addressbooks.ClientAddressBooksActivity.AdbAdapter;
import com.garbenor.waiqing.addressbooks.InternalAddressBooksSearchActivity.EditTextNameItemFilter;
import com.garbenor.waiqing.ui.clientmanage.ClientManageContactsDetailActivity;
import com.garbenor.waiqing_core.R;

public class ClientAddressBooksSearchActivity extends PullToRefreshActivity{

	private AdbAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setNoResultText(getString(R.string.client_adb_no_result));
		// After the item set changes, this observer checks whether the no-result text should be
		// shown.
		mAdapter.registerItemObserver(new CheckNoResultItemObserver(mPullToRefreshPlugin));
		
		mEventManager.registerEventRunner("/message/contactlist", 
				ClientAddressBooksActivity.createGetListRunner());
		
		// The plugin runs the "/message/contactlist" load and fills mAdapter, the inner adapter,
		// so loaded items still pass through the name filter.
		registerPlugin(new SimplePullToRefreshPlugin(
				mPullToRefreshPlugin, mAdapter).setLoadEventCode("/message/contactlist"));
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.search;
		ba.mActivityLayoutId = R.layout.adb_activity_search;
		ba.mAddBackButton = true;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// Wrapping order is AdbAdapter inside the filter inside the animation wrapper, so
		// filtering works on the loaded list and the animation sees only matching rows.
		FilterAdapterWrapper fa = new FilterAdapterWrapper(mAdapter = new AdbAdapter());
		
		EditText et = (EditText) findViewById(R.id.etSearch);
		// The search field is given the Enter-key filter from SystemUtils.
		SystemUtils.filterEnterKey(et);
		fa.addItemFilter(new EditTextNameItemFilter(fa,
				(EditText) findViewById(R.id.etSearch)));
		return new AnimatableAdapterWrapper(fa);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof Adb){
			SystemUtils.launchIDActivity(this, ClientManageContactsDetailActivity.class,
					((Adb)item).getId());
		}
	}
	
}
