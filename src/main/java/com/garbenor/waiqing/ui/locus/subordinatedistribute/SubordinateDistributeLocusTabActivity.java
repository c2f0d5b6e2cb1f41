/*
 * Hosts three tabs (online, offline and no-task subordinates) over one shared set of location
 * data. A SubordinateDistributeManager collects each subordinate location reported by a child tab,
 * and each tab later pulls its own list back as a fresh copy. The search tip plugin supplies extra
 * HTTP parameters, the top margin and the result of the search screen. While a load runs, the
 * manager is cleared, clicks other than back are ignored and every child tab is told to start its
 * progress animation, all undone by the matching stop call. In onCreate, tabs must be added before
 * their title views are looked up.
 */
package com.garbenor.waiqing.ui.locus.subordinatedistribute;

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
import com.garbenor.waiqing.ui.locus.realtimereview.LocationSubordinateActivity;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewWithMarkerClusterPlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.RefreshLookSubordinatePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.SearchSubordinateHttpParamsListener;
import com.garbenor.waiqing.ui.locus.realtimereview.SearchSubordinateViewTipListener;
import com.garbenor.waiqing.ui.locus.realtimereview.SearchSubordinateViewTipPlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.SubjectListenerManager;
import com.garbenor.waiqing.ui.locus.realtimereview.TabTitleTextViewHandler;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SubordinateDistributeLocusTabActivity extends
		TitleTabViewPagerActivityGroup implements
		LookSubordinatePlugin.LookSubordinateFromParentListener,
		LookSubordinatePlugin.LookSubordinateLocationListener,
		LookSubordinatePlugin.LookSubordinateViewAnimateListener,
		MapViewWithMarkerClusterPlugin.MapViewMarkerDetailViewMarginListener,
		SearchSubordinateHttpParamsListener, SearchSubordinateViewTipListener,
		SubjectListenerManager.BaseSubjectListener,
		NoTaskActivity.NoTaskActivityGetDataListener,
		OffLineActivity.OffLineActivityGetDataListener,
		OffLineRefreshLookSubordinatePlugin.OffLineRefreshListener {

	/**
	 * Created at the end of onCreate; most callbacks below dereference it without a null check, so
	 * they must not run before onCreate finishes.
	 */
	private SearchSubordinateViewTipPlugin searchtip;
	private SubordinateDistributeManager manager;

	private TabTitleTextViewHandler inlinetitle;
	private TabTitleTextViewHandler offlinetitle;
	private TabTitleTextViewHandler notasktitle;

	/**
	 * False between startLoadingProgressAnimate and stopLoadingProgressAnimate; onClick reads it
	 * to block every view except the back button.
	 */
	private boolean canClick = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the themed tabBg attribute and falls back to a bundled drawable when the theme
		// does not define it; the TypedArray is recycled only after the drawable has been taken.
		TypedArray ta = getTheme().obtainStyledAttributes(null,
				R.styleable.TitleTab, 0, 0);
		Drawable bg = ta.getDrawable(R.styleable.TitleTab_tabBg);
		if (bg == null) {
			bg = getResources().getDrawable(R.drawable.gen_subnav_bg);
		}
		WUtils.setViewBackground(findViewById(R.id.tab), bg);
		ta.recycle();

		// 搜索按钮
		mViewTitleRight = WUtils.addImageButtonInRight(getBaseScreen(),
				R.drawable.nav_btn_search, mTabTitle);
		mViewTitleRight.setOnClickListener(this);

		// The order of these calls fixes the page indices: online is 0, offline is 1, no-task is
		// 2, and reload relies on index 0.
		this.addTab(
				WUtils.getString(R.string.locus_realtimereview_inline),
				InLineActivity.class);
		this.addTab(
				WUtils.getString(R.string.locus_realtimereview_offline),
				OffLineActivity.class);
		this.addTab(
				WUtils.getString(R.string.locus_realtimereview_notask),
				NoTaskActivity.class);

		// Each handler finds its title view by the same string id used in addTab, so these must
		// come after the tabs are added.
		inlinetitle = new TabTitleTextViewHandler(
				this.getTitleTextView(R.string.locus_realtimereview_inline),
				WUtils.getString(R.string.locus_realtimereview_inline),
				R.color.locus_realtimeview_tab_green);
		offlinetitle = new TabTitleTextViewHandler(
				this.getTitleTextView(R.string.locus_realtimereview_offline),
				WUtils.getString(R.string.locus_realtimereview_offline),
				R.color.locus_realtimeview_tab_red);
		notasktitle = new TabTitleTextViewHandler(
				this.getTitleTextView(R.string.locus_realtimereview_notask),
				WUtils.getString(R.string.locus_realtimereview_notask),
				R.color.locus_realtimeview_tab_blue);

		// The manager gets all three title handlers and the indicator image, so it can reach the
		// tab titles and the indicator directly.
		manager = new SubordinateDistributeManager();
		manager.bindTabTitleTextViewHandlerWithInLine(inlinetitle);
		manager.bindTabTitleTextViewHandlerWithOffLine(offlinetitle);
		manager.bindTabTitleTextViewHandlerWithNoTask(notasktitle);
		manager.setImageViewIndicator(mImageViewIndicator);

		TabLineIndicatorAnimator animator = new TabLineIndicatorAnimator(
				new LocusTabLineAnimatorViewProvider(
						SubordinateDistributeLocusTabActivity.this));
		setTabIndicatorAnimator(animator.addAnimatorView(mImageViewIndicator));

		this.initViewPager();

		// Built after initViewPager, so a page selection fired before this point finds searchtip
		// null, which is why onPageSelected checks it.
		searchtip = new SearchDistributeSubordinateViewTipPlugin(manager);
		searchtip.onAttachActivity(this);
		mImageViewIndicator.setImageResource(0);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mAddBackButton = false;
		baseAttribute.mActivityLayoutId = R.layout.locus_realtimereview_activity;
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// The manager is told the new page before the tip is re-checked, so the tip is evaluated
		// against the current tab.
		manager.setCurrentPageSelected(position);
		// 更新顶部提示信息
		if (searchtip != null) {
			searchtip.checkNeedShow();
		}
	}

	@Override
	public boolean hasselectedusers() {
		return searchtip.hasselectedusers();
	}

	@Override
	public void locatedSubordinate(LookSubordinatePlugin.SubordinateLocation subordinate) {
		manager.addSubordinateLocation(subordinate);
	}

	@Override
	public List<LookSubordinatePlugin.SubordinateLocation> getSubordinateFromParent() {
		// A new list is returned, so a caller that changes it leaves the manager's list untouched;
		// the offline and no-task getters do the same.
		return new LinkedList<LookSubordinatePlugin.SubordinateLocation>(
				manager.inline);
	}

	@Override
	public List<LookSubordinatePlugin.SubordinateLocation> offLineActivityGetDataFromParent() {
		return new ArrayList<LookSubordinatePlugin.SubordinateLocation>(
				manager.offline);
	}

	@Override
	public List<LookSubordinatePlugin.SubordinateLocation> notaskActivityGetDataFromParent() {
		return new ArrayList<LookSubordinatePlugin.SubordinateLocation>(
				manager.notask);
	}

	@Override
	public void addHttpParams(RequestParams params) {
		searchtip.addHttpParams(params);
	}

	@Override
	public int topMargin() {
		return searchtip.topMargin();
	}

	@Override
	public void startLoadingProgressAnimate() {
		// Clearing before loading keeps locations from an earlier load from mixing with the new
		// results.
		manager.cleanAllSubordinateLocation();
		searchtip.checkNeedHide();
		canClick = false;
		// Every tab is told to start, matching the stop call below.
		for (int i = 0; i < this.getPageCount(); i++) {
			Activity currentactivity = this.getActivity(i);
			// Pages that do not implement the animate listener are skipped rather than cast.
			if (currentactivity instanceof LookSubordinatePlugin.LookSubordinateViewAnimateListener) {
				((LookSubordinatePlugin.LookSubordinateViewAnimateListener) currentactivity)
						.startLoadingProgressAnimate();
			}
		}
	}

	@Override
	public void stopLoadingProgressAnimate() {
		searchtip.checkNeedShow();
		canClick = true;
		for (int i = 0; i < this.getPageCount(); i++) {
			Activity currentactivity = this.getActivity(i);
			if (currentactivity instanceof LookSubordinatePlugin.LookSubordinateViewAnimateListener) {
				((LookSubordinatePlugin.LookSubordinateViewAnimateListener) currentactivity)
						.stopLoadingProgressAnimate();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// During loading only the back view reaches the base handler, so the search button cannot
		// open the search screen mid-load.
		if (canClick) {
			super.onClick(v);
		} else {
			if (mViewBack == v) {
				super.onClick(v);
			}
		}
	}

	@Override
	public void reload() {
		// Switches to the first (online) tab, then reloads every refresh plugin of that page; the
		// cast requires page 0 to be a BaseActivity.
		this.mViewPager.setCurrentItem(0);
		BaseActivity firstActivity = (BaseActivity) getActivity(0);
		for (RefreshLookSubordinatePlugin plugin : firstActivity
				.getPlugins(RefreshLookSubordinatePlugin.class)) {
			plugin.reload();
		}
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		Intent intent = new Intent(this, LocationSubordinateActivity.class);
		// The extras ask the search screen to allow department selection and give it a title.
		intent.putExtra("departselect", true);
		intent.putExtra(
				"name",
				this.getString(R.string.locus_realtimereview_searchlocationsubordinate));
		// The request code comes from searchtip, so its onActivityResult can recognise this result
		// among others.
		startActivityForResult(intent, searchtip.getRequestCode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded; searchtip can ignore request codes that are not its own.
		searchtip.onActivityResult(requestCode, resultCode, data);
	}

}
