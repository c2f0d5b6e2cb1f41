/*
 * Runs one search for visited employees and clients by name and shows them in two sections, each
 * under a sticky header tied to its list; tapping a row opens that person's or client's visit
 * records. onCreateAdapter builds the sections and assigns both adapter fields, which onCreate
 * then wires up, so it has to run first. A single runner, registered under the "/index/search"
 * event code but posting to a different path, unwraps the reply's "data" object and fills users
 * and clients from it. The empty check covers both adapters, and the load plugin is bound to the
 * user list.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.adapter.StickyHeader;
import com.garbenor.common.CheckNoResultItemObserver;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimpleAdapterEmptyChecker;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.ClearAdapterWhenTextEmptyTextWacher;
import com.garbenor.waiqing.ui.EditTextHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.HideableItemObserver;
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.SearchBarTitleActivityPlugin;
import com.garbenor.waiqing.ui.SimpleHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.SimpleSetAdapterPullToRefreshStatusListener;
import com.garbenor.waiqing.ui.clientvisit2.PlanSearchActivity.Client2;
import com.garbenor.waiqing.ui.clientvisit2.PlanSearchActivity.User2;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 查看员工开始页面
 *
 */
public class SearchPeopleAndClientActivity extends PullToRefreshActivity{
	
	/**
	 * Both adapter fields are assigned only in onCreateAdapter, and onCreate depends on them being
	 * set.
	 */
	private UserAdapter mUserAdapter;
	private ClientAdapter mClientAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableRefresh();
		
		// The event code and the request path differ; the load plugin below fires the event code,
		// while the runner posts to the path.
		mEventManager.registerEventRunner("/index/search", new SimpleGetListRunner("/api/actual-visit/find-visited-clients-and-users", User2.class){
			@Override
			public void request(RequestParams params, Event event) throws Exception {
				params.setUseJsonStreamer(true);
				// Posts the "name" and "fun_id" parameters as a JSON body; unlike the
				// employee-only search, no page size is sent.
				event.setSuccess(onHandleReturnParam(event, doPost(event, mUrl, params)));
			}
			@Override
			protected boolean onHandleReturnParam(Event event, JSONObject jo) throws Exception {
				return super.onHandleReturnParam(event, jo.getJSONObject("data"));
			}
			
		}.jsonListKey("users").addListItemClass("clienteles", Client2.class));
		
		findViewById(R.id.btnSearch).setVisibility(View.GONE);
		EditText et = (EditText)findViewById(R.id.etSearch);
		// A view type of 3 gets the client search hint; any other value gets the general hint.
		if( WUtils.getViewType(this) == 3){
			et.setHint(R.string.visit_plan_search_client_hint);
		}else{
			et.setHint(R.string.visit_plan_search_hint);
		}
		
		setNoResultTextId(R.string.search_no_result);
		
		registerPlugin(new InputHttpValueActivityPlugin());
		registerPlugin(new EditTextHttpParamActivityPlugin(et).setHttpKey("name"));
		registerPlugin(new SimpleHttpParamActivityPlugin("fun_id", WUtils.getFunId(this)));
		// Clearing the search box empties the client list here, while the load plugin below is
		// bound to the user list.
		et.addTextChangedListener(new ClearAdapterWhenTextEmptyTextWacher(mClientAdapter));
        // Lets changes to the client items recheck the no-result state, since the load plugin
        // itself tracks only mUserAdapter.
        mClientAdapter.registerItemObserver(new CheckNoResultItemObserver(mPullToRefreshPlugin));
        
