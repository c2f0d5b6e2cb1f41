package com.garbenor.waiqing.ui.a.tabbutton;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.IDObject;
import com.garbenor.core.XUIProvider;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.waiqing.baseui.WQUIProvider;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

import it.sephiroth.android.library.widget.HListView;

/**
 * The buttons of a screen's bottom tab bar (the horizontal list R.id.hlv). Each button's id is
 * the text it was made from unless one is given, so screens find, show, hide and enable buttons
 * by their label. Hidden buttons stay in the adapter and are left out of the bar. A click goes to
 * the button's own listener, else to the child view listener (by default the activity's
 * TabButtonClickActivityPlugins).
 */
public abstract class TabButtonAdapter extends SetBaseAdapter<TabButtonAdapter.TabButtonInfo>{

	protected Activity 					mContext;
	protected HListView 				mListView;
	private OnChildViewClickListener 	mOnChildViewClickListener;
	private String						mAutoCombineMenuTitle;
	private boolean						mShow = true;
	private String						mAddId;
	
	public TabButtonAdapter(Activity activity, HListView listView){
		mContext = activity;
		mListView = listView;
	}
	
	/**
	 * The tab bar of the activity, made on the first call and kept on the list view: null when the
	 * activity's layout has no R.id.hlv.
	 */
	public static TabButtonAdapter initBottomTabUI(Activity activity){
		View v = activity.findViewById(R.id.hlv);
		if(!(v instanceof HListView)){
			return null;
		}
		HListView hlv = (HListView)v;
		Object tag = hlv.getTag(R.id.hlv);
		if(tag instanceof TabButtonAdapter){
			return (TabButtonAdapter)tag;
		}
		TabButtonAdapter adapter;
		XUIProvider provider = XUIProvider.getInstance();
		if(provider instanceof WQUIProvider){
			adapter = ((WQUIProvider)provider).getTabButtonAdapterImplCreator().onCreateTabButtonAdapter(activity, hlv);
		}else{
			adapter = new TabButtonAdapterImplVersion2(activity, hlv);
		}
		if(activity instanceof BaseActivity){
			adapter.setOnChildViewClickListener(new TabButtonActivityPluginListener((BaseActivity)activity));
		}
		hlv.setTag(R.id.hlv, adapter);
		hlv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		return adapter;
	}
	
	public HListView getListView(){
		return mListView;
	}
	
	public Activity getContext(){
		return mContext;
	}
	
	public void setOnChildViewClickListener(OnChildViewClickListener listener){
		mOnChildViewClickListener = listener;
	}
	
	/**
	 * The button shown as the bar's add button (its text in bold); null: none.
	 */
	public void setAddId(String id){
		mAddId = id;
		notifyDataSetChanged();
	}
	
	public boolean isAddItem(TabButtonInfo info){
		return mAddId != null && mAddId.equals(info.getId());
	}
	
	public void setAutoCombineMenuTitle(String title){
		mAutoCombineMenuTitle = title;
	}
	
	public String getAutoCombineMenuTitle(){
		return mAutoCombineMenuTitle;
	}
	
	public TabButtonAdapter addItem(int nameId){
		return addItem(nameId, 0);
	}
	
	public TabButtonAdapter addItem(int nameId, int iconId){
		addItem(new TabButtonInfo(nameId, iconId));
		return this;
	}
	
	public TabButtonAdapter addItem(int nameId, int iconId, View.OnClickListener listener){
		addItem(new TabButtonInfo(nameId, iconId).setClickListener(listener));
		return this;
	}
	
	public TabButtonAdapter addItem(String id, int nameId, int iconId){
		addItem(new TabButtonInfo(id, WUtils.getString(nameId), iconId));
		return this;
	}
	
	/**
	 * The "choose time" button, whose click the screen hands to its time plugin.
	 */
	public TabButtonAdapter addChooseTimeItem(){
		return addItem(R.string.choose_time, R.drawable.tab_btn_history);
	}
	
	public TabButtonInfo findTabButtonInfo(int nameId){
		return findTabButtonInfo(WUtils.getString(nameId));
	}
	
	public TabButtonInfo findTabButtonInfo(String id){
		return getItemById(id);
	}
	
