/*
 * Hosts three list tabs (in work, off work, exception) and holds one
 * RealtimeReviewSubordinateManager that sorts each located subordinate into a list by type and
 * keeps the tab titles' counts current. Child pages get copies of those lists through the
 * data-from-parent listener methods. A reload runs as a pair of callbacks:
 * startLoadingProgressAnimate clears the manager, hides the search tip, blocks clicks and empties
 * every page. stopLoadingProgressAnimate reverses that and makes each page pull its list again.
 * Searching launches LocationSubordinateActivity, and its result is handed to the search tip
 * plugin.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.ui.a.tab.TabLineIndicatorAnimator;
import com.garbenor.waiqing.ui.locus.realtimereview.ExceptionWorkActivity.ExceptionWorkActivityGetDataListener;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.LookSubordinateFromParentListener;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.LookSubordinateLocationListener;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.LookSubordinateViewAnimateListener;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.SubordinateLocation;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewWithMarkerClusterPlugin.MapViewMarkerDetailViewMarginListener;
import com.garbenor.waiqing.ui.locus.realtimereview.OffWorkActivity.OffWorkActivityGetDataListener;
import com.garbenor.waiqing.ui.locus.realtimereview.SubjectListenerManager.BaseSubjectListener;
import com.garbenor.waiqing.ui.locus.subordinatedistribute.LocusTabLineAnimatorViewProvider;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.LinkedList;
import java.util.List;

public class RealtimeReviewLocusTabActivity extends TitleTabViewPagerActivityGroup implements ExceptionWorkActivityGetDataListener,
		LookSubordinateFromParentListener,LookSubordinateLocationListener,LookSubordinateViewAnimateListener,MapViewMarkerDetailViewMarginListener,
		OffWorkActivityGetDataListener,SearchSubordinateHttpParamsListener,SearchSubordinateViewTipListener,BaseSubjectListener{

	/**
	 * Holds the three lists and updates the tab titles and the indicator color.
	 */
	private RealtimeReviewSubordinateManager manager;
	private TabTitleTextViewHandler inworktitle;
	private TabTitleTextViewHandler offworktitle;
	private TabTitleTextViewHandler exception;
	
	/**
	 * False between the start and stop loading callbacks; onClick then lets only the back view
	 * through.
	 */
	private boolean canClick = true;
	
	/**
	 * Attached by hand in onCreate, not registered as a plugin, so calls that use it before that
	 * point would find null.
	 */
	private SearchSubordinateViewTipPlugin searchtip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TypedArray array = getTheme().obtainStyledAttributes(null, R.styleable.TitleTab, 0, 0);
		// The theme's tab background is used when set, otherwise a fixed drawable; the TypedArray
		// is recycled after use.
		Drawable tabbg = array.getDrawable(R.styleable.TitleTab_tabBg);
		if(tabbg == null)
			tabbg = getResources().getDrawable(R.drawable.gen_subnav_bg);
		WUtils.setViewBackground(findViewById(R.id.tab), tabbg);
		array.recycle();
		
		mViewTitleRight = WUtils.addImageButtonInRight(getBaseScreen(),R.drawable.nav_btn_search,mTabTitle);
		mViewTitleRight.setOnClickListener(this);
		
		// Tab order gives page indices 0, 1 and 2, which setCurrentPageSelected maps to green, red
		// and blue.
		addTab(WUtils.getString(R.string.locus_realtimereview_inwork), InWorkActivity.class);
		addTab(WUtils.getString(R.string.locus_realtimereview_offwork), OffWorkActivity.class);
		addTab(WUtils.getString(R.string.locus_realtimereview_exception), ExceptionWorkActivity.class);
		inworktitle = new TabTitleTextViewHandler(getTitleTextView(R.string.locus_realtimereview_inwork),
				WUtils.getString(R.string.locus_realtimereview_inwork),R.color.locus_realtimeview_tab_green);
		offworktitle = new TabTitleTextViewHandler(getTitleTextView(R.string.locus_realtimereview_offwork),
				WUtils.getString(R.string.locus_realtimereview_offwork),R.color.locus_realtimeview_tab_red);
		exception = new TabTitleTextViewHandler(getTitleTextView(R.string.locus_realtimereview_exception),
				WUtils.getString(R.string.locus_realtimereview_exception),R.color.locus_realtimeview_tab_blue);
		
		// Each title handler is bound under its own key so that adds and clears update that tab's
		// count.
		manager = new RealtimeReviewSubordinateManager();
		manager.bindTabTitleTextViewHandlerWithInwork(inworktitle);
		manager.bindTabTitleTextViewHandlerWithOffwork(offworktitle);
		manager.bindTabTitleTextViewHandlerWithExceptionwork(exception);
		manager.setImageViewIndicator(mImageViewIndicator);
		
		setTabIndicatorAnimator(new TabLineIndicatorAnimator(new LocusTabLineAnimatorViewProvider(this))
		.addAnimatorView(mImageViewIndicator));
		initViewPager();
		// The indicator image is cleared; its color comes from the background the manager sets per
		// page.
		mImageViewIndicator.setImageResource(0);
		
		//searchtip
		searchtip = new SearchSubordinateViewTipPlugin();
		searchtip.onAttachActivity(this);
		searchtip.setManager(manager);
	}
	
	public SearchSubordinateViewTipPlugin getSearchtip() {
		return searchtip;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = false;
		ba.mActivityLayoutId = R.layout.locus_realtimereview_activity;
	}
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// Repaints the indicator for the new page, then lets the search tip decide whether to
		// reappear.
		manager.setCurrentPageSelected(position);
		
		if(searchtip != null){
			searchtip.checkNeedShow();
		}
	}
	
	@Override
	public void locatedSubordinate(SubordinateLocation subordinate) {
		// Called once per located subordinate; the manager files it by type and bumps the matching
		// tab count.
		manager.addSubordinateLocation(subordinate);
	}
	
	@Override
	public List<SubordinateLocation> getSubordinateFromParent() {
		// Each getter returns a new LinkedList, so pages can replace their adapters without
		// touching the manager's lists.
		return new LinkedList<SubordinateLocation>(manager.inwork);
	}
	
	@Override
	public List<SubordinateLocation> exceptionWorkActivityGetDataFromParent() {
		return new LinkedList<SubordinateLocation>(manager.exceptionwork);
	}

	@Override
	public List<SubordinateLocation> offWorkActivityGetDataFromParent() {
		return new LinkedList<SubordinateLocation>(manager.offwork);
	}
	
	@Override
	public void addHttpParams(RequestParams params) {
		// Search parameters come only from the search tip plugin.
		searchtip.addHttpParams(params);
	}
	
	@Override
	public void startLoadingProgressAnimate() {
		// Clearing first resets all three tab counts to zero before the pages empty their rows.
		manager.cleanAllSubordinateLocation();
		searchtip.checkNeedHide();
		canClick = false;
		cleanListViewData();
	}
	
	@Override
	public void stopLoadingProgressAnimate() {
		searchtip.checkNeedShow();
		canClick = true;
		// Runs last so pages read the lists the manager has filled during the load.
		showListViewDataFromParentActivity();
	}
	
	@Override
	public int topMargin() {
		return searchtip.topMargin();
	}
	
	@Override
	public boolean hasselectedusers(){
		return searchtip.hasselectedusers();
	}
	
	/**
	 * Only pages implementing LookSubordinateViewAnimateListener are notified; other pages are
	 * skipped.
	 */
	protected void showListViewDataFromParentActivity(){
		Activity activity;
		for(int i = 0 , length = getPageCount() ; i < length ; i++){
			activity = getActivity(i);
			if(activity instanceof LookSubordinateViewAnimateListener)
				((LookSubordinateViewAnimateListener)activity).stopLoadingProgressAnimate();
		}
	}
	
	protected void cleanListViewData(){
		Activity activity;
		for(int i = 0 , length = getPageCount() ; i < length ; i++){
			activity = getActivity(i);
			if(activity instanceof LookSubordinateViewAnimateListener)
				((LookSubordinateViewAnimateListener)activity).startLoadingProgressAnimate();
		}
	}
	
	@Override
	public void onClick(View v) {
		// While loading, every click except the back view is swallowed.
		if(canClick)
			super.onClick(v);
		else if(mViewBack == v)
			super.onClick(v);
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {		
		super.onTitleRightButtonClicked(v);
		Intent intent = new Intent(this,LocationSubordinateActivity.class);
		intent.putExtra("departselect", true);
		intent.putExtra("name", getString(R.string.locus_realtimereview_searchlocationsubordinate));
		// Uses the search tip's request code so that onActivityResult can route the reply back to
		// it.
		startActivityForResult(intent, searchtip.getRequestCode());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded; the plugin is left to check the request code.
		searchtip.onActivityResult(requestCode, resultCode, data);
	}
}
