/*
 * Hosts the location tabs as child activities in a view pager and ties them to a shared store of
 * subordinate locations and a search tip plugin. onCreate builds a tab manager and lets a
 * registered build listener or a subclass hook fill it, then adds one tab per registered child. It
 * creates the location data manager and the search tip the same way: the listener's override
 * first, the subclass hook otherwise. Page selections and count changes fan out through
 * mPageSelectedListeners, which holds the tab manager and the search tip. While subordinate
 * locations load, stored locations are cleared, title clicks other than back are ignored, and
 * child pages are told to clear and later redraw their lists.
 */
package com.garbenor.waiqing.ui.locus.yuangongfenbu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.ui.a.tab.TabLineIndicatorAnimator2;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BaseLocusTabActivity extends TitleTabViewPagerActivityGroup
		implements
			ActivityBasePlugin,
			BaseLocusTabDataListener,
			LookSubordinatePlugin.LookSubordinateLocationListener,
			LookSubordinatePlugin.SearchSubordinateHttpParamsListener,
			LookSubordinatePlugin.LookSubordinateViewAnimateListener,
			MapViewMarkerDetailPlugin.MapViewMarkerDetailViewMarginTopCalculate {
	
	/**
	 * Boolean methods that return true skip the matching onPrePare hook. The two object-returning
	 * methods fall back to the default plugin or intent when they return null.
	 */
	public static interface BaseLocusTabBuildListener extends AppBaseListener{
		/***
		 * 返回 true 时不再执行默认的初始化
		 */
		boolean interruptpRrepareSubordinateLocationDataManager(BaseLocusTabActivity activity,
				BaseSubordinateLocationDataManager manager);
		boolean interruptSubordinateViewTipHandler(BaseLocusTabActivity activity,
				LocusTabFloatViewTipPlugin pulgin);
		boolean interruptPrePareLocusTab(BaseLocusTabActivity activity,BaseLocusTabManager tabmanager);
		LocusTabFloatViewTipPlugin interruptCreateSubordinateViewTip(BaseLocusTabActivity activity , BaseSubordinateLocationDataManager dataManager);
		Intent interruptSetLunchActivityIntent(Activity activity);
		
	}

	protected BaseLocusTabBuildListener listener = null;

	/**
	 * False between startLoadingProgressAnimate and stopLoadingProgressAnimate.
	 */
	private boolean canClick = true;

	protected LocusTabFloatViewTipPlugin searchtip;
	protected BaseSubordinateLocationDataManager mSubordinateLocationManager;
	/**
	 * onCreate adds the tab manager first and the search tip last, so the tip sees each event
	 * after the manager.
	 */
	protected List<BaseLocusTabPageListener> mPageSelectedListeners;
	private BaseLocusTabManager childActivityManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the first manager the collection yields is used; with none, every default applies.
		Collection<BaseLocusTabBuildListener> listeners = WQApplication.getManagers(BaseLocusTabBuildListener.class);
		if(listeners.size()>0){
			this.listener = (BaseLocusTabBuildListener) listeners.iterator().next();
		}

		mViewTitleRight = WUtils.addImageButtonInRight(getBaseScreen(),
				R.drawable.nav2_btn_search, mTabTitle);
		mViewTitleRight.setOnClickListener(this);

		mPageSelectedListeners = new ArrayList<BaseLocusTabPageListener>();

		childActivityManager = createLocusTabManager();
		mPageSelectedListeners.add(childActivityManager);
		
		// Child activities must be registered on the manager by the end of this step, since the
		// loops below build the tabs from it.
		if(this.listener==null||!this.listener.interruptPrePareLocusTab(this, childActivityManager)){
			onPrePareLocusTabManager(childActivityManager);
		}
		
		for (Map.Entry<Integer, Class<? extends BaseActivity>> activitys : childActivityManager
				.returnChildActivity().entrySet()) {

			addTab(activitys.getKey(), activitys.getValue());
		}
		// Title handlers look up the title views of the tabs just added, so this must follow
		// addTab.
		childActivityManager.onInitTabTitleHandler();// 初始化各tab标题
		for (Map.Entry<Integer, Class<? extends BaseActivity>> activitys : childActivityManager
				.returnChildActivity().entrySet()) {

			// Pushes a count of 0 to each tab so every title shows 0 above its name before data
			// arrives; only the tab manager is listening at this point.
			notifyActivityDataChanged(activitys.getKey(), 0);
		}

		// 位置信息数据管理对象
		mSubordinateLocationManager = new BaseSubordinateLocationDataManager(this);
		
		if(this.listener==null||!this.listener.interruptpRrepareSubordinateLocationDataManager(this,mSubordinateLocationManager)){
			onPrePareSubordinateLocationManager(mSubordinateLocationManager);
		}

		// The indicator line is sized to at least 36dp wide and 2dp high before it is handed to
		// the animator.
		mImageViewIndicator.setMinimumWidth(WUtils.dipToPixel(36));
		WUtils.setViewLayoutParamsHeight(mImageViewIndicator,
				WUtils.dipToPixel(2));
		TabLineIndicatorAnimator2 animator = new TabLineIndicatorAnimator2(
				mTabWidget,
				mImageViewIndicator,
				new TabLineIndicatorAnimator2.SimpleLineProvider(mTabWidget));
		setTabIndicatorAnimator(animator);

		initViewPager();
		
		// With no listener, or a null from it, the default factory supplies the tip;
		// addHttpParams, the loading callbacks and the title click all call searchtip directly.
		if(this.listener!=null){
			searchtip = listener.interruptCreateSubordinateViewTip(this, mSubordinateLocationManager);
		}
		if(searchtip==null){
			searchtip = createSearchSubordinateViewTipPlugin();
		}
	
		
		if(this.listener==null||!this.listener.interruptSubordinateViewTipHandler(this, searchtip)){
			onPrePareSubordinateViewTipHandler(searchtip);
		}

		// The tip is attached here by direct call and then joins the page listeners.
		searchtip.onAttachActivity(this);
		mPageSelectedListeners.add(searchtip);

	}

	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mAddBackButton = false;
		baseAttribute.mActivityLayoutId = R.layout.locus_realtimereview_activity;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Empties the shared location store once the activity is destroyed.
		mSubordinateLocationManager.clear();
	}

	/**
	 * Factory that subclasses override to supply a different tab manager; onCreate calls it once.
	 */
	protected BaseLocusTabManager createLocusTabManager() {
		return new BaseLocusTabManager(this, mImageViewIndicator);
	}

	/**
	 * Called only when the build listener supplies no plugin; mSubordinateLocationManager is
	 * already set when onCreate calls this.
	 */
	protected LocusTabFloatViewTipPlugin createSearchSubordinateViewTipPlugin() {
		return new LocusTabFloatViewTipPlugin(mSubordinateLocationManager);
	}

	/**
	 * Empty by default, so unless an override or a listener registers child activities, the
	 * manager has no tabs to add.
	 */
	protected void onPrePareLocusTabManager(BaseLocusTabManager BaseLocusTabManager) {
	}

	protected void onPrePareSubordinateLocationManager(
			BaseSubordinateLocationDataManager subordinateLocationManager) {

	}
	
	protected void onPrePareSubordinateViewTipHandler(
			LocusTabFloatViewTipPlugin subordinateViewTipPlugin) {

	}

	@Override
	public void onPageSelected(int postion) {
		super.onPageSelected(postion);
		for (BaseLocusTabPageListener listener : mPageSelectedListeners) {
			// LinkedMap.get(int) returns the key at that insertion index, not a mapped class, so
			// each listener receives the selected page's tab key; page 1 gets the second
			// registered key.
			listener.onPageSelected(childActivityManager.returnChildActivity()
					.get(postion), postion);
		}
		/***
		 * 当viewpager切换的时候通知子activity
		 */
		for(Map.Entry<Integer, Class<? extends BaseActivity>> activitys :childActivityManager.returnChildActivity().entrySet()){
			// Children are found by the string of their tab key. Only children that implement the
			// page listener are notified.
			Activity act = getActivity(getString(activitys.getKey()));
			if(act!=null&&act instanceof BaseLocusTabPageListener){
				((BaseLocusTabPageListener)act).onPageSelected(childActivityManager.returnChildActivity()
					.get(postion), postion);
			}
			
		}
	}

	/**
	 * The tab manager turns the count into the title text; the tip receives the same call.
	 */
	protected void notifyActivityDataChanged(Integer tabKey, int count) {
		for (BaseLocusTabPageListener listener : mPageSelectedListeners) {
			listener.onPageDataChanged(tabKey, count);
		}
	}

	@Override
	public void locatedSubordinate(LookSubordinatePlugin.SubordinateLocation subordinatelocation) {
		// Reported locations go into the shared store, which getSubordinateLocation later reads
		// for each tab.
		mSubordinateLocationManager.addSubordinateLocation(subordinatelocation);

	}


	public static interface BaseLocusTabPageListener {
		public void onPageSelected(Integer tabKey, int position);

		public void onPageDataChanged(Integer tabKey, int count);
	}

	@Override
	public void addHttpParams(RequestParams param) {
		// Request parameters for the subordinate search come only from the tip plugin.
		searchtip.addHttpParams(param);
	}

	@Override
	public void startLoadingProgressAnimate() {
		// Before a new load, every tab's stored locations are cleared and each child page is told
		// to empty its list.
		for(Map.Entry<Integer, Class<? extends BaseActivity>> activitys :childActivityManager.returnChildActivity().entrySet()){
			mSubordinateLocationManager.cleanSubordinateLocation(activitys.getKey());
		}
		searchtip.checkNeedHide();
		canClick = false;
		cleanListViewData();
	}

	@Override
	public void stopLoadingProgressAnimate() {
		// getCurrentPos is an index, so the LinkedMap lookup again yields the current tab's key.
		searchtip.onPageSelected(childActivityManager.returnChildActivity().get(getCurrentPos()),getCurrentPos());
		canClick = true;
		showListViewDataFromParentActivity();
	}

	/***
	 * 计算listview列表的顶部间距
	 */
	@Override
	public int calculateMargintop() {
		if (searchtip == null) {
			return 0;
		}
		return searchtip.topMargin();
	}

	/***
	 * 通知listview清除显示的
	 */
	protected void cleanListViewData() {
		for (int i = 0; i < this.getPageCount(); i++) {
			Activity act = this.getActivity(i);
			if (act instanceof LookSubordinatePlugin.LookSubordinateViewAnimateListener) {
				((LookSubordinatePlugin.LookSubordinateViewAnimateListener) act)
						.startLoadingProgressAnimate();
			}
		}
	}

	/***
	 * 通知listview显示的
	 */
	protected void showListViewDataFromParentActivity() {
		for (int i = 0; i < this.getPageCount(); i++) {
			Activity act = this.getActivity(i);
			if (act instanceof LookSubordinatePlugin.LookSubordinateViewAnimateListener) {
				((LookSubordinatePlugin.LookSubordinateViewAnimateListener) act)
						.stopLoadingProgressAnimate();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// While loading, only the back view still reaches the base click handling.
		if (canClick || mViewBack == v) {
			super.onClick(v);
		}
	}

	public List<LookSubordinatePlugin.SubordinateLocation> getSubordinateLocation(int tabkey) {
		return mSubordinateLocationManager.getSubordinateLocation(tabkey);
	}

	@Override
	public List<LookSubordinatePlugin.SubordinateLocation> getSubordinateLocation(String className) {

		for (Map.Entry<Integer, Class<? extends BaseActivity>> activitys : childActivityManager
				.returnChildActivity().entrySet()) {
			try {
				// An unknown class name is logged and skipped. When no tab matches, an empty
				// immutable list is returned.
				if (activitys.getValue().equals(Class.forName(className))) {
					return getSubordinateLocation(activitys.getKey().intValue());
				}

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return Collections.emptyList();
	}


	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		Intent intent =null;
		if(listener!=null){
			// A listener may choose the search screen; otherwise LocationSubordinateActivity opens
			// with department selection on and the search title.
			intent = this.listener.interruptSetLunchActivityIntent(this);
		}
		if(intent==null){
			intent = new Intent(this,
					LocationSubordinateActivity.class);
			intent.putExtra("departselect", true);
			intent.putExtra("name",getString(R.string.locus_realtimereview_searchlocationsubordinate));
		}
	
		// The tip's currently selected users travel under "data", and the result returns with the
		// tip's request code.
		DataContext jsoncontext = new DataContext("");
		jsoncontext.setItem(searchtip.getSelectusers());
		intent.putExtra("data", jsoncontext);
		startActivityForResult(intent, searchtip.getRequestCode());

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is handed to the tip, whatever its request code.
		searchtip.onActivityResult(requestCode, resultCode, data);

	}

}
