/*
 * Searches employees and clients from one text box and shows them as two sections, each under a
 * sticky header tied to its adapter through a hideable observer. The "/index/search" runner is
 * registered with "user" as its list key and Client as the class for "cli" items. The
 * pull-to-refresh plugin loads into the user adapter with parameters gathered from the activity's
 * plugins, a status listener feeds the client adapter, and emptiness is checked across both.
 * Clicking a client opens its detail with visit records; clicking an employee opens that user's
 * visit tabs.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.adapter.StickyHeader;
import com.garbenor.common.CheckNoResultItemObserver;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimpleAdapterEmptyChecker;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonImplementation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.ClearAdapterWhenTextEmptyTextWacher;
import com.garbenor.waiqing.ui.EditTextHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.HideableItemObserver;
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.SearchBarTitleActivityPlugin;
import com.garbenor.waiqing.ui.SimpleSetAdapterPullToRefreshStatusListener;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.plan.PlanSearchActivity.User;
import com.garbenor.waiqing.ui.clientmanage.ClientManageDetailTabActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class SearchPeopleAndClientActivity extends PullToRefreshActivity{

	private UserAdapter mUserAdapter;
	private ClientAdapter mClientAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The adapters used below are only created in onCreateAdapter, so they must already exist
		// when super.onCreate returns.
		super.onCreate(savedInstanceState);
		// Manual pull refresh is off; loads are started through the search plugin registered
		// below.
		disableRefresh();
		mEventManager.registerEventRunner("/index/search", 
				new SimpleGetListRunner("/index/search", User.class).jsonListKey("user").addListItemClass("cli", Client.class));
		// The separate search button is hidden, so searching goes through the text box alone.
		findViewById(R.id.btnSearch).setVisibility(View.GONE);
		EditText etSearch = (EditText)findViewById(R.id.etSearch);
		// Only view type 3 uses the client search hint; every other type gets the general hint.
		if(WUtils.getViewType(this) == 3){
			etSearch.setHint(R.string.visit_plan_search_client_hint);
		}else{
			etSearch.setHint(R.string.visit_plan_search_hint);
		}
		
		setNoResultTextId(R.string.search_no_result);
		
		registerPlugin(new InputHttpValueActivityPlugin());
		registerPlugin(new EditTextHttpParamActivityPlugin(etSearch));
		
		// This watcher clears only the client adapter when the text becomes empty.
		etSearch.addTextChangedListener(new ClearAdapterWhenTextEmptyTextWacher(mClientAdapter));
		// No-result checks are tied to changes in the client adapter's items.
		mClientAdapter.registerItemObserver(new CheckNoResultItemObserver(mPullToRefreshPlugin));
		registerPlugin(new SearchBarTitleActivityPlugin());
		// The main load targets the user adapter, and its parameters come from the HTTP-parameter
		// plugins registered above.
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mUserAdapter)
        		.setLoadEventCode("/index/search")
        		.setSearchEditText(etSearch)
        		.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(this)));
		// Also routes load results to the client adapter, so one request can fill both sections.
		mPullToRefreshPlugin.addPullToRefreshStatusListener(new SimpleSetAdapterPullToRefreshStatusListener(mClientAdapter,1));
		
		// Emptiness is checked across both the user and the client adapters, not only the one the
		// load targets.
		mPullToRefreshPlugin.setAdapterEmptyChecker(new SimpleAdapterEmptyChecker(mUserAdapter).addCheckAdapter(mClientAdapter));
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.clientmanage_activity_search_company;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		
		// Sections run in order: employee header, employees, client header, clients. Each header
		// is registered as hideable on the adapter that follows it, so that adapter's items
		// control the header's visibility.
		SectionAdapter sa = new SectionAdapter();
		HeadAdapter ha = new HeadAdapter(R.string.employee);
		sa.addSection(ha);
		sa.addSection(mUserAdapter = new UserAdapter());
		mUserAdapter.registerItemObserver(new HideableItemObserver(ha));
		
		HeadAdapter ha2 = new HeadAdapter(R.string.customer);
		sa.addSection(ha2);
		sa.addSection(mClientAdapter = new ClientAdapter());
		mClientAdapter.registerItemObserver(new HideableItemObserver(ha2));
		return sa;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, Object item, View view) {
		// Client rows open the client detail by id and name. User rows open the visit tabs with
		// "id" and "uname" extras, and ClientVisitDetailTabActivity.getUserName reads "uname" as
		// its last fallback. Header rows match neither branch.
		super.onItemClick(adapterView, item, view);
		if(item instanceof Client){
			Client c = (Client)item;
			ClientManageDetailTabActivity.launchWithVisitRecord(this, c.getId(), c.name);
		}else if(item instanceof User){
			User output = (User)item;
            Bundle b = new Bundle();
            b.putString("id", output.getId());
            b.putString("uname", output.name);
            SystemUtils.launchActivity(this,ClientVisitDetailTabActivity.class, b);
		}
	}
	
	/**
	 * Parsed with "cli_id" as its id key; name is the only extra field.
	 */
	@JsonImplementation(idJsonKey="cli_id")
	private static class Client extends IDObject{

		private static final long serialVersionUID = 1L;
		String name;
		public Client(String id) {
			super(id);
		}
		
	}
	
	private static class UserAdapter extends SetBaseAdapter<User>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SimpleViewHolder holder = null;
			// View recycling: a new row is inflated with its holder stored as the tag, and a
			// reused row gets its holder back from that tag.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.planvisit_adapter_search_user);
				holder = new SimpleViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (SimpleViewHolder)convertView.getTag();
			}
			
			User u = (User)getItem(position);
			// The avatar is set from the user's id.
			holder.setUserAvatar(R.id.ivAvatar, u.getId());
			holder.setText(R.id.tvName, u.name);
			
			return convertView;
		}
		
	}
	
	private static class ClientAdapter extends SetBaseAdapter<Client>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SimpleViewHolder holder = null;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.planvisit_adapter_search_company);
				holder = new SimpleViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (SimpleViewHolder)convertView.getTag();
			}
			
			Client u = (Client)getItem(position);
			holder.setText(R.id.tvName, u.name);
			
			return convertView;
		}
		
	}
	
	public static class HeadAdapter extends HideableAdapter implements StickyHeader{

		/**
		 * String resource id of the header label.
		 */
		private int mText;

		public HeadAdapter(int resId){
			mText = resId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new label is built at 14sp in gray, with 15dp left padding and a 36dp minimum
			// height; a passed-in view is returned unchanged.
			if(convertView == null){
				TextView tv = new TextView(parent.getContext());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				SystemUtils.setTextColorResId(tv, R.color.gray);
				tv.setBackgroundResource(R.drawable.gen_table_category);
				SystemUtils.setPaddingLeft(tv, WUtils.dipToPixel(15));
				tv.setMinimumHeight(WUtils.dipToPixel(36));
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setText(mText);
				return tv;
			}
			return convertView;
		}

		@Override
		public boolean isItemViewTypeSticky(int viewType) {
			// Every view type of a header is sticky.
			return true;
		}

		@Override
		public View getStickyHeaderView(View convertView, int viewType,
				int sectionIndex, ViewGroup parent) {
			// The sticky header uses the same view as the row. sectionIndex is passed as the
			// position, which getView does not read.
			return getView(sectionIndex, convertView, parent);
		}
	}

}
