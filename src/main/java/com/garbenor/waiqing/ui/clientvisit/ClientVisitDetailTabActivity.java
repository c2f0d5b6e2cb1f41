/*
 * Hosts the client visit detail tabs in a user-switching pager and turns the parent's filters into
 * request parameters for every child tab. The time chooser plugin is registered before the base
 * setup runs, and in new-add mode the screen listens for "/visit/list" results to show a total
 * count in the title. Each child intent carries ChildActivityHttpParamPlugin, which reads this
 * activity's time choice and title menu selection when the child builds its request. A new time or
 * menu choice drops the other pages and refreshes the current one.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.activity.BaseUserSwitchViewPagerActivity;
import com.garbenor.waiqing.activity.choose.TimeMenuActivityPlugin;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.TitleMenuAdapter;
import com.garbenor.waiqing.ui.TitleMenuHelper;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonViewCommentPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

import org.json.JSONObject;

public class ClientVisitDetailTabActivity extends BaseUserSwitchViewPagerActivity 
			implements EventManager.OnEventListener,TimeMenuActivityPlugin.OnChooseTimeListener,TitleMenuHelper.OnMenuSelectListener{

	private TimeMenuActivityPlugin mChooseTimePlugin = new TimeMenuActivityPlugin(this);
	private TitleMenuHelper		mTitleMenuHelper;
	private long mTotalCount = 0;

	protected void onCreate(Bundle bundle) {
		ClientVisitUtils.addChooseTimes(this, mChooseTimePlugin);
		super.onCreate(bundle);

		if(ClientVisitUtils.isShowNewAdd(this)){
			// The listener is added only in new-add mode, while onDestroy removes it in every
			// mode.
			AndroidEventManager.getInstance().addEventListener("/visit/list", this);
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidEventManager.getInstance().removeEventListener("/visit/list", this);
	}
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// initTitleMenu must run before updateTitle, because the default title branch reads the
		// selected item from mTitleMenuHelper.
		initTitleMenu();
		updateTitle();
	}
	
	protected void updateTitle(){		
		int currentPos = getCurrentPos();
		if(ClientVisitUtils.isShowNewAdd(this)){
			// The title starts with the new-add text, the time plugin then updates it, and the
			// count is appended last; mTotalCount stays 0 until a list event arrives, giving
			// "(0)".
			StringBuffer sb = new StringBuffer(getString(R.string.clientvisit_new));
			mTextViewTitle.setText(sb);
			mChooseTimePlugin.updateTitle(mTextViewTitle);
			mTextViewTitle.append("(" + mTotalCount + ")");
			
		}else if(ClientVisitUtils.isVisitRecord(this)){
			mTextViewTitle.setText(getString(R.string.clientvisit_visit_record, FunUtils.getFunName(this)));
		}else if(ClientVisitUtils.isSingleReports(this)){
			// Single-reports mode uses the "name" extra of the current tab's intent, and no title
			// menu is ever built in this mode.
			mTextViewTitle.setText(getIntent(currentPos).getStringExtra("name")+getString(R.string.de)+FunUtils.getFunName(this));
		}else{
			mTextViewTitle.setText(getUserName(getIntent(currentPos))+"("+mTitleMenuHelper.getAdapter().getSelectItem()+")");
		}
	}
	
	@Override
	public String getUserName(Intent intent) {
		// Falls back in order: the base name, then the "uname" HTTP input value, then this
		// activity's own "uname" extra; the result can still be empty.
		String uname = super.getUserName(intent);
		if(TextUtils.isEmpty(uname)){
			uname = ActivityValueTransfer.getInputHttpValue(this, "uname");
			if(TextUtils.isEmpty(uname)){
				uname = getIntent().getStringExtra("uname");
			}
		}
		return uname;
	}
	
	@Override
	protected void onInitTabIntent(String className, Intent intent) {
		super.onInitTabIntent(className, intent);
		SystemUtils.addPluginClassName(intent, TabButtonViewCommentPlugin.class);
	}
	
	protected void initTitleMenu(){
		// Built only once and never in single-reports mode, so mTitleMenuHelper can stay null,
		// which the child plugin checks.
		if(mTitleMenuHelper == null && !ClientVisitUtils.isSingleReports(this)){
			mTitleMenuHelper = new TitleMenuHelper().create(this, mTextViewTitle, this).updateTitle(false);
			TitleMenuAdapter tma = mTitleMenuHelper.getAdapter();			
			tma.addItem(R.string.clientvisit_all);
			if(ClientVisitUtils.isShowNewAdd(this)){
				tma.addItem(R.string.clientvisit_look_self);
			}
			tma.addItem(R.string.clientvisit_important);
			tma.registerMenuDisplayer(R.string.clientvisit_important, new TitleMenuImportantDisplayer());
			// "All" is the initial selection, so children get no star filter until the user picks
			// another item.
			tma.setSelectItem(getString(R.string.clientvisit_all));
			
			// The choose-time tab button is added only when the menu is first built.
			mTabButtonAdapter.addChooseTimeItem();
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		if(event.isEventCode("/visit/list") && event.isSuccess()){
			HashMap<String, String> extra = event.findParam(HashMap.class);
			// Only results without a cli_id parameter update the count; a result with count 12
			// makes the new-add title end in "(12)".
			if(TextUtils.isEmpty(extra.get("cli_id"))){
				JSONObject jsonObject = event.findReturnParam(JSONObject.class);
				mTotalCount = WUtils.safeGetLong(jsonObject, "count");
				updateTitle();
			}
		}
	}

	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo tbi) {
		// The time button is matched by its id against the choose_time string and opens the time
		// chooser instead of switching tabs.
		if(tbi.getId().equals(getString(R.string.choose_time))){
			mChooseTimePlugin.chooseTime(this);
		}else{
			super.onTabButtonClicked(tbi);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passed on so the time plugin can handle the result of its chooser.
		mChooseTimePlugin.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onTimeChoosed(long start, long end) {
		refreshChildActivity();
	}
	
	@Override
	protected Intent getIntent(int pos) {
		Intent intent = super.getIntent(pos);
		// Every child intent built here carries the plugin, so child requests pick up the parent's
		// current filters.
		SystemUtils.addPluginClassName(intent, ChildActivityHttpParamPlugin.class);
		return intent;
	}
	
	private static class ChildActivityHttpParamPlugin extends ActivityPlugin<BaseActivity> implements HttpParamActivityPlugin{

		@Override
		public void onAddHttpParam(HashMap<String, String> param) {
			
			// Relies on the child activity being hosted by this activity, whose fields it reads
			// directly.
			ClientVisitDetailTabActivity parent = (ClientVisitDetailTabActivity)mActivity.getParent();
			parent.mChooseTimePlugin.onAddHttpParam(param);
			
			TitleMenuHelper tmh = parent.mTitleMenuHelper;
			if(tmh != null){
				// The selection maps to parameters: important sets is_star to "1", look-self sets
				// uid to "", and any other item in new-add mode sets uid to "-1"; otherwise no
				// filter is added.
				String selectItem = tmh.getAdapter().getSelectItem();
				if(mActivity.getString(R.string.clientvisit_important).equals(selectItem)){
					param.put("is_star", "1");
				}else if(mActivity.getString(R.string.clientvisit_look_self).equals(selectItem)){
					param.put("uid", "");
				}else if(ClientVisitUtils.isShowNewAdd(parent)){
					param.put("uid", "-1");
				}
			}
			
		}
		
	}

	@Override
	public void OnMenuSelected(String title) {
		updateTitle();
		refreshChildActivity();
	}
	
	public void refreshChildActivity(){
		// The other pages are removed so they are rebuilt with the new filters, and only the
		// current page, if it supports pull-to-refresh, reloads at once.
		removeAllActivityExcludeCurrentPage();
		Activity activity = getCurrentActivity();
		if(activity != null){
			if(activity instanceof PullToRefreshActivity){
				((PullToRefreshActivity)activity).startRefresh();
			}
		}
	}
	
}
