/*
 * Attaches a drop-down menu to a title TextView. create() makes the title clickable and reads the
 * up and down arrow drawables from the theme's TitleDropDown attributes, falling back to built-in
 * drawables. It then adds a hidden, dimmed overlay that holds a height-capped list to the activity
 * content. Clicking the title toggles the overlay through updateTitle, but only when the adapter
 * has items, and clicking the dim area closes it. Picking a String item closes the menu and, if it
 * differs from the stored selection, records it and tells the listener. create() must run first,
 * because every other method uses the views it sets.
 */
package com.garbenor.waiqing.ui;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.AdjustHeightListView;
import com.garbenor.waiqing_core.R;

public class TitleMenuHelper implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	/**
	 * Called only when the picked item differs from the adapter's current selection.
	 */
	public static interface OnMenuSelectListener{
		public void OnMenuSelected(String selectId);
	}
	
	/**
	 * Shows the title's drop arrow (resId: the down or up arrow).
	 */
	public static interface DropArrowUpdater{
		public void updateDropArrow(TextView tvTitle, int resId);
	}
	
	/**
	 * The arrow under the title text.
	 */
	public static class BottomDropArrowUpdater implements DropArrowUpdater{
		/**
		 * Passes resId as the bottom compound drawable, so the arrow is drawn under the text
		 * instead of to its right.
		 */
		@Override
		public void updateDropArrow(TextView tvTitle, int resId) {
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, resId);
		}
	}

	private TextView mTextViewTitle;
	private View mViewTitleMenu;
	private TitleMenuAdapter mTitleMenuAdapter;
	
	private int mDropDownResId;
	private int mDropUpResId;
	
	private OnMenuSelectListener mOnMenuSelectListener;
	
	private DropArrowUpdater mDropArrowUpdater;
	
	public TitleMenuHelper create(Activity activity,TextView tvTitle,OnMenuSelectListener listener){
		mTextViewTitle = tvTitle;
		tvTitle.setOnClickListener(this);
		mOnMenuSelectListener = listener;
		
		// A null attribute set means only theme values are read, and an attribute missing from the
		// theme falls back to the bundled nav_drop_down and nav_drop_up drawables.
		TypedArray typedArray = activity.getTheme().obtainStyledAttributes(null, R.styleable.TitleDropDown, 0, 0);
		mDropDownResId = typedArray.getResourceId(R.styleable.TitleDropDown_dropDownIcon, R.drawable.nav_drop_down);
		mDropUpResId = typedArray.getResourceId(R.styleable.TitleDropDown_dropUpIcon, R.drawable.nav_drop_up);
		typedArray.recycle();
		
		FrameLayout fl = new FrameLayout(activity);
		// ARGB color: black with alpha 0x7D (125 of 255), so the content behind shows through at
		// about half strength.
		fl.setBackgroundColor(0x7D000000);
		AdjustHeightListView lvTitalItem = new AdjustHeightListView(activity);
		// Caps the list at 290dp; longer menus scroll inside it instead of covering the whole
		// screen.
		lvTitalItem.setMaxHeight(SystemUtils.dipToPixel(activity, 290));
		WUtils.initListView(lvTitalItem);
		lvTitalItem.setOnItemClickListener(this);
		// Full width and wrap-content height, so the list sits at the top of the overlay and the
		// rest stays dim.
		fl.addView(lvTitalItem, new FrameLayout.LayoutParams(-1,-2));
		lvTitalItem.setAdapter(mTitleMenuAdapter = new TitleMenuAdapter());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1,-1);
		lp.gravity = Gravity.TOP;
		// The top margin starts the overlay below the title bar, so the title stays visible and
		// clickable while the menu is open.
		lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.title_height);
		fl.setVisibility(View.GONE);
		// Clicks on the dim area reach onClick and close the menu; taps on list rows go to
		// onItemClick instead.
		fl.setOnClickListener(this);
		activity.addContentView(fl, lp);
		
		mViewTitleMenu = fl;
		return this;
	}
	
	public TitleMenuHelper setDropArrowUpdater(DropArrowUpdater updater){
		mDropArrowUpdater = updater;
		return this;
	}
	
	public TitleMenuHelper setDropDownArrowResId(int resId){
		mDropDownResId = resId;
		return this;
	}
	
	public TitleMenuHelper setDropUpArrowResId(int resId){
		mDropUpResId = resId;
		return this;
	}
	
	public TitleMenuAdapter getAdapter(){
		return mTitleMenuAdapter;
	}
	
	public TitleMenuHelper updateTitle(boolean bShowMenu){
		if(bShowMenu){
			mViewTitleMenu.setVisibility(View.VISIBLE);
			// Raises the overlay above sibling content views that may have been added after
			// create().
			mViewTitleMenu.bringToFront();
			updateDropArrow(mDropUpResId);
		}else{
			mViewTitleMenu.setVisibility(View.GONE);
			updateDropArrow(mDropDownResId);
		}
		return this;
	}

	/**
	 * With no updater set, the arrow goes to the right of the title, replacing all its compound
	 * drawables.
	 */
	private void updateDropArrow(int resId){
		if(mDropArrowUpdater != null){
			mDropArrowUpdater.updateDropArrow(mTextViewTitle, resId);
		}else{
			mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
		}
	}

	@Override
	public void onClick(View v) {
		if(mTextViewTitle == v){
			int count = mTitleMenuAdapter.getCount();
			// With an empty adapter, clicks on the title do nothing, so an empty menu never opens.
			if(count > 0){
				updateTitle(mViewTitleMenu.getVisibility() != View.VISIBLE);
			}
		}else if(mViewTitleMenu == v){
			updateTitle(false);
		}
	}

	public boolean isMenuShowing(){
		return mViewTitleMenu.getVisibility() == View.VISIBLE;
	}
	
	public void setEnable(boolean bEnable){
		if(bEnable){
			mTextViewTitle.setOnClickListener(this);
			updateDropArrow(mDropDownResId);
		}else{
			mTextViewTitle.setOnClickListener(null);
			// Android's setOnClickListener(null) leaves the view clickable, so this is needed to
			// stop the press feedback.
			mTextViewTitle.setClickable(false);
			mViewTitleMenu.setVisibility(View.GONE);
			updateDropArrow(mDropDownResId);
			// mutate() keeps the 127 alpha (about half) on this view's drawables instead of the
			// shared drawable state used by other views.
			for(Drawable drawable : mTextViewTitle.getCompoundDrawables()){
				if(drawable != null){
					drawable.mutate().setAlpha(127);
				}
			}
		}
	}
	
	/**
	 * item：String
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		// Rows whose item is not a String are ignored, and the menu stays open for them.
		if(obj != null && obj instanceof String){
			String selectId = (String)obj;
			updateTitle(false);
			String oldId = mTitleMenuAdapter.getSelectItem();
			// Picking the current item again only closes the menu, with no callback.
			if(!selectId.equals(oldId)){
				mTitleMenuAdapter.setSelectItem(selectId);
				if(mOnMenuSelectListener != null){
					mOnMenuSelectListener.OnMenuSelected(selectId);
				}
			}
		}
	}
}
