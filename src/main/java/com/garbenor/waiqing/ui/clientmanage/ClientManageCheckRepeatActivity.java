/*
 * Search screen that finds existing clients by company name, to check for duplicates. An intercept
 * plugin blocks queries shorter than three non-blank characters and shows a tip. A search plugin
 * queries the check URL with the intent's template id as an extra parameter and lists CheckCompany
 * results, each showing the company name and its follow-up people. Tapping a result opens the
 * client detail screen, and onCreateAdapter returns null because rows come from the adapter the
 * search provider creates.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.SearchHandler;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.SimpleHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.pulltorefresh.SearchActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.Collections;
import java.util.List;

/**
 * 客户查重
 *
 */
public class ClientManageCheckRepeatActivity extends PullToRefreshActivity {
	/**
	 * 客户查重
	 *
	 */
	private static class CheckCompany extends Company{

		private static final long serialVersionUID = 1L;
		public CheckCompany(String id) {
			super(id);
		}
		/**
		 * Defaults to an empty immutable list, so the adapter loop works when the JSON has no
		 * follow-up list.
		 */
		@JsonAnnotation(listItem=IdAndName.class)
		List<IdAndName> cli_follow_list = Collections.emptyList();
	}
	
	private static class CheckCompanyAdapter extends SetBaseAdapter<CheckCompany>{

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// One-time setup only on fresh inflation: the check mark and code views are hidden and
			// the info line is limited to one ellipsized line.
			if (view == null) {
				view = SystemUtils.inflate(parent.getContext(), R.layout.company_adapter_list);
				SimpleViewHolder holder = SimpleViewHolder.get(view);
				holder.setVisible(R.id.ivCheck, View.GONE);
				holder.setVisible(R.id.tvCode, View.GONE);
				TextView tvInfo = (TextView) holder.findView(R.id.tvInfo);
				tvInfo.setSingleLine(true);
				tvInfo.setEllipsize(TextUtils.TruncateAt.END);
			}
			
			CheckCompany checkCompany = (CheckCompany) getItem(position);
			SimpleViewHolder holder = SimpleViewHolder.get(view);
			holder.setText(R.id.tvName, checkCompany.company);
			StringBuffer sb = new StringBuffer();
			sb.append(WUtils.getString(R.string.clientmanage_client_followup_man)).append(":");
			// Names are joined with commas after the label, e.g. "label:A,B". The limit check
			// comes after each append and count starts at 0, so the loop breaks after the twelfth
			// name; at most 12 names are shown.
			if (!WUtils.isCollectionEmpty(checkCompany.cli_follow_list)) {
				boolean addDou = false;
				int count = 0;
				for(IdAndName idAndName : checkCompany.cli_follow_list){
					if (addDou) {
						sb.append(",");
					}else{
						addDou = true;
					}
					sb.append(idAndName.name);
					if (count > 10) {
						break;
					}
					count++;
				}
			}else{
				// With no follow-up people the label is followed by the "nothing" string.
				sb.append(WUtils.getString(R.string.nothing));
			}
			holder.setText(R.id.tvInfo,sb);
			return view;
		}
		
	}
	
	/**
	 * Records that the short-query tip was shown, so typing alone shows it only once while an
	 * explicit search click shows it again.
	 */
	private boolean mTextLengthTiped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoResultTextId(R.string.no_result_find);
		registerPlugin(new SearchHandler.SearchInterceptPlugin(){
			@Override
			public boolean onInterceptSearch(EditText editText, CharSequence search,boolean click) {
				// Leading and trailing blanks do not count: "  ab " has a trimmed length of 2 and
				// is blocked.
				int textLength = TextUtils.getTrimmedLength(search);
				if (textLength < 3) {
					if (!mTextLengthTiped || click) {
						mTextLengthTiped = true;
						mToastManager.show(R.string.clientmanage_check_repeat_tip);
					}
					// Returning true stops the search from running.
					return true;
				}
				return false;
			}
			
		});
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.search_title_activity;
	}

	@Override
	protected void onInitPullToRefreshPlugin() {
		super.onInitPullToRefreshPlugin();
		// Adds templet_id, taken from the "templateId" intent extra, to the search request
		// parameters.
		registerPlugin(new SimpleHttpParamActivityPlugin("templet_id",getIntent().getStringExtra("templateId")));
		SearchActivityPlugin<CheckCompany> searchPlugin = new SearchActivityPlugin<ClientManageCheckRepeatActivity.CheckCompany>(
				new SearchActivityPlugin.SearchProvider<CheckCompany>() {
			
			@Override
			public SetBaseAdapter<CheckCompany> onCreateSetAdapter(boolean 
					searchAdapter) {
				return new CheckCompanyAdapter();
			}
			
			@Override
			public String getUrl() {
				return ClientManageUtils.getUrlProvider(WUtils.getFunId(ClientManageCheckRepeatActivity.this)).ClientManageCheck;
			}
			
			@Override
			public String getHistoryTable() {
				return null;
			}
		}, CheckCompany.class);
		// Registered after the parameter plugin; its edit text only exists once the plugin is
		// built, so the hint is set afterwards.
		registerPlugin(searchPlugin);
		searchPlugin.getEditText().setHint(getString(R.string.clientmanage_check_repeat_hint));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if (item instanceof CheckCompany) {
			CheckCompany checkCompany = (CheckCompany) item;
			// Opens the detail screen with the company name as well as the id.
			ClientManageUtils.launchDetailActivity(this, WUtils.getFunId(this), checkCompany.getId(), checkCompany.company);
		}
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return null;
	}
}
