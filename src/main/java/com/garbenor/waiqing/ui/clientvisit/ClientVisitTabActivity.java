package com.garbenor.waiqing.ui.clientvisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.CommonTabViewPagerActivityGroup;
import com.garbenor.waiqing.activity.fun.FindActivityShower;
import com.garbenor.waiqing.activity.fun.ViewTypeUtils;
import com.garbenor.waiqing.model.Auth;
import com.garbenor.waiqing.ui.a.plan.PlanViewPagerActivityConfiguration;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * The visit function's home: tabs of the visit plan (when the user works by plans), the visit
 * records and, for a user who sees others' visits, the visiting people. The user's rights in the
 * function are asked first (requestGetAuth); the plan tab gets the plan type, and every tab the
 * launch extras (fun id, a user and day to show...). The title's right button searches people and
 * clients, or filters the records while the record list shows.
 */
public class ClientVisitTabActivity extends CommonTabViewPagerActivityGroup{
	
	private Event mRefreshEvent;
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = com.garbenor.waiqing.function.FunUtils.getFunName(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mViewTitleRight = mScreen.addImageButtonInTitleRight(R.drawable.nav_btn_search_w);
		requestGetAuth();
	}
	
	/**
	 * The plan tab's screen and text; the function's plan screen by default.
	 */
	public PlanViewPagerActivityConfiguration onCreatePlanViewPagerActivityConfiguration(){
		return new PlanViewPagerActivityConfiguration(false)
				.setPlanActivityClass(PlanVisitActivity.class)
				.setPlanActivityTabText(getString(R.string.visit_plan));
	}
	
	public Intent createTimeTypeIntent(){
		// the visits by time: with the time menu and the latest comments
		return new Intent(this, ClientVisitActivity.class).putExtra("add_time", true);
	}
	
	public Intent createOrgTypeIntent(){
		return new Intent(this, ClientVisitUserActivity.class);
	}
	
	protected Class<? extends BaseActivity> searchPeopleAndClientActivityClass(){
		return SearchPeopleAndClientActivity.class;
	}
	
	@Override
	public void requestGetAuth() {
		pushRefreshEvent(WQEventCode.HTTP_GetAuth, new Object[]{getFunctionId()});
	}
	
	/**
	 * Pushes the event with a progress; its end comes to onEventRunEnd.
	 */
	public void pushRefreshEvent(int code, Object[] params){
		showXProgressDialog();
		mRefreshEvent = AndroidEventManager.getInstance().pushEventEx(String.valueOf(code), this, params);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event == mRefreshEvent){
			mRefreshEvent = null;
			onRefreshEventEnd(event);
			if(event.isSuccess() && event.isEventCode(String.valueOf(WQEventCode.HTTP_GetAuth))){
				Auth auth = event.findReturnParam(Auth.class);
				if(auth != null){
					onGetAuth(auth);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// rights still asked end without building the pages of a screen that is gone
		if(mRefreshEvent != null){
			mRefreshEvent.removeEventListener(this);
		}
	}
	
	protected void onGetAuth(Auth auth){
		if(getPageCount() > 0){
			return;
		}
		PlanViewPagerActivityConfiguration config = onCreatePlanViewPagerActivityConfiguration();
		if(auth.mUsePlan && config != null && config.mPlanActivityClass != null){
			Intent it = new Intent(this, config.mPlanActivityClass);
			it.putExtra("plan_type", auth.mPlanType);
			addTab(config.mPlanActivityTabText, it);
		}
		addTab(getString(R.string.clientvisit_record), createTimeTypeIntent());
		if(ViewTypeUtils.isAll(auth.getViewType()) || ViewTypeUtils.isSub(auth.getViewType())){
			addTab(getString(R.string.visit_man), createOrgTypeIntent());
		}
		initViewPager();
	}
	
	@Override
	protected void onInitTabIntent(String id, Intent intent) {
		super.onInitTabIntent(id, intent);
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			Bundle b = new Bundle(extras);
			b.remove("page");
			intent.putExtras(b);
		}
		intent.putExtra("fun_id", getFunctionId());
	}
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		if(mViewTitleRight != null){
			updateTitleRightButton();
		}
	}
	
	/**
	 * The filter icon while the record list shows, the search icon otherwise.
	 */
	protected void updateTitleRightButton(){
		Activity a = getCurrentActivity();
		if(getString(R.string.clientvisit_record).equals(getCurrentTabId()) && a != null
				&& a.getClass().equals(ClientVisitActivity.class)){
			((ImageView)mViewTitleRight).setImageResource(R.drawable.nav2_btn_filter_w);
		}else{
			((ImageView)mViewTitleRight).setImageResource(R.drawable.nav_btn_search_w);
		}
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// The record list's filter while it shows (its find screen), else the search
		Activity a = getCurrentActivity();
		if(getString(R.string.clientvisit_record).equals(getCurrentTabId()) && a instanceof BaseActivity
				&& a.getClass().getName().equals(getIntent(getCurrentPos()).getComponent().getClassName())){
			for(FindActivityShower s : ((BaseActivity)a).getPlugins(FindActivityShower.class)){
				s.showFindActivity(null);
				return;
			}
		}
		Bundle b = new Bundle();
		b.putString("fun_id", getFunctionId());
		SystemUtils.launchActivity(this, searchPeopleAndClientActivityClass(), b);
	}
	
	@Override
	protected void onViewPagerInited() {
		super.onViewPagerInited();
		if(mViewTitleRight != null){
			updateTitleRightButton();
		}
	}
}
