/*
 * Hosts tab pages in a view pager, with a row of title tabs above it and an indicator bar that
 * follows the selected page. Each tab intent the base class adds produces an equally weighted
 * title view in mTabWidget, so child index matches page position. Tab clicks move the pager, and
 * page changes update the indicator, each title's selected state and an optional per-tab indicator
 * image. The default indicator animator is created lazily on a pre-draw pass, once the tab row has
 * a measured width.
 */
package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.a.tab.SimpleTabIndicatorAnimator;
import com.garbenor.waiqing.ui.a.tab.TabIndicatorAnimator;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.ViewPagerEx;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

public class CommonTabViewPagerActivityGroup extends XViewPagerActivityGroup implements ViewTreeObserver.OnPreDrawListener{
    protected View mTabtitle;
    protected LinearLayout mTabWidget;
    protected View mViewBottomLine;
    /**
     * Title text views keyed by tab id, filled as tabs are added.
     */
    protected HashMap<String, TextView> mMapIdToTitleTextView =new HashMap<String, TextView>();
    /**
     * Created on the first setTabIndicatorResId call; while it is null, page changes leave the
     * indicator image alone.
     */
    private HashMap<String, Integer> mMapTabIdToIndicatorResId;
    protected ColorStateList mTabTextColor;
    protected ImageView mImageViewIndicator;
    private TabIndicatorAnimator mTabIndicatorAnimator;
    private int mTabIndicatorDefaultResId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onInitTabStyle();
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mActivityLayoutId = R.layout.common_tab_viewpager;
    }
    
    /**
     * Paints the tab strip white and turns the indicator into a plain bar at least 36 dp wide and
     * 2 dp high. The bar takes the selected-state colour of the tab text colours, and the pre-draw
     * listener registered here lets onPreDraw run on draw passes.
     */
    protected void onInitTabStyle(){
    	mTabtitle = (FrameLayout)findViewById(R.id.tab);
    	mTabtitle.setBackgroundColor(Color.WHITE);

        mTabWidget = (LinearLayout)findViewById(R.id.viewTab);
        mTabWidget.getViewTreeObserver().addOnPreDrawListener(this);

        mTabTextColor = getResources().getColorStateList(R.color.common_tab_selectcolor);
        mImageViewIndicator = (ImageView)findViewById(R.id.ivIndicator);
        mViewBottomLine = findViewById(R.id.viewBottomLine);
        mImageViewIndicator.setImageResource(0);
        mImageViewIndicator.setBackgroundColor(mTabTextColor.getColorForState(new int[]{android.R.attr.state_selected}, 0));
        mImageViewIndicator.setMinimumWidth(WUtils.dipToPixel(36));
        WUtils.setViewLayoutParamsHeight(mImageViewIndicator, WUtils.dipToPixel(2));
    }
    
    /**
     * An animator set before the first qualifying pre-draw keeps onPreDraw from building the
     * default one.
     */
    public void setTabIndicatorAnimator(TabIndicatorAnimator tabIndicatorAnimator){
        mTabIndicatorAnimator = tabIndicatorAnimator;
    }
    
    public void setTabIndicatorResId(String tabId,int resId){
        if(mMapTabIdToIndicatorResId == null){
            mMapTabIdToIndicatorResId = new HashMap<String, Integer>();
        }
        mMapTabIdToIndicatorResId.put(tabId, resId);
    }
    
    /**
     * Gives the tab row and the indicator row the same width so tabs and indicator slots stay
     * aligned, and clears the tab background's padding when that view exists.
     */
    public void setTitleTabWidth(int width){
    	WUtils.setViewLayoutParamsWidth(mTabWidget, width);
    	WUtils.setViewLayoutParamsWidth(findViewById(R.id.viewIndicator), width);
    	View view = findViewById(R.id.viewTabBg);
    	if (view != null) {
			view.setPadding(0, 0, 0, 0);
		}
    }

    @Override
    protected void initViewPager(){
        // With zero or one page the tab strip is hidden and any title text is enlarged to 20 sp;
        // otherwise the strip is shown.
        int pageCount = getPageCount();
        if(pageCount == 1 || pageCount == 0){
            mTabtitle.setVisibility(View.GONE);
            for (TextView textView : mMapIdToTitleTextView.values()) {
            	textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}
        }else{
            mTabtitle.setVisibility(View.VISIBLE);
        }
        // After the base setup, mViewPager is cast to ViewPagerEx, so the layout's pager must be
        // of that type.
        super.initViewPager();
        ((ViewPagerEx)mViewPager).setUseDisallowInterceptTouch(false);
    }

    @Override
    protected void onTabIntentAdded(String id, Intent intent) {
        super.onTabIntentAdded(id, intent);
        // Adding the title here, in intent order, keeps tab child indexes equal to page positions,
        // which onClick and onPageSelected rely on.
        addTabWidget(id);
    }

    @Override
    public boolean onPreDraw() {
        // Builds the default animator once, and only when more than one page exists, giving each
        // tab an equal slot: a 1080-pixel row with 3 pages gives 360 pixels per tab. Returning
        // true lets the draw continue.
        if(mTabIndicatorAnimator == null){
            int count = getPageCount();
            if(count > 1){
                mTabIndicatorAnimator = new SimpleTabIndicatorAnimator(
                        mImageViewIndicator, mTabWidget.getMeasuredWidth()/count);
                mTabIndicatorAnimator.startAnimation(getCurrentPos());
            }
        }
        return true;
    }

    @Override
    protected void onInitTabIntent(String id, Intent intent) {
        super.onInitTabIntent(id, intent);
        // Every tab page is launched with hastitle set to false.
        intent.putExtra("hastitle", false);
    }

    public boolean isAddBackView(){
        return true;
    }
    
    public void addTabWidget(String id){
        View view = SystemUtils.inflate(this, R.layout.common_viewpager_title_tab);
        TextView textView = (TextView)view.findViewById(R.id.tv);
        textView.setText(id);
        textView.setTextColor(mTabTextColor);
        view.setOnClickListener(this);
        // Zero width with weight 1 makes all tabs share the row equally; their clicks go to this
        // activity's onClick.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        mTabWidget.addView(view,layoutParams);
        mMapIdToTitleTextView.put(id, textView);
    }

    /**
     * indexOf yields -1 for an unknown id, and that -1 is passed on unchanged.
     */
    public Activity getActivity(String id) {
        return getActivity(indexOfPositionById(id));
    }

    public int indexOfPositionById(String id){
        return mTitles.indexOf(id);
    }

    public View getTitleTabView(int index){
        return mTabWidget.getChildAt(index);
    }

    public TextView getTitleTextViewByIndex(int index){
        View view = getTitleTabView(index);
        if(view != null){
            return (TextView) view.findViewById(R.id.tv);
        }
        return null;
    }

    /**
     * The argument is used as a string resource id whose text is the key into the title map, not
     * as a position.
     */
    public TextView getTitleTextView(int index){
        return mMapIdToTitleTextView.get(getString(index));
    }

    public String getCurrentTabId(){
        return WUtils.getItem( getCurrentPos(), mTitles);
    }

    @Override
    public void onPageSelected(int position) {
        // The indicator moves before the base handling, and then only the tab at position is
        // marked selected. When per-tab images exist, the current tab's image is shown, or
        // mTabIndicatorDefaultResId if that tab has none.
        if(mTabIndicatorAnimator != null){
            mTabIndicatorAnimator.startAnimation(position);
        }
    	super.onPageSelected(position);
    	
    	int count = mTabWidget.getChildCount();
        for(int i=0;i<count;i++){
            View view = mTabWidget.getChildAt(i);
            if(i == position){
                view.setSelected(true);
            }else{
                view.setSelected(false);
            }
        }
        if(mMapTabIdToIndicatorResId != null){
        	Integer resId = mMapTabIdToIndicatorResId.get(getCurrentTabId());
        	if(resId == null){
        		mImageViewIndicator.setImageResource(mTabIndicatorDefaultResId);
        	}else{
        		mImageViewIndicator.setImageResource(resId.intValue());
        	}
        }
    }
    
    @Override
    public void onClick(View v) {
    	super.onClick(v);
    	if(mViewPager != null){
            // indexOfChild is -1 for views that are not tabs, so such clicks, and clicks on the
            // current tab, leave the pager unchanged.
            int index = mTabWidget.indexOfChild(v);
            if(index >=0 && mViewPager.getCurrentItem() != index){
                mViewPager.setCurrentItem(index);
            }
        }
    }
    
    @Override
    public boolean isDirectLoad() {
    	return true;
    }
}