	public void hideItem(int nameId){
		showItem(WUtils.getString(nameId), false);
	}
	
	public void hideItem(String id){
		showItem(id, false);
	}
	
	public void showItem(int nameId){
		showItem(WUtils.getString(nameId), true);
	}
	
	public void showItem(String id){
		showItem(id, true);
	}
	
	public void showItem(int nameId, boolean show){
		showItem(WUtils.getString(nameId), show);
	}
	
	public void showItem(String id, boolean show){
		TabButtonInfo info = findTabButtonInfo(id);
		if(info != null && info.mVisible != show){
			info.mVisible = show;
			notifyDataSetChanged();
		}
	}
	
	public void setEnableItem(int nameId, boolean enable){
		setEnableItem(WUtils.getString(nameId), enable);
	}
	
	public void setEnableItem(String id, boolean enable){
		TabButtonInfo info = findTabButtonInfo(id);
		if(info != null && info.mEnable != enable){
			info.mEnable = enable;
			notifyDataSetChanged();
		}
	}
	
	public void setAllEnable(boolean enable){
		for(TabButtonInfo info : mListObject){
			info.mEnable = enable;
		}
		notifyDataSetChanged();
	}
	
	public void setTabButtonText(String id, int nameId){
		setTabButtonText(id, WUtils.getString(nameId));
	}
	
	/**
	 * Changes the shown text; the id stays, so the button is still found under it.
	 */
	public void setTabButtonText(String id, String text){
		TabButtonInfo info = findTabButtonInfo(id);
		if(info != null){
			info.mName = text;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * The buttons the bar shows, in order.
	 */
	public List<TabButtonInfo> getVisibleItems(){
		List<TabButtonInfo> list = new ArrayList<TabButtonInfo>();
		for(TabButtonInfo info : mListObject){
			if(info.mVisible){
				list.add(info);
			}
		}
		return list;
	}
	
	/**
	 * Whether the bar may show (default true); it shows only with buttons to show.
	 */
	public void setShow(boolean show){
		mShow = show;
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if(mListView != null){
			mListView.setVisibility(mShow && getVisibleItems().size() > 0 ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public int getCount() {
		return getVisibleItems().size();
	}
	
	@Override
	public Object getItem(int position) {
		return WUtils.getItem(position, getVisibleItems());
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return onCreateButtonView((TabButtonInfo)getItem(position), position, parent);
	}
	
	protected abstract View onCreateButtonView(TabButtonInfo info, int position, ViewGroup parent);
	
	/**
	 * A disabled button does nothing.
	 */
	public void performTabButtonClick(TabButtonInfo info, int position, View v){
		if(!info.mEnable){
			return;
		}
		if(info.mClickListener != null){
			info.mClickListener.onClick(v);
		}else if(mOnChildViewClickListener != null){
			mOnChildViewClickListener.onChildViewClicked(this, info, position, v);
		}
	}
	
	public static class TabButtonInfo extends IDObject{
		private static final long serialVersionUID = 1L;
		
		public String 			mName;
		int						mIconId;
		int						mCombineIconId;
		int						mCombineTextColor;
		boolean					mVisible = true;
		boolean					mEnable = true;
		View.OnClickListener	mClickListener;
		
		public TabButtonInfo(int nameId, int iconId){
			this(WUtils.getString(nameId), iconId);
		}
		
		public TabButtonInfo(String name, int iconId){
			this(name, name, iconId);
		}
		
		public TabButtonInfo(String id, String name, int iconId){
			super(id);
			mName = name;
			mIconId = iconId;
		}
		
		public String getName(){
			return mName;
		}
		
		public int getIconId(){
			return mIconId;
		}
		
		public boolean isVisible(){
			return mVisible;
		}
		
		public boolean isEnable(){
			return mEnable;
		}
		
		public TabButtonInfo setClickListener(View.OnClickListener listener){
			mClickListener = listener;
			return this;
		}
		
		/**
		 * The icon the button shows in the combined "more" menu.
		 */
		public TabButtonInfo setCombineIcon(int iconId){
			mCombineIconId = iconId;
			return this;
		}
		
		public TabButtonInfo setCombineTextColor(int color){
			mCombineTextColor = color;
			return this;
		}
	}
}
