package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.locale.LocaleManager;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.BaseScreen;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XException;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.FindActivityParent;
import com.garbenor.waiqing.activity.fun.FindActivityParentShower;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper;

/**
 * A screen that hosts other screens (child activities of its local activity manager) under its
 * own frame, as a BaseActivity does for one: its layout and title from onInitAttribute, the title's
 * buttons, the progress dialog while its events run, and a sliding menu on the right for those who
 * ask for it (createSlidingActivityHelper, before super.onCreate), where the find screen of its
 * children is shown (FindActivityParent).
 */
public class XActivityGroup extends ActivityGroup implements EventManager.OnEventListener,
		View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, FindActivityParent {

	protected BaseScreen			mScreen;
	protected TextView				mTextViewTitle;
	protected View					mViewBack;
	protected View					mViewTitleRight;
	protected boolean				mIsResume;
	protected SlidingActivityHelper	mHelper;
	protected FindActivityParentShower	mFindActivityShower;
	private Event					mRefreshEvent;
	private String					mLastChildId;

	public XActivityGroup() {
		this(true);
	}

	/**
	 * singleActivityMode: only the current child is resumed (see ActivityGroup).
	 */
	public XActivityGroup(boolean singleActivityMode) {
		super(singleActivityMode);
	}

	/** The language chosen in the settings holds on every screen (LocaleManager). */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseActivity.BaseAttribute ba = new BaseActivity.BaseAttribute();
		onInitAttribute(ba);
		mScreen = new BaseScreen(this, ba.mHasTitle) {
			@Override
			protected void onTitleRightButtonClicked(View v) {
				XActivityGroup.this.onTitleRightButtonClicked(v);
			}
		};
		if (ba.mSetContentView && (ba.mActivityLayoutId != 0 || ba.mHasTitle)) {
			setContentView(mScreen.createContentView(ba.mActivityLayoutId));
		} else if (ba.mActivityLayoutId != 0) {
			setContentView(mScreen.bindContentView(ba.mActivityLayoutId));
		}
		mTextViewTitle = mScreen.getTextViewTitle();
		if (ba.mAddBackButton && mScreen.getImageViewBack() != null) {
			mViewBack = mScreen.getImageViewBack();
			mViewBack.setVisibility(View.VISIBLE);
			mViewBack.setOnClickListener(this);
		}
		if (mTextViewTitle != null) {
			if (ba.mTitleText != null) {
				mTextViewTitle.setText(ba.mTitleText);
			} else if (ba.mTitleTextStringId != 0) {
				mTextViewTitle.setText(ba.mTitleTextStringId);
			}
		}
		if (mHelper != null) {
			setBehindContentView(new View(this));
		}
	}

	/**
	 * The group's layout and title (a group has a back button unless told otherwise).
	 */
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		ba.mAddBackButton = true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mHelper != null) {
			mHelper.onPostCreate(savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsResume = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mScreen.dismissAllXProgressDialog();
	}

	public BaseScreen getBaseScreen() {
		return mScreen;
	}

	public String getFunctionId() {
		return WUtils.getFunId(this);
	}

	// ---- children

	/**
	 * Starts (or brings back) the child of the id and gives its window's view.
	 */
	public View startChildActivity(String id, Intent intent) {
		// a child is a screen of the group's function (unless its intent names one)
		if (!intent.hasExtra("fun_id")) {
			intent.putExtra("fun_id", WUtils.getFunId(this));
			intent.putExtra("parent_fun_id", WUtils.getParentFunId(this));
		}
		mLastChildId = id;
		return getLocalActivityManager().startActivity(id, intent).getDecorView();
	}

	/**
	 * The resumed child; a group that keeps several children resumed (not singleActivityMode) has
	 * none such, and gives the child it started last.
	 */
	public Activity getCurrentActivity() {
		Activity a = getLocalActivityManager().getCurrentActivity();
		return a == null && mLastChildId != null ? getLocalActivityManager().getActivity(mLastChildId) : a;
	}

	/**
	 * A text button on the right of the group's title for one of its children (the child's own
	 * title is hidden); its clicks go to the button's own listener.
	 */
	public View addTextButtonInTitleRight(int textId, Activity child) {
		View v = mScreen.addTextButtonInTitleRight(textId);
		if (mViewTitleRight == null) {
			mViewTitleRight = v;
		}
		return v;
	}

	// ---- title and clicks

	protected void onTitleRightButtonClicked(View v) {
	}

	@Override
	public void onClick(View v) {
		if (v == mViewBack) {
			onBackPressed();
		} else if (v == mViewTitleRight) {
			onTitleRightButtonClicked(v);
		}
	}

	// ---- events

	/**
	 * Pushes the event with a progress; its end comes to onRefreshEventEnd.
	 */
	public void pushRefreshEvent(String code, Object... params) {
		showXProgressDialog();
		mRefreshEvent = AndroidEventManager.getInstance().pushEventEx(code, this, params);
	}

	@Override
	public void onEventRunEnd(Event event) {
		if (event == mRefreshEvent) {
			mRefreshEvent = null;
			onRefreshEventEnd(event);
		}
	}

	/**
	 * A failed event's message, as a BaseActivity shows it.
	 */
	protected void handleEventFail(Event event) {
		Exception e = event.getFailException();
		if (e instanceof XException) {
			ToastManager.getInstance(this).show(e.getMessage());
		} else if (e != null) {
			mScreen.showNetworkErrorTip();
		}
	}

	/**
	 * The end of a refresh event: the progress goes, a failure is told.
	 */
	protected void onRefreshEventEnd(Event event) {
		dismissXProgressDialog();
		if (!event.isSuccess()) {
			handleEventFail(event);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	/**
	 * Ends a refresh in progress (the progress dialog).
	 */
	public void completeRefresh() {
		dismissXProgressDialog();
	}

	protected void showXProgressDialog() {
		mScreen.showXProgressDialog();
	}

	protected void showXProgressDialog(String text) {
		mScreen.showXProgressDialog(text);
	}

	protected void dismissXProgressDialog() {
		mScreen.dismissXProgressDialog();
	}

	// ---- the sliding menu on the right

	/**
	 * Must run before super.onCreate so that the content reaches the helper. The menu opens from
	 * code only.
	 */
	protected void createSlidingActivityHelper(Bundle savedInstanceState) {
		mHelper = new SlidingActivityHelper(this);
		mHelper.onCreate(savedInstanceState);
		SlidingMenu slidingMenu = mHelper.getSlidingMenu();
		slidingMenu.setShadowWidth(SystemUtils.dipToPixel(this, 7));
		slidingMenu.setShadowDrawable(R.drawable.gen_shadow);
		slidingMenu.setBehindOffset(SystemUtils.dipToPixel(this, 80));
		slidingMenu.setFadeDegree(0);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingMenu.setMode(SlidingMenu.RIGHT);
		mFindActivityShower = new FindActivityParentShower(this, mHelper);
	}

	/**
	 * The find screen in the sliding menu (only for a group with one).
	 */
	@Override
	public void showFindActivity(Bundle bundle) {
		if (mFindActivityShower != null) {
			mFindActivityShower.showFindActivity(bundle);
		}
	}

	@Override
	public void addCache(Bundle bundle) {
		if (mFindActivityShower != null) {
			mFindActivityShower.addCache(bundle);
		}
	}

	@Override
	public void findFinish() {
		if (mFindActivityShower != null) {
			mFindActivityShower.findFinish();
		}
	}

	public SlidingMenu getSlidingMenu() {
		return mHelper != null ? mHelper.getSlidingMenu() : null;
	}

	public void setBehindContentView(View v) {
		if (mHelper != null) {
			mHelper.setBehindContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		if (v == null && mHelper != null) {
			v = mHelper.findViewById(id);
		}
		return v;
	}

	@Override
	public void setContentView(View v) {
		setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params) {
		super.setContentView(v, params);
		if (mHelper != null) {
			mHelper.registerAboveContentView(v, params);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mHelper != null) {
			mHelper.onSaveInstanceState(outState);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mHelper != null && mHelper.onKeyUp(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