        registerPlugin(new SearchBarTitleActivityPlugin());
		
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mUserAdapter)
		.setLoadEventCode("/index/search").setSearchEditText(et)
		.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(this)));
		// Registers mClientAdapter with the pull-to-refresh status as well, passing 1 as the
		// listener's second argument.
		mPullToRefreshPlugin.addPullToRefreshStatusListener(
				new SimpleSetAdapterPullToRefreshStatusListener(mClientAdapter, 1));
		
		// The empty check looks at mClientAdapter as well as mUserAdapter.
		mPullToRefreshPlugin.setAdapterEmptyChecker(new SimpleAdapterEmptyChecker(mUserAdapter)
		.addCheckAdapter(mClientAdapter));
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.search_title_activity;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Section order sets the screen: employee header, users, customer header, clients.
		SectionAdapter sectionAdapter = new SectionAdapter();
		HeadAdapter headAdapter = new HeadAdapter(R.string.employee);
		sectionAdapter.addSection(headAdapter);
		sectionAdapter.addSection(mUserAdapter = new UserAdapter());
		// Ties this header's visibility to the items of the user list added just before it.
		mUserAdapter.registerItemObserver(new HideableItemObserver(headAdapter));
		
		// Reusing the variable is harmless because the first observer already holds the employee
		// header.
		headAdapter = new HeadAdapter(R.string.customer);
		sectionAdapter.addSection(headAdapter);
		sectionAdapter.addSection(mClientAdapter = new ClientAdapter());
		mClientAdapter.registerItemObserver(new HideableItemObserver(headAdapter));
		return sectionAdapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, Object obj, View v) {
		super.onItemClick(adapterView, obj, v);

		// bundle stays null on the client path and is only built for users.
		Bundle bundle = null;
		FunctionConfiguration functionConfiguration = FunctionManager.getFunctionConfiguration(WUtils.getFunId(this));
		// Without a configured list activity a tap has no effect.
		Class cls = functionConfiguration.getListActivityClass();
		/**有查看记录页面，才允许查看记录*/
		if( cls != null ){
			if( obj instanceof Client2 ){
				Client2 client = (Client2)obj;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("clienteleId", client.getId());
				// A Client2 opens its inspection record with id, name and a clienteleId filter
				// map.
				ShopInspectionRecordClientActivity.lunchActivity(this, client.getId(), client.name, map);
			}else if( obj instanceof User2 ){
				// A User2 passes its id and a formatted record title both as plain extras and
				// through ActivityValueTransfer under the same keys.
				User2 user = (User2)obj;
				bundle = new Bundle();
				bundle.putString("uid", user.getId());
				bundle.putString("uname", WUtils.getString(R.string.clientvisit_history_user_record, user.name));
				
				ActivityValueTransfer.addContinueTransValue(bundle, "uid", user.getId());
				ActivityValueTransfer.addContinueTransValue(bundle, "uname", WUtils.getString(R.string.clientvisit_history_user_record, user.name));
				
				functionConfiguration.launchActivity(this, cls, bundle);
			}
		}
	}
	
	/**
	 * Client rows show the client name and, in tvVisitPeople, the user_name field, reusing
	 * convertView through the SimpleViewHolder stored in its tag.
	 */
	private static class ClientAdapter extends SetBaseAdapter<Client2>{
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleViewHolder holder = null;
			View v = convertView;
			if( v == null ){
				v = SystemUtils.inflate(parent.getContext(), R.layout.planvisit_adapter_search_company);
				holder = new SimpleViewHolder(v);
				v.setTag(holder);
			}else{
				holder = (SimpleViewHolder)v.getTag();
			}
			Client2 data = (Client2)getItem(position);
			holder.setText(R.id.tvName, data.name);
			holder.setText(R.id.tvVisitPeople, data.user_name);
			return v;
		}
	}
	
	/**
	 * Binds a user row the same way as the employee-only search: avatar by user id, plus name.
	 */
	private static class UserAdapter extends SetBaseAdapter<User2>{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleViewHolder holder;
			View v = convertView;
			if( v == null ){
				v = SystemUtils.inflate(parent.getContext(), R.layout.planvisit_adapter_search_user);
				holder = new SimpleViewHolder(v);
				v.setTag(holder);
			}else{
				holder = (SimpleViewHolder)v.getTag();
			}
			User2 user = (User2)getItem(position);
			holder.setUserAvatar(R.id.ivAvatar, user.getId());
			holder.setText(R.id.tvName, user.name);
			return v;
		}
	}
	
	/**
	 * Header row showing one string resource, reported as sticky at every position.
	 */
	public static class HeadAdapter extends HideableAdapter implements StickyHeader{

		private int mText;
		
		public HeadAdapter(int category) {
			mText = category;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if( v == null ){
				TextView tv = new TextView(parent.getContext());
				v = tv;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				SystemUtils.setTextColorResId(tv, R.color.gray);
				tv.setBackgroundResource(R.drawable.gen_table_category);
				SystemUtils.setPaddingLeft(tv, WUtils.dipToPixel(15));
				tv.setMinimumHeight(WUtils.dipToPixel(36));
				tv.setGravity(Gravity.CENTER_VERTICAL);
				// The text is set only on creation, so a recycled convertView keeps its old text.
				tv.setText(mText);
			}
			return v;
		}

		@Override
		public View getStickyHeaderView(View convertView, int section,
				int position, ViewGroup parent) {
			// Reuses getView so the floating sticky header matches the in-list one.
			return getView(position, convertView, parent);
		}

		@Override
		public boolean isItemViewTypeSticky(int position) {
			return true;
		}
		
	}
}
