/*
 * Builds a search screen for a plan's people and clients and returns the tapped row to its caller.
 * onCreate wires one load to two list sections: users feed the plugin's main adapter, and clients
 * are filled by a status listener on the same pull-to-refresh plugin. Each section's head follows
 * its list through an item observer, and no-result shows only when both lists are empty. The
 * caller reads the result's User, its id, name and is_edit, to open that user's plan.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.CheckNoResultItemObserver;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimpleAdapterEmptyChecker;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonImplementation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.ClearAdapterWhenTextEmptyTextWacher;
import com.garbenor.waiqing.ui.EditTextHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.HideableItemObserver;
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.SearchBarTitleActivityPlugin;
import com.garbenor.waiqing.ui.SimpleSetAdapterPullToRefreshStatusListener;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.clientvisit.SearchPeopleAndClientActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

/**
 * Search of a plan's people and clients: one request (its code and path come in the "code" and
 * "url" extras) answers the users under "user" and the clients under "cli", shown in two headed
 * sections. A tapped row goes back as the result ("result", a DataContext holding the item),
 * unless an item click plugin handed in by the caller takes it.
 */
public class PlanSearchActivity extends PullToRefreshActivity {

	public static final String Extra_Code = "code";
	public static final String Extra_Url = "url";
	public static final String Extra_ShowUserName = "show_user_name";

	private UserAdapter mUserAdapter;
	private ClientAdapter mClientAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pull-down refresh is off; lists load from the typed search text instead.
		disableRefresh();

		String code = getIntent().getStringExtra(Extra_Code);
		// Without a code no runner is registered, so the load event set below has nothing to run.
		if(!TextUtils.isEmpty(code)){
			mEventManager.registerEventRunner(code, new SimpleGetListRunner(getIntent().getStringExtra(Extra_Url), User.class)
					.jsonListKey("user").addListItemClass("cli", Client.class));
		}

		findViewById(R.id.btnSearch).setVisibility(View.GONE);
		EditText et = (EditText) findViewById(R.id.etSearch);
		// Plan type 3 gets the client-search hint; any other type gets the general one.
		if(WUtils.getPlanType(this) == 3){
			et.setHint(R.string.visit_plan_search_client_hint);
		}else{
			et.setHint(R.string.visit_plan_search_hint);
		}
		setNoResultTextId(R.string.search_no_result);

		registerPlugin(new InputHttpValueActivityPlugin());
		registerPlugin(new EditTextHttpParamActivityPlugin(et));
		// mUserAdapter and mClientAdapter are only assigned in onCreateAdapter, so this line and
		// those below need it to have run during super.onCreate.
		et.addTextChangedListener(new ClearAdapterWhenTextEmptyTextWacher(mClientAdapter));
		registerPlugin(new SearchBarTitleActivityPlugin());

		// The user adapter is the plugin's main list; the typed text and the other plugins' HTTP
		// params go into each load.
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mUserAdapter)
			.setLoadEventCode(code)
			.setSearchEditText(et)
			.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(this)));
		// The client adapter is not the plugin's own adapter, so it is filled from the load
		// through this listener.
		mPullToRefreshPlugin.addPullToRefreshStatusListener(
				new SimpleSetAdapterPullToRefreshStatusListener(mClientAdapter, 1));
		// The plugin's own checks only watch the user list, so client changes must also re-check
		// the no-result view.
		mClientAdapter.registerItemObserver(new CheckNoResultItemObserver(mPullToRefreshPlugin));
		// Counts as empty only when both users and clients are empty, e.g. 0 users and 2 clients
		// still shows the list.
		mPullToRefreshPlugin.setAdapterEmptyChecker(new SimpleAdapterEmptyChecker(mUserAdapter)
			.addCheckAdapter(mClientAdapter));
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.search_title_activity;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sa = new SectionAdapter();
		SearchPeopleAndClientActivity.HeadAdapter headAdapter = new SearchPeopleAndClientActivity.HeadAdapter(R.string.employee);
		sa.addSection(headAdapter);
		sa.addSection(mUserAdapter = new UserAdapter());
		// The "employee" head is hidden while the user list has no items; the client head below
		// works the same way.
		mUserAdapter.registerItemObserver(new HideableItemObserver(headAdapter));

		headAdapter = new SearchPeopleAndClientActivity.HeadAdapter(R.string.customer);
		sa.addSection(headAdapter);
		// Client rows show the visiting user's name unless the caller passes false.
		sa.addSection(mClientAdapter = new ClientAdapter(getIntent().getBooleanExtra(Extra_ShowUserName, true)));
		mClientAdapter.registerItemObserver(new HideableItemObserver(headAdapter));
		return sa;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// Rows that are IDObjects, as User and Client are, end the screen with RESULT_OK.
		if(item instanceof IDObject){
			IDObject idObj = (IDObject)item;
			// The DataContext's id is the item's id, and the item itself rides along for
			// dc.getItem.
			DataContext dc = new DataContext(idObj.getId());
			dc.setItem(idObj);
			Intent intent = new Intent();
			intent.putExtra("result", dc);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * A user found: may the searcher edit the user's plan (is_edit).
	 */
	@JsonImplementation(idJsonKey="uid,id")
	public static class User extends IDObject {

		private static final long serialVersionUID = 1L;

		public String name;
		/**
		 * Defaults to true; PlanListMultiLevelActivityPlugin passes it to checkEdit after a user
		 * is chosen.
		 */
		public boolean is_edit = true;

		public User(String id) {
			super(id);
		}
	}

	/**
	 * A client found, with the user who visits it.
	 */
	@JsonImplementation(idJsonKey="cli_id")
	public static class Client extends IDObject {

		private static final long serialVersionUID = 1L;

		public String name;
		public String uid;
		public String user_name;

		public Client(String id) {
			super(id);
		}
	}

	/**
	 * Users are read from the "user" list of the response.
	 */
	private static class UserAdapter extends SetBaseAdapter<User> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row gets its view holder as a tag; recycled rows reuse it.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.planvisit_adapter_search_user);
				convertView.setTag(new SimpleViewHolder(convertView));
			}
			SimpleViewHolder svh = (SimpleViewHolder)convertView.getTag();
			User u = (User) getItem(position);
			// The avatar is looked up by the user's id.
			svh.setUserAvatar(R.id.ivAvatar, u.getId());
			svh.setText(R.id.tvName, u.name);
			return convertView;
		}
	}

	/**
	 * Clients are read from the "cli" list of the response.
	 */
	private static class ClientAdapter extends SetBaseAdapter<Client> {

		private final boolean mShowUserName;

		public ClientAdapter(boolean showUserName) {
			mShowUserName = showUserName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.planvisit_adapter_search_company);
				convertView.setTag(new SimpleViewHolder(convertView));
			}
			SimpleViewHolder svh = (SimpleViewHolder)convertView.getTag();
			Client c = (Client) getItem(position);
			svh.setText(R.id.tvName, c.name);
			// When the user name is hidden, tvVisitPeople is left untouched.
			if(mShowUserName){
				svh.setText(R.id.tvVisitPeople, c.user_name);
			}
			return convertView;
		}
	}
}
