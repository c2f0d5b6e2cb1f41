package com.garbenor.waiqing.activity.fun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.XActivityGroup;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.Auth;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing_core.R;

/**
 * A function's list seen from the user's perspective: the user's rights in the function (GetAuth)
 * give the view type, with which the tab class (the function's list screen unless onInitTab names
 * another) is started under this group's title. The title's find button shows the find screen in
 * the group's sliding menu, for those that make one (createSlidingActivityHelper).
 */
public class PerspectiveTabActivity extends XActivityGroup{

	protected Class<?>			mTabClass;
	protected boolean			mLeaderPerspective;
	protected RelativeLayout	mRelativeLayoutTitle;

	private ViewGroup			mViewContent;
	private int					mViewType;
	private Event				mGetAuthEvent;
	private FindStyle			mFindStyle;

	public PerspectiveTabActivity(){
		super();
	}

	public PerspectiveTabActivity(boolean singleActivityMode){
		super(singleActivityMode);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.web_load_activity;
		ba.mTitleText = FunUtils.getFunName(getFunctionId());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mViewContent = (ViewGroup)findViewById(R.id.viewContent);
		mRelativeLayoutTitle = (RelativeLayout)mScreen.getViewTitle();
		onInitTab(WQApplication.isLeader());
		requestGetAuth();
	}

	/**
	 * Names the tab class: the function's list screen.
	 */
	protected void onInitTab(boolean bLeaderPerspective){
		initTab(FunctionManager.getFunctionConfiguration(getFunctionId()).getListActivityClass(), bLeaderPerspective);
	}

	protected void initTab(Class<?> cls, boolean bLeaderPerspective){
		mTabClass = cls;
		mLeaderPerspective = bLeaderPerspective;
	}

	/**
	 * Asks the user's rights in the function; their view type starts the tab.
	 */
	protected void requestGetAuth(){
		showXProgressDialog();
		mGetAuthEvent = AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_GetAuth, this, getFunctionId());
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event == mGetAuthEvent){
			mGetAuthEvent = null;
			dismissXProgressDialog();
			Auth auth = event.findReturnParam(Auth.class);
			if(event.isSuccess() && auth != null){
				handleViewType(auth.getViewType());
			}else{
				handleEventFail(event);
			}
		}
	}

	/**
	 * Starts the tab class with the view type.
	 */
	public void handleViewType(int viewType){
		setViewType(viewType);
		if(mTabClass == null){
			return;
		}
		Intent intent = new Intent(this, mTabClass);
		if(getIntent().getExtras() != null){
			intent.putExtras(getIntent().getExtras());
		}
		addPublicExtras(intent);
		View v = startChildActivity(mTabClass.getName(), intent);
		if(v.getParent() == null){
			mViewContent.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	protected void setViewType(int viewType){
		mViewType = viewType;
	}

	public int getViewType(){
		return mViewType;
	}

	/**
	 * What the tab is started with besides this group's extras: the view type.
	 */
	protected void addPublicExtras(Intent intent){
		intent.putExtra("view_type", mViewType);
		intent.putExtra("plan_type", mViewType);
	}

	/**
	 * Ends the tab (and the other children).
	 */
	protected void clearActivitys(){
		getLocalActivityManager().removeAllActivities();
		mViewContent.removeAllViews();
	}

	public View addTextButtonInTitleRight(int textId){
		View v = mScreen.addTextButtonInTitleRight(textId);
		if(mViewTitleRight == null){
			mViewTitleRight = v;
		}
		return v;
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		onShowFindActivity();
	}

	protected void onShowFindActivity(){
	}

	/**
	 * The function's find screen, or null.
	 */
	protected Class<?> getFindClass(){
		return FunctionManager.getFunctionConfiguration(getFunctionId()).getFindActivityClass();
	}

	/**
	 * Shows the find screen in the sliding menu, for the tab's screen.
	 */
	protected void showFindActivity(Class<?> cls){
		Bundle bundle = new Bundle();
		Activity current = getCurrentActivity();
		if(current != null){
			bundle.putSerializable("class", current.getClass());
		}
		if(cls == Find2Activity.class){
			showFindActivity(bundle);
		}else if(mFindActivityShower != null){
			mFindActivityShower.showMenuActivity(cls, bundle);
		}
	}

	/**
	 * The shower of the find screen in the sliding menu; null without one.
	 */
	public FindActivityShower getFindActivityShower(){
		return mFindActivityShower;
	}

	public FindStyle getFindStyle(){
		if(mFindStyle == null){
			mFindStyle = FunctionManager.getFunctionConfiguration(getFunctionId()).getFindStyle();
		}
		return mFindStyle;
	}
}
