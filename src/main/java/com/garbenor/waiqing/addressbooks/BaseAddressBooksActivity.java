package com.garbenor.waiqing.addressbooks;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_core.R;

/**
 * An address book: its entries (getLoadEventCode loads them) under a search bar, with an add and a
 * search button the subclass answers in onClick.
 */
public abstract class BaseAddressBooksActivity<T extends BaseUser> extends PullToRefreshActivity implements View.OnClickListener{

	protected SetBaseAdapter<T> mAdbAdapter;

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = getIntent().getStringExtra("name");
		ba.mActivityLayoutId = R.layout.adb_activity;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.btnAdd).setOnClickListener(this);
		findViewById(R.id.btnSearch).setOnClickListener(this);
		// a list asks with the request values its screen was opened with (a client's contacts: cli_id)
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdbAdapter).setLoadEventCode(getLoadEventCode())
				.setLoadEventParamProvider(new SimplePullToRefreshPlugin.LoadEventParamProvider() {
					@Override
					public Object buildLoadEventParam(SimplePullToRefreshPlugin plugin) {
						return ActivityValueTransfer.getInputHttpMapValue(BaseAddressBooksActivity.this);
					}
				}));
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return mAdbAdapter = onCreateSetAdapter();
	}

	public abstract String getLoadEventCode();

	protected abstract SetBaseAdapter<T> onCreateSetAdapter();

	@Override
	public void onClick(View v) {
	}

	/**
	 * An entry of an address book: a person with a name.
	 */
	public static class BaseAdb extends BaseUser{

		private static final long serialVersionUID = 1L;

		public BaseAdb(String id) {
			super(id);
		}
	}

	/**
	 * The entries' rows, drawn by getAdbView.
	 */
	public static abstract class BaseAdbAdapter<T extends BaseUser> extends SetBaseAdapter<T>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getAdbView(position, convertView, parent);
		}

		protected abstract View getAdbView(int position, View convertView, ViewGroup parent);
	}
}
