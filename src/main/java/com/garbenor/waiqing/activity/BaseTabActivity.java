package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper;
import com.garbenor.core.locale.LocaleManager;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager.OnEventListener;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.UnreadNumberView;
import com.garbenor.waiqing.activity.fun.FindActivityParent;
import com.garbenor.waiqing.activity.fun.FindActivityParentShower;
import com.garbenor.waiqing.baseui.TranslucentStatusBarManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts each tab's activity inside this group through the local activity manager, tagged by class
 * name. It wraps itself in a sliding menu only when mHelper is set.
 */
public class BaseTabActivity extends ActivityGroup implements OnEventListener,
		SlidingActivityBase, SlidingMenuParent,FindActivityParent {
	protected List<Class<?>> mTabClasses = new ArrayList<Class<?>>();

	private LinearLayout mViewTabContent;
	private TabWidget mTabWidget;
	private FrameLayout mUnreadViewContainer;

	private View mCurrentView;
	private int mCurrentTab = -1;
	private HashMap<Class<?>, Intent> mMapClassToIntent = new HashMap<Class<?>, Intent>();
	private SparseArray<UnreadNumberView> mMapTabToUnreadNumberView = new SparseArray<UnreadNumberView>();
	private SparseArray<ImageView> mMapTabToUnreadDotView = new SparseArray<ImageView>();

	private TabChangedListener mTabChangedListener;
	private FindActivityParentShower mFindActivityShower;

	protected SlidingActivityHelper mHelper;
	
	/** The language chosen in the settings holds on every screen (LocaleManager). */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		getWindow().setBackgroundDrawable(null);
		if(TranslucentStatusBarManager.supportTranslucentStatusBar()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(R.layout.activity_common_tab);
		mViewTabContent = (LinearLayout) findViewById(R.id.viewTabContent);
		mTabWidget = (TabWidget) findViewById(R.id.tabWidget);
		initUIStyle();
		mUnreadViewContainer = new FrameLayout(this);
		// mHelper is non-null here only if a subclass called createSlidingActivityHelper before
		// super.onCreate. The behind view then gets an empty placeholder.
		if(mHelper != null){
			setBehindContentView(new View(this));
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(mHelper != null){
			mHelper.onPostCreate(savedInstanceState);
		}
		// Added after the content so it overlays the tab bar. Badges inside it are placed by
		// absolute margins.
		addContentView(mUnreadViewContainer, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onEventRunEnd(Event event) {
	}

	public void onTabChanged(String activityId) {

	}

	protected void addTab(Class<?> cls, int NameResId, int icon) {
		addTab(cls, getString(NameResId), icon);
	}

	protected void addTab(Class<?> cls, String name, int icon) {
		TextView textView = (TextView) SystemUtils
				.inflate(this, R.layout.textview_tab);
		textView.setText(name);
		textView.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);

		// Each tab intent carries a copy of this activity's extras plus "tab" set to the tab name.
		Intent intent = createIntent(cls);
		intent.putExtra("tab", name);
		mTabWidget.addView(textView);
		textView.setOnClickListener(mTabWidgetClickListener);

		mMapClassToIntent.put(cls, intent);
		mTabClasses.add(cls);
		// The first tab added becomes current. Since mCurrentTab was -1, that switch does not call
		// onTabChanged.
		if (mCurrentTab == -1) {
			setCurrentTab(cls);
		}
	}

	protected void changeIcon(Class<?> cls,int icon){
		int index = getTabIndex(cls);
		if(index >= 0){
			View v = getTabWidget().getChildAt(index);
			if(v != null){
				((TextView)v).setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
			}
		}
	}

	protected void changeTextAndIcon(Class<?> cls,String title,int icon){
		int index = getTabIndex(cls);
		if(index >= 0){
			View v = getTabWidget().getChildAt(index);
			if(v != null){
				TextView tv = ((TextView)v);
				tv.setText(title);
				tv.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
			}
		}
	}
	
	public TabWidget getTabWidget() {
		return mTabWidget;
	}

	protected Intent createIntent(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		Intent inputIntent = getIntent();
		Bundle bundle = inputIntent == null ? null : inputIntent.getExtras();
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		return intent;
	}

	public void setCurrentTab(Class<?> cls) {
		// Lookup is by list position, so a class added twice always resolves to its first
		// position.
		int index = mTabClasses.indexOf(cls);
		if (mCurrentTab != index) {
			boolean lastValid = mCurrentTab != -1;
			mCurrentTab = index;
			mTabWidget.setCurrentTab(index);

			if ( mCurrentView != null) {
				mCurrentView.setVisibility(View.GONE);
			}
			
			WUtils.changeChildSelected(mTabWidget, index);

			String strTag = cls.getName();

			Intent intent = mMapClassToIntent.get(cls);
			if (intent != null) {
				// The tag is the class name, so revisiting a tab reuses the same local activity.
				// Its decor view already has a parent, so it is shown again rather than re-added.
				Window w = getLocalActivityManager().startActivity(strTag, intent);
				View wd = w.getDecorView();
				mCurrentView = wd;
				
				if (wd.getParent() == null) {
					// Index 0 with height 0 and weight 1 fills the space in front of the tab
					// widget, which shares this layout.
					mViewTabContent.addView(wd, 0, new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f));
				}else{
					wd.setVisibility(View.VISIBLE);
				}
				
				// Focus moves to the shown tab so its key events reach it.
				wd.setFocusableInTouchMode(true);
				wd.requestFocus();
			}

			if (mTabChangedListener != null) {
				mTabChangedListener.onTabChanged(strTag);
			}

			// The listener hears every switch. onTabChanged hears only switches after the first.
			if (lastValid) {
				onTabChanged(strTag);
			}
		}
	}
	
	public int getTabIndex(Class<?> cls){
		return mTabClasses.indexOf(cls);
	}
	
	public void hideTabView(Class<?> cls){
		getTabWidget().setVisibility(View.GONE);
		if(mUnreadViewContainer != null){
			mUnreadViewContainer.setVisibility(View.GONE);
		}
	}

	public void showTabView(Class<?> cls){
		getTabWidget().setVisibility(View.VISIBLE);
		if(mUnreadViewContainer != null){
			mUnreadViewContainer.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isTabViewVisible(){
		return getTabWidget().getVisibility() == View.VISIBLE;
	}

	/**
	 * The index is shifted to 1-based and the badge goes near the centre of that tab's column.
	 * Example: 1080 px wide with 4 tabs gives wi = 270, so tab 0 gets 270 - 135 = 135 px plus 4
	 * dp. The map is keyed by the shifted index. Call only after tabs exist, since zero tabs
	 * divides by zero. A negative index returns null.
	 */
	public UnreadNumberView addUnreadNumberView(int index){
		if(index >= 0){
			++index;
			UnreadNumberView view = new UnreadNumberView(this);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			int wi = XApplication.getScreenWidth() / getTabCount();
			lp.leftMargin = index * wi - wi / 2 + SystemUtils.dipToPixel(this, 4);

			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.bottomMargin = SystemUtils.dipToPixel(this, 28);
			view.setBackgroundResource(R.drawable.tip2_badge_num);
			mUnreadViewContainer.addView(view,lp);
			mMapTabToUnreadNumberView.put(index, view);
			return view;
		}
		return null;
	}
	
	/**
	 * Same placement as the number badge, but 10 dp further right and 10 dp higher.
	 */
	public ImageView addUnreadDotView(int index){
		if(index >= 0){
			++index;
			ImageView view = new ImageView(this);
			view.setImageResource(R.drawable.tip2_badge_dot);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			int wi = XApplication.getScreenWidth() / getTabCount();
			lp.leftMargin = index * wi - wi / 2 + SystemUtils.dipToPixel(this, 10);
			
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.bottomMargin = SystemUtils.dipToPixel(this, 28 + 10);
			mUnreadViewContainer.addView(view,lp);
			mMapTabToUnreadDotView.put(index,view);
			return view;
		}
		return null;
	}
	
	/**
	 * Destroys all local activities, then removes every content child except the tab widget.
	 * mCurrentTab returns to -1, so the next addTab selects its tab.
	 */
	protected void clearTab() {
		getLocalActivityManager().removeAllActivities();

		int count = mViewTabContent.getChildCount();
		// Children are collected first, because removing them inside the index loop would skip
		// some.
		List<View> listToRemove = new ArrayList<View>();
		for (int i = 0; i < count; ++i) {
			View v = mViewTabContent.getChildAt(i);
			if (v != mTabWidget) {
				listToRemove.add(v);
			}
		}

		mTabWidget.removeAllViews();
		for (View v : listToRemove) {
			mViewTabContent.removeView(v);
		}

		mMapClassToIntent.clear();
		mCurrentView = null;
		mCurrentTab = -1;

		mTabClasses.clear();

		int c = mMapTabToUnreadDotView.size();
		for(int i = 0;i < c;++i){
			WUtils.removeViewFromParent(mMapTabToUnreadDotView.valueAt(i));
		}
		
		c = mMapTabToUnreadNumberView.size();
		for(int i = 0;i < c;++i){
			WUtils.removeViewFromParent(mMapTabToUnreadNumberView.valueAt(i));
		}
	}

	public int getTabCount() {
		return getTabWidget().getTabCount();
	}
	
	/**
	 * Must run before super.onCreate so that setContentView and setBehindContentView reach the
	 * helper. With touch mode NONE the right-side menu opens only from code.
	 */
	protected void createSlidingActivityHelper(Bundle savedInstanceState){
		mHelper = new SlidingActivityHelper(this);
		mHelper.onCreate(savedInstanceState);
		SlidingMenu slidingMenu = getSlidingMenu();
		slidingMenu.setShadowWidth(SystemUtils.dipToPixel(this, 7));
		slidingMenu.setShadowDrawable(R.drawable.gen_shadow);
		slidingMenu.setBehindOffset(SystemUtils.dipToPixel(this, 80));
		slidingMenu.setFadeDegree(0);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingMenu.setMode(SlidingMenu.RIGHT);
		mFindActivityShower = new FindActivityParentShower(this, mHelper);
	}
	
	@Override
	public void findFinish() {
		if(mFindActivityShower != null){
			mFindActivityShower.findFinish();
		}
	}
	@Override
	public SlidingMenuActivityShower getSlidingMenuActivityShower() {
		return mFindActivityShower;
	}
	
	public void showFindActivity(){
		showFindActivity(null);
	}
	
	@Override
	public void showFindActivity(Bundle bundle) {
		if(mFindActivityShower != null){
			mFindActivityShower.showFindActivity(bundle);
		}
	}
	
	@Override
	public void addCache(Bundle bundle) {
		if(mFindActivityShower != null){
			mFindActivityShower.addCache(bundle);
		}
	}
	
	/**
	 * With a sliding menu, ids missing from the window are looked up in the helper's views.
	 */
	@Override
	public View findViewById(int id) {
		if(mHelper != null){
			View v = super.findViewById(id);
			return v != null ? v : mHelper.findViewById(id);
		}
		return super.findViewById(id);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mHelper != null){
			mHelper.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * With a sliding menu, the window's content frame is registered as the above view.
	 */
	@Override
	public void setContentView(int id) {
		super.setContentView(id);
		if(mHelper != null){
			View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
			mHelper.registerAboveContentView(contentView, contentView.getLayoutParams());
		}
	}
	
	@Override
	public void setContentView(View v) {
		if(mHelper != null){
			// Routes through the two-argument overload so the view gets registered with the
			// helper.
			setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}else{
			super.setContentView(v);
		}
	}
	
	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params) {
		super.setContentView(v, params);
		if(mHelper != null){
			mHelper.registerAboveContentView(v, params);
		}
	}
	
	private void initUIStyle() {
		TabWidget widget = getTabWidget();
		TypedArray array = getTheme().obtainStyledAttributes(null, R.styleable.BottomTab, 0, 0);
		widget.setBackgroundResource(array.getResourceId(R.styleable.BottomTab_bottomTabBg, R.drawable.tab_bg_100h));
		array.recycle();
	}
	
	@Override
	public void setBehindContentView(int id) {
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}
	@Override
	public void setBehindContentView(View v) {
		setBehindContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
		if(mHelper != null){
			mHelper.setBehindContentView(v, params);
		}
	}
	@Override
	public SlidingMenu getSlidingMenu() {
		return mHelper != null ? mHelper.getSlidingMenu() : null;
	}
	@Override
	public void toggle() {
		if(mHelper != null){
			mHelper.toggle();
		}
	}
	@Override
	public void showContent() {
		if(mHelper != null){
			mHelper.showContent();
		}
	}
	@Override
	public void showMenu() {
		if(mHelper != null){
			mHelper.showMenu();
		}
	}
	@Override
	public void showSecondaryMenu() {
		if(mHelper != null){
			mHelper.showSecondaryMenu();
		}
	}
	@Override
	public void setSlidingActionBarEnabled(boolean enabled) {
		if(mHelper != null){
			mHelper.setSlidingActionBarEnabled(enabled);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean b = false;
		if(mHelper != null){
			b = mHelper.onKeyUp(keyCode, event);
			if(b){
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * With a sliding menu, a child finishing closes an open menu instead. Otherwise the whole
	 * group finishes.
	 */
	@Override
	public void finishFromChild(Activity child) {
		if(mHelper != null){
			if(getSlidingMenu().isMenuShowing()){
				getSlidingMenu().showContent();
			}else{
				finish();
			}
		}else{
			super.finishFromChild(child);
		}
	}

	/**
	 * Back first closes an open menu, then goes to the current tab's activity. Any exception
	 * finishes the group.
	 */
	@Override
	public void onBackPressed() {
		try {
			if(mHelper != null){
				if (getSlidingMenu().isMenuShowing()) {
					getSlidingMenu().showContent();
				} else {
					callCurrentActivityBackPressed();
				}
			}else{
				callCurrentActivityBackPressed();
			}
		} catch (Exception e) {
			finish();
		}
	}
	
	private void callCurrentActivityBackPressed(){
		Activity activity = getLocalActivityManager().getCurrentActivity();
		if(activity != null){
			activity.onBackPressed();
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public Activity getCurrentActivity() {
		// Needs a current tab; with mCurrentTab at -1 the list lookup throws.
		return getLocalActivityManager().getActivity(getCurrentActivityClass().getName());
	}
	
	/**
	 * Only the view and the local activity are removed. The tab button and its intent stay
	 * registered.
	 */
	public void destroyTab(Class<?> cls){
		String tag = cls.getName();
		Activity activity = getLocalActivityManager().getActivity(tag);
		if(activity != null){
			View v = activity.getWindow().getDecorView();
			mViewTabContent.removeView(v);
			SystemUtils.destroy(this, tag);
		}
	}
	
	public int getCurrentTab() {
		return mCurrentTab;
	}

	/**
	 * Throws when no tab is current.
	 */
	public String getCurrentTabTag() {
		return mTabClasses.get(mCurrentTab).getName();
	}
	
	public Class<?> getCurrentActivityClass(){
		return mTabClasses.get(getCurrentTab());
	}
	
	public void setTabChangedListener(TabChangedListener listener){
		mTabChangedListener = listener;
	}

	public interface TabChangedListener{
		public void onTabChanged(String activityId);
	}
	
	private View.OnClickListener mTabWidgetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Each click registers its own one-shot listener. The tab index is resolved when the
			// event finishes, not at click time.
			AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.getFaceConfigEventCode());
			// switch the tab once event 7001 has run
			AndroidEventManager.getInstance().addEventListenerOnce(LoginFinishPlugin.FACE_JUDGE_STATUS_PASS, new OnEventListener() {
				
				@Override
				public void onEventRunEnd(Event event) {
					int index = mTabWidget.indexOfChild(v);
					setCurrentTab(mTabClasses.get(index));
				}
			});
		}
	};
}
