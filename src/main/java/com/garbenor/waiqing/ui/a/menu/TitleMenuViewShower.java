/*
 * Builds one PopupWindow around a ListView on the first show and reuses it afterwards. Showing
 * tells visible listeners true. Every dismissal, whether from a click, hide() or a touch outside,
 * reaches onDismiss and tells them false. A click selects the entry in the adapter, dismisses the
 * menu, then tells the select listeners.
 */
package com.garbenor.waiqing.ui.a.menu;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a menu's entries in a drop-down under a view; choosing one selects it, tells the select
 * listeners and closes the menu. Visible listeners hear when it opens and closes.
 */
public class TitleMenuViewShower implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener{
	
	public static interface MenuViewVisibleListener{
		public void onMenuViewVisibleChanged(boolean visible);
	}

	private MenuAdapter mAdapter;
	private PopupWindow mPopupWindow;
	private List<OnMenuInfoSelectListener> mSelectListeners = new ArrayList<OnMenuInfoSelectListener>();
	private List<MenuViewVisibleListener> mVisibleListeners = new ArrayList<MenuViewVisibleListener>();
	
	public TitleMenuViewShower(MenuAdapter adapter){
		mAdapter = adapter;
	}
	
	public MenuAdapter getAdapter(){
		return mAdapter;
	}
	
	public void addOnMenuInfoSelectListener(OnMenuInfoSelectListener listener){
		mSelectListeners.add(listener);
	}
	
	public void addMenuViewVisibleListener(MenuViewVisibleListener listener){
		mVisibleListeners.add(listener);
	}
	
	public boolean isMenuShowing(){
		return mPopupWindow != null && mPopupWindow.isShowing();
	}
	
	public void showOrHide(View anchor){
		if(isMenuShowing()){
			hide();
		}else{
			show(anchor);
		}
	}
	
	public void show(View anchor){
		if(mPopupWindow == null){
			// The ListView takes its context from the first anchor, and later anchors reuse this
			// same popup.
			ListView lv = new ListView(anchor.getContext());
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener(this);
			lv.setBackgroundColor(0xFFFFFFFF);
			// The popup is focusable, and with a background and outside touches enabled, a touch
			// outside dismisses it.
			mPopupWindow = new PopupWindow(lv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x66000000));
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setOnDismissListener(this);
		}
		mPopupWindow.showAsDropDown(anchor);
		notifyVisible(true);
	}
	
	public void hide(){
		if(isMenuShowing()){
			mPopupWindow.dismiss();
		}
	}
	
	private void notifyVisible(boolean visible){
		for(MenuViewVisibleListener l : mVisibleListeners){
			l.onMenuViewVisibleChanged(visible);
		}
	}
	
	@Override
	public void onDismiss() {
		notifyVisible(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MenuInfo info = (MenuInfo)mAdapter.getItem(position);
		// The selection is stored before the listeners run, so a listener reading the adapter sees
		// the new entry.
		mAdapter.setSelectItem(info);
		hide();
		// This iterates over a copy, so a listener may add listeners while it is being told.
		for(OnMenuInfoSelectListener l : new ArrayList<OnMenuInfoSelectListener>(mSelectListeners)){
			l.onMenuInfoSelected(info);
		}
	}
}
