package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.Listener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.model.Auth;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A group whose children are the pages of a view pager: one tab (an id and the intent of its
 * screen) a page, added with addTab and put in place by initViewPager. Pages are started all at
 * once (isDirectLoad, when the pager first lays them out) or each when first shown; the "page"
 * extra picks the page shown first.
 */
public class XViewPagerActivityGroup extends XActivityGroup implements ViewPager.OnPageChangeListener{

	protected ViewPager				mViewPager;
	protected List<Intent>			mIntents = new ArrayList<Intent>();
	protected List<String>			mTitles = new ArrayList<String>();

	private final List<Listener<Intent>> mIntentInitListeners = new ArrayList<Listener<Intent>>();
	private final List<FrameLayout>	mPages = new ArrayList<FrameLayout>();
	private boolean					mCanScroll = true;
	private Event					mGetAuthEvent;

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_viewpager;
	}

	// ---- tabs

	public void addTab(int nameResId, Class<?> cls) {
		addTab(getString(nameResId), cls);
	}

	public void addTab(String id, Class<?> cls) {
		addTab(id, new Intent(this, cls));
	}

	public void addTab(String id, Intent intent) {
		onInitTabIntent(id, intent);
		for (Listener<Intent> l : mIntentInitListeners) {
			l.onListenCallback(intent);
		}
		mTitles.add(id);
		mIntents.add(intent);
		onTabIntentAdded(id, intent);
	}

	/**
	 * Told of each tab intent as it is added (after onInitTabIntent).
	 */
	public void addIntentInitListener(Listener<Intent> listener) {
		mIntentInitListeners.add(listener);
	}

	protected void onInitTabIntent(String id, Intent intent) {
	}

	protected void onTabIntentAdded(String id, Intent intent) {
	}

	public int getPageCount() {
		return mIntents.size();
	}

	protected Intent getIntent(int position) {
		return mIntents.get(position);
	}

	/**
	 * The id of the page's child activity: its tab id.
	 */
	protected String getActivityId(int position) {
		return mTitles.get(position);
	}

	/**
	 * The page's child activity; null until it is started.
	 */
	public Activity getActivity(int position) {
		if (position < 0 || position >= getPageCount()) {
			return null;
		}
		return getLocalActivityManager().getActivity(getActivityId(position));
	}

	@Override
	public Activity getCurrentActivity() {
		return getActivity(getCurrentPos());
	}

	public int getCurrentPos() {
		return mViewPager == null ? 0 : mViewPager.getCurrentItem();
	}

	/**
	 * True: every page is started with the pager; false: each when first shown.
	 */
	public boolean isDirectLoad() {
		return true;
	}

	// ---- the pager

	protected void initViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.vp);
		mPages.clear();
		for (int i = 0; i < getPageCount(); i++) {
			mPages.add(new FrameLayout(this));
		}
		mViewPager.setOffscreenPageLimit(Math.max(1, getPageCount()));
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mPages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// direct load: every page starts when the pager first lays out its pages (after the
				// group's onCreate, whose parts the pages may ask for)
				if (isDirectLoad()) {
					loadPage(position);
				}
				View page = mPages.get(position);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mViewPager.removeOnPageChangeListener(this);
		mViewPager.addOnPageChangeListener(this);
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return !mCanScroll;
			}
		});
		int page = getIntent().getIntExtra("page", 0);
		if (page < 0 || page >= getPageCount()) {
			page = 0;
		}
		mViewPager.setCurrentItem(page, false);
		onViewPagerInited();
		onPageSelected(page);
	}

	protected void onViewPagerInited() {
	}

	private void loadPage(int position) {
		FrameLayout page = mPages.get(position);
		if (page.getChildCount() == 0) {
			View v = startChildActivity(getActivityId(position), mIntents.get(position));
			page.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	public void setCanScroll(boolean canScroll) {
		mCanScroll = canScroll;
	}

	/**
	 * Ends the screens of every page but the one shown; each starts again when shown.
	 */
	public void removeAllActivityExcludeCurrentPage() {
		int current = getCurrentPos();
		for (int i = 0; i < mPages.size(); i++) {
			if (i != current && mPages.get(i).getChildCount() > 0) {
				mPages.get(i).removeAllViews();
				SystemUtils.destroy(this, getActivityId(i));
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (position >= 0 && position < mPages.size()) {
			loadPage(position);
			// the page's screen becomes the current child
			startChildActivity(getActivityId(position), mIntents.get(position));
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// ---- the user's rights in the function, asked before the pages where they decide them

	protected void requestGetAuth() {
		showXProgressDialog();
		mGetAuthEvent = AndroidEventManager.getInstance().pushEventEx(
				String.valueOf(WQEventCode.HTTP_GetAuth), this, getFunctionId());
	}

	/**
	 * The user's view type in the function is known: the pages go in place.
	 */
	protected void onGetAuthSuccess(int viewType) {
		initViewPager();
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event == mGetAuthEvent) {
			mGetAuthEvent = null;
			dismissXProgressDialog();
			Auth auth = event.findReturnParam(Auth.class);
			if (event.isSuccess() && auth != null) {
				onGetAuthSuccess(auth.getViewType());
			} else {
				handleEventFail(event);
			}
		}
	}
}
