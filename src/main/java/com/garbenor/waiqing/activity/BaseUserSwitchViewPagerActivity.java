package com.garbenor.waiqing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.NameObject;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.TipItem;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

/**
 * One pager page per entry of the "users" extra, or one page when that extra is absent.
 */
public class BaseUserSwitchViewPagerActivity extends XViewPagerActivityGroup{
	
	protected TabButtonAdapter mTabButtonAdapter;
	protected View mViewScrollTip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabButtonAdapter = WUtils.initBottomTabUI(this);
		if(mTabButtonAdapter != null){
			mTabButtonAdapter.setOnChildViewClickListener(new OnChildViewClickListener() {
				@Override
				public void onChildViewClicked(BaseAdapter adapter, Object item, int id, View view) {
					if(item instanceof TabButtonAdapter.TabButtonInfo){
						onTabButtonClicked((TabButtonAdapter.TabButtonInfo)item);
					}
				}
			});
		}
		initTab();
		// When auth is requested, initViewPager is skipped here.
		if(isGetAuth()){
			requestGetAuth();
		}else{
			initViewPager();
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_viewpager;
	}
	
	@Override
	protected void onGetAuthSuccess(int userId) {
		super.onGetAuthSuccess(userId);
	}
	
	public int getSwitchUserTipLayout(){
		return R.layout.common_switch_user_tip;
	}
	
	protected void initTab(){
		String strFunId = WUtils.getFunId(this);
		Class<?> activityClass = getSubActivityClass(strFunId);
		if(isSinglePage()){
			Intent intent = new Intent(this,activityClass);
			addTab(FunUtils.getFunName(this), intent);
		}else{
			List<NameObject> listUser = (List<NameObject>) getIntent().getSerializableExtra("users");
			// A missing or empty list adds no pages.
			if(listUser != null && listUser.size() > 0){
				// The overlay shows only for more than one user, and only until its tip item is
				// saved. The top margin leaves the title bar uncovered.
				if(listUser.size() > 1 && TipItem.read(getTipItemId()) == null){
					View v = SystemUtils.inflate(this, getSwitchUserTipLayout());
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
							FrameLayout.LayoutParams.MATCH_PARENT);
					lp.gravity = Gravity.CENTER_HORIZONTAL;
					lp.topMargin = getResources().getDimensionPixelSize(R.dimen.title_height);
					mViewScrollTip = v;
					addContentView(v, lp);
				}
				for(NameObject u : listUser){
					Intent intent = new Intent(this,activityClass);
					// "id"/"uid" both hold the user id and "name"/"uname" the name, so either key
					// reads the same value.
					intent.putExtra("id", u.getId());
					intent.putExtra("name", u.getName());
					intent.putExtra("uid", u.getId());
					intent.putExtra("uname", u.getName());
					addTab(FunUtils.getFunName(this), intent);
				}
			}
		}
	}
	
	/**
	 * A button of the bottom tab bar was clicked.
	 */
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo tbi){
	}
	
	/**
	 * The find style of the function (its filter screen).
	 */
	public FindStyle getFindStyle(){
		return FunctionManager.getFunctionConfiguration(WUtils.getFunId(this)).getFindStyle();
	}
	
	public String getTipItemId(){
		return "userswitchtip-"+WUtils.getFunId(this);
	}

	public String getUserName(Intent intent){
		return intent.getStringExtra("name");
	}
	
	public Class<?> getSubActivityClass(String strFunId){
		return (Class<?>)FunctionManager.
				getFunctionConfiguration(strFunId).
				getListActivityClass();
	}
	
	protected boolean isSinglePage(){
		return !getIntent().hasExtra("users");
	}
	
	@Override
	protected void onViewPagerInited() {
		super.onViewPagerInited();
		setCanScroll(true);
	}
	
	@Override
	protected String getActivityId(int position) {
		// Pages are identified by position, e.g. "0", "1".
		return String.valueOf(position);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The first touch-down hides the tip and saves its item, so the read check in initTab
		// skips the overlay afterwards.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			if(mViewScrollTip != null && mViewScrollTip.getVisibility() == View.VISIBLE){
				mViewScrollTip.setVisibility(View.GONE);
				TipItem.save(getTipItemId());
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public boolean isGetAuth(){
		return false;
	}
}
