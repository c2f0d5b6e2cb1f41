package com.garbenor.waiqing.ui.workreport;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.activity.CommonTabViewPagerActivityGroup;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.IdAndName;

import java.util.List;

/**
 * The work reports of a function ("fun_id": daily, weekly or monthly reports) with a tab a
 * template: the function's templates (URLUtils.GetTempletList, of the function's template type
 * when it has one) are handed to addTabWithList, which makes the tabs; the template to show first
 * is the "templateId" extra (mTemplateId). Pages left are destroyed unless isDestroyItem says no.
 */
public class WorkReportListTabActivity extends CommonTabViewPagerActivityGroup {

	protected String mTemplateId;
	private TabLayout mTabLayout;
	private Event mTempletEvent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mTemplateId = getIntent().getStringExtra("templateId");
		super.onCreate(savedInstanceState);
		mTabLayout = new TabLayout((View) findViewById(R.id.tab).getParent());
		requestTemplets();
	}

	protected void requestTemplets() {
		HttpMapValueBuilder values = new HttpMapValueBuilder();
		FunctionConfiguration fc = FunctionManager.getFunctionConfiguration(getFunctionId());
		if (fc != null && !TextUtils.isEmpty(fc.getTemplateId())) {
			values.put("type_id", fc.getTemplateId());
		}
		showXProgressDialog();
		mTempletEvent = AndroidEventManager.getInstance().pushEventEx(URLUtils.GetTempletList, this, values.build());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event == mTempletEvent) {
			mTempletEvent = null;
			dismissXProgressDialog();
			if (event.isSuccess()) {
				List<IdAndName> list = event.findReturnParam(List.class);
				addTabWithList(list == null ? new java.util.ArrayList<IdAndName>() : list);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// templates still asked end without building the pages of a screen that is gone
		if (mTempletEvent != null) {
			mTempletEvent.removeEventListener(this);
		}
	}

	/**
	 * The templates came: the tabs of an earlier list are taken away (a subclass adds a tab a
	 * template, then initViewPager(index)).
	 */
	protected void addTabWithList(List<IdAndName> listTemp) {
		mIntents.clear();
		mTitles.clear();
		mTabWidget.removeAllViews();
		mMapIdToTitleTextView.clear();
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
		}
		getLocalActivityManager().removeAllActivities();
	}

	/**
	 * The pages go in place with the tab index shown.
	 */
	protected void initViewPager(int index) {
		initViewPager();
		if (index >= 0 && index < getPageCount()) {
			onTabSelected(index);
		}
	}

	/**
	 * The tab at the index is shown.
	 */
	public void onTabSelected(int nTabIndex) {
		mViewPager.setCurrentItem(nTabIndex);
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		if (isDestroyItem()) {
			removeAllActivityExcludeCurrentPage();
		}
	}

	/**
	 * True: the pages not shown are destroyed when another is shown (started again when shown).
	 */
	public boolean isDestroyItem() {
		return true;
	}

	public TabLayout getTabLayout() {
		return mTabLayout;
	}

	/**
	 * The tabs and their pages (hidden when there are no templates).
	 */
	public static class TabLayout {
		private final View mContentView;

		public TabLayout(View contentView) {
			mContentView = contentView;
		}

		public View getContentView() {
			return mContentView;
		}
	}
}
