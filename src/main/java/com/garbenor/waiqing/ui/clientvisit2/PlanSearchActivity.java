/*
 * Runs a search screen that, when started with an event code, posts the typed name to the URL from
 * the intent and shows the matching users and clients in two sections, each under a header. The
 * registered list runner unwraps the reply's "data" object and parses its "users" array into User2
 * items and its "clienteles" array into Client2 items. The pull-to-refresh plugin loads into the
 * user adapter, a status listener fills the client adapter, and the no-result check looks at both.
 * Tapping a user or client returns it to the caller and closes the screen. The adapter fields are
 * assigned only in onCreateAdapter, and onCreate uses them after super.onCreate.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.CheckNoResultItemObserver;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimpleAdapterEmptyChecker;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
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
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.clientvisit.SearchPeopleAndClientActivity;
import com.garbenor.waiqing.ui.SimpleSetAdapterPullToRefreshStatusListener;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import org.json.JSONObject;

public class PlanSearchActivity extends PullToRefreshActivity{
	
	/**
	 * Event code under which the search runner is registered and loaded; when it is null or empty
	 * no runner is registered here.
	 */
	public static final String Extra_Code = "code"; 
	/**
	 * Path the runner posts the search to.
	 */
	public static final String Extra_Url = "url"; 
	/**
	 * When false, client rows leave the follower name view untouched; a missing extra counts as
	 * true.
	 */
	public static final String Extra_ShowUserName = "show_user_name";
	
	private UserAdapter mUserAdapter;
	private ClientAdapter mClientAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableRefresh();
		
		String code = getIntent().getStringExtra(Extra_Code);
		if(!TextUtils.isEmpty(code)){
			mEventManager.registerEventRunner(code, new SimpleGetListRunner(getIntent().getStringExtra(Extra_Url), User2.class){
				@Override
				public void request(RequestParams params, Event event)
						throws Exception {
					// With the JSON streamer on, loopj sends the params as a JSON body instead of
					// form fields.
					params.setUseJsonStreamer(true);
					// Posts instead of using the superclass request, and passes the reply through
					// onHandleReturnParam below so the "data" unwrapping applies.
					event.setSuccess(onHandleReturnParam(event, doPost(event, mUrl, params)));
				}
				
				@Override
				protected boolean onHandleReturnParam(Event event,
						JSONObject jobjReturn) throws Exception {
					// getJSONObject throws when "data" is absent, and the exception leaves request
					// instead of an empty list being reported.
					return super.onHandleReturnParam(event, jobjReturn.getJSONObject("data"));
				}
				
			}.jsonListKey("users").addListItemClass("clienteles", Client2.class));
		}
		
		findViewById(R.id.btnSearch).setVisibility(View.GONE);
		EditText et = (EditText) findViewById(R.id.etSearch);
		// Plan type 3 gets the client-only hint; every other type gets the general one.
		if(WUtils.getPlanType(this) == 3){
			et.setHint(R.string.visit_plan_search_client_hint);
		}else{
			et.setHint(R.string.visit_plan_search_hint);
		}
		setNoResultTextId(R.string.search_no_result);
		
		registerPlugin(new InputHttpValueActivityPlugin());
		
		// The search text is sent under the "name" key.
		registerPlugin(new EditTextHttpParamActivityPlugin(et)
			.setHttpKey("name"));
		// Empties the client section whenever the search text is cleared.
		et.addTextChangedListener(new ClearAdapterWhenTextEmptyTextWacher(mClientAdapter));
		
		registerPlugin(new SearchBarTitleActivityPlugin());
		
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mUserAdapter)
			.setLoadEventCode(code)
			.setSearchEditText(et)
			.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(this)));
		// Fills mClientAdapter from each load, picking the list by index 1.
		mPullToRefreshPlugin.addPullToRefreshStatusListener(
				new SimpleSetAdapterPullToRefreshStatusListener(mClientAdapter,1));
		// Lets changes in the client list update the no-result state.
		mClientAdapter.registerItemObserver(new CheckNoResultItemObserver(mPullToRefreshPlugin));
		
		// The list counts as empty only when checked over both the user and client adapters, not
		// the user one alone.
		mPullToRefreshPlugin.setAdapterEmptyChecker(new SimpleAdapterEmptyChecker(mUserAdapter)
			.addCheckAdapter(mClientAdapter));
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		// The layout provides the btnSearch and etSearch views that onCreate looks up.
		baseAttribute.mActivityLayoutId = R.layout.search_title_activity;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sa = new SectionAdapter();
		
		// Sections go in this order: employee header, users, customer header, clients.
		SearchPeopleAndClientActivity.HeadAdapter headAdapter = new SearchPeopleAndClientActivity.HeadAdapter(R.string.employee);
		sa.addSection(headAdapter);
		sa.addSection(mUserAdapter = new UserAdapter());
		// Ties the header to its adapter so the header's visibility follows the user list's
		// contents.
		mUserAdapter.registerItemObserver(new HideableItemObserver(headAdapter));
		
		headAdapter = new SearchPeopleAndClientActivity.HeadAdapter(R.string.customer);
		sa.addSection(headAdapter);
		sa.addSection(mClientAdapter = new ClientAdapter(getIntent().getBooleanExtra(Extra_ShowUserName, true)));
		mClientAdapter.registerItemObserver(new HideableItemObserver(headAdapter));
		
		return sa;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		
		// Headers are not IDObject, so tapping them does nothing past super. An item with id "c1"
		// comes back as a DataContext keyed "c1" that holds the item, under the "result" extra
		// with RESULT_OK.
		if(item instanceof IDObject){
			IDObject idObj = (IDObject)item;
			DataContext dc = new DataContext(idObj.getId());
			dc.setItem(idObj);
			Intent intent = new Intent();
			intent.putExtra("result", dc);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Recycles row views through a SimpleViewHolder kept in the view tag, so the layout is
	 * inflated only for new rows.
	 */
	private static class UserAdapter extends SetBaseAdapter<User2>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleViewHolder svh = null;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.planvisit_adapter_search_user);
				svh = new SimpleViewHolder(convertView);
				convertView.setTag(svh);
			}else{
				svh = (SimpleViewHolder)convertView.getTag();
			}
			final User2 u = (User2) getItem(position);
			// The avatar is looked up by the user's id.
			svh.setUserAvatar(R.id.ivAvatar, u.getId());
			svh.setText(R.id.tvName, u.name);
			
			return convertView;
		}
	}
	
	/**
	 * The id of each parsed user comes from the "id" JSON key.
	 */
	@JsonImplementation(idJsonKey="id")
	public static class User2 extends com.garbenor.waiqing.ui.a.plan.PlanSearchActivity.User{

		private static final long serialVersionUID = 1L;

		public User2(String id) {
			super(id);
		}

		public String name;
		public boolean is_edit = true;
	}
	
	/**
	 * Parses one clienteles entry: for
	 * {"clientele":{"id":"c1","name":"A"},"followerUser":{"id":"u1","name":"B"}} the result has id
	 * "c1", name "A", uid "u1" and user_name "B".
	 */
	@JsonImplementation(idJsonKey="cli_id")
	public static class Client2 extends com.garbenor.waiqing.ui.a.plan.PlanSearchActivity.Client{
		
		/** Whether the searcher may edit the follower's plan. */
		public boolean is_edit = true;
		
		public Client2(JSONObject json) {
			super(json.optJSONObject("clientele").optString("id"));
			name = json.optJSONObject("clientele").optString("name");

			JSONObject userJson = json.optJSONObject("followerUser");
			uid = userJson.optString("id");
			user_name = userJson.optString("name");
		}
	}
	
	private static class ClientAdapter extends SetBaseAdapter<Client2>{
		
		/**
		 * Fixed for the adapter's lifetime, so every row follows the same rule.
		 */
		boolean mShowUserName;
		
		public ClientAdapter(boolean mShowUserName) {
			super();
			this.mShowUserName = mShowUserName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleViewHolder svh = null;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.planvisit_adapter_search_company);
				svh = new SimpleViewHolder(convertView);
				convertView.setTag(svh);
			}else{
				svh = (SimpleViewHolder)convertView.getTag();
			}
			Client2 c = (Client2) getItem(position);
			svh.setText(R.id.tvName, c.name);
			
			// When the flag is false, tvVisitPeople keeps whatever text the inflated layout gives
			// it.
			if(mShowUserName){
				svh.setText(R.id.tvVisitPeople, c.user_name);
			}
			
			return convertView;
		}
		
	}
}
