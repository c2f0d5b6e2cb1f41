/*
 * Searches employees by name and lists the matches, and tapping one opens the visit-record list
 * configured for the current function. onCreate registers a request runner under mSearchUrl, then
 * plugins that send the search text as "name" and the function id as "fun_id" and fire that runner
 * as the load event, which fills mUserAdapter. The adapter field is assigned only inside
 * onCreateAdapter, so that method has to run before the wiring in onCreate reads it. Refresh is
 * switched off, and results are requested as a single large page.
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
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.SearchBarTitleActivityPlugin;
import com.garbenor.waiqing.ui.SimpleHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.clientvisit2.PlanSearchActivity.Client2;
import com.garbenor.waiqing.ui.clientvisit2.PlanSearchActivity.User2;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

/**
 * 查看员工开始页面
 *
 */
public class SearchPeopleActivity extends PullToRefreshActivity{
	
	/**
	 * Serves both as the event code the load plugin fires and as the path the runner posts to, so
	 * the two stay in step.
	 */
	private final String mSearchUrl = "/api/users/find-users";
	
	private UserAdapter mUserAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pull-to-refresh is turned off; loads start through the plugin tied to the search box
		// below.
		disableRefresh();
		
		// The runner is built for User2 results; the jsonListKey call at its end names "data" as
		// the response key holding the list.
		mEventManager.registerEventRunner(mSearchUrl, new SimpleGetListRunner(mSearchUrl, User2.class){
			@Override
			public void request(RequestParams params, Event event) throws Exception {
				// Sends the parameters as a JSON body through the loopj streamer and posts even
				// though the base is a get-list runner; the parsed reply decides whether the event
				// succeeds.
				params.setUseJsonStreamer(true);
				// Asks for up to 9999 rows in one page, so a search brings every match back at
				// once instead of paging.
				params.put("pageSize", 9999);
				event.setSuccess(onHandleReturnParam(event, doPost(event, mUrl, params)));
			}
		}.jsonListKey("data"));
		
		// The search layout's button is hidden, so searching rests on the edit text alone.
		findViewById(R.id.btnSearch).setVisibility(View.GONE);
		EditText et = (EditText)findViewById(R.id.etSearch);
		et.setHint(R.string.visit_plan_search_yg_hint);
		
		setNoResultTextId(R.string.search_no_result);
		
		registerPlugin(new InputHttpValueActivityPlugin());
		// The typed text becomes the "name" request parameter and the next line adds the current
		// function id as "fun_id"; the load-event param provider below gathers these plugin values
		// when the runner fires.
		registerPlugin(new EditTextHttpParamActivityPlugin(et).setHttpKey("name"));
		registerPlugin(new SimpleHttpParamActivityPlugin("fun_id", WUtils.getFunId(this)));
		// Empties mUserAdapter when the box is cleared; it reads the field set in onCreateAdapter,
		// which must have run by this point.
		et.addTextChangedListener(new ClearAdapterWhenTextEmptyTextWacher(mUserAdapter));
        
        registerPlugin(new SearchBarTitleActivityPlugin());
		
		// Binds the pull-to-refresh view, mUserAdapter and the search box to the mSearchUrl event,
		// with request parameters taken from this activity's HTTP param plugins.
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mUserAdapter)
		.setLoadEventCode(mSearchUrl).setSearchEditText(et)
		.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(this)));
		
		// Whether the list counts as empty, and so whether the no-result text shows, is judged by
		// mUserAdapter.
		mPullToRefreshPlugin.setAdapterEmptyChecker(new SimpleAdapterEmptyChecker(mUserAdapter));
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		// Chooses the layout with a search title bar, which is where btnSearch and etSearch are
		// looked up.
		baseAttribute.mActivityLayoutId = R.layout.search_title_activity;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// Builds a single section and keeps the user list in mUserAdapter as it is added so
		// onCreate can reach it.
		SectionAdapter sectionAdapter = new SectionAdapter();
		sectionAdapter.addSection(mUserAdapter = new UserAdapter());
		return sectionAdapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, Object obj, View v) {
		super.onItemClick(adapterView, obj, v);

		// A click does nothing unless the current function configures a list activity.
		FunctionConfiguration functionConfiguration = FunctionManager.getFunctionConfiguration(WUtils.getFunId(this));
		Class cls = functionConfiguration.getListActivityClass();
		/**有查看记录页面，才允许查看记录*/
		if( cls != null ){
			// A Client2 opens that client's inspection record with its id, name and a clienteleId
			// filter.
			if( obj instanceof Client2 ){
				Client2 client = (Client2)obj;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("clienteleId", client.getId());
				ShopInspectionRecordClientActivity.lunchActivity(this, client.getId(), client.name, map);
			}else if( obj instanceof User2 ){
				// A User2 gets its id and a formatted record title both as plain extras and
				// through ActivityValueTransfer under the same keys, then the configured list
				// activity is launched.
				User2 user = (User2)obj;
				Bundle bundle = new Bundle();
				bundle.putString("uid", user.getId());
				bundle.putString("uname", WUtils.getString(R.string.clientvisit_history_user_record, user.name));
				
				ActivityValueTransfer.addContinueTransValue(bundle, "uid", user.getId());
				ActivityValueTransfer.addContinueTransValue(bundle, "uname", WUtils.getString(R.string.clientvisit_history_user_record, user.name));
				
				functionConfiguration.launchActivity(this, cls, bundle);
			}
		}
	}
	
	/**
	 * Rows reuse convertView through a SimpleViewHolder kept in its tag, and show an avatar looked
	 * up by user id plus the name.
	 */
	private static class UserAdapter extends SetBaseAdapter<User2>{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleViewHolder holder = null;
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
	 * Section header row showing one string resource; it reports itself sticky at every position.
	 */
	public static class HeadAdapter extends HideableAdapter implements StickyHeader{

		private int mText;
		
		/**
		 * category is a string resource id that is shown as the header text.
		 */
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
				// The text is set only when the TextView is created, so a recycled convertView
				// keeps the text it already showed.
				tv.setText(mText);
			}
			return v;
		}

		@Override
		public View getStickyHeaderView(View convertView, int section,
				int position, ViewGroup parent) {
			// The sticky copy is produced by the same getView, so it looks the same as the header
			// inside the list.
			return getView(position, convertView, parent);
		}

		@Override
		public boolean isItemViewTypeSticky(int position) {
			return true;
		}
		
	}
}
