package com.garbenor.waiqing.adapter;

import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The rows of a form or a detail screen: one InfoItem a row, drawn by the item's own view provider
 * or the adapter's default one. Hidden items keep their place but are not counted.
 */
public class InfoItemAdapter extends SetBaseAdapter<InfoItemAdapter.InfoItem> implements View.OnClickListener{

	private FillItemViewProvider	mDefaultViewProvider;
	private ViewWrapperProvider		mViewWrapperProvider;
	private NameColorProvider		mNameColorProvider;
	private UIStyleProvider			mUIStyleProvider;
	private ViewProviderWrapCreator	mViewProviderWrapCreator;
	private OnChildViewClickListener mChildViewClickListener;
	private BaseAdapter				mPrevAdapter;
	private boolean					mIsFill;
	private boolean					mIsShow = true;
	private boolean					mEnable = true;
	private boolean					mGettingStickyView;
	private HashSet<InfoItem>		mHideItems = new HashSet<InfoItem>();
	private OnInfoItemAddListener	mOnInfoItemAddListener;

	public void setDefaultViewProvider(FillItemViewProvider provider){
		mDefaultViewProvider = provider;
	}

	public void setViewWrapperProvider(ViewWrapperProvider provider){
		mViewWrapperProvider = provider;
	}

	public void setNameColorProvider(NameColorProvider provider){
		mNameColorProvider = provider;
	}

	public NameColorProvider getNameColorProvider(){
		if(mNameColorProvider == null){
			mNameColorProvider = new SimpleNameColorProvider();
		}
		return mNameColorProvider;
	}

	public void setUIStyleProvider(UIStyleProvider provider){
		mUIStyleProvider = provider;
	}

	public UIStyleProvider getUIStyleProvider(){
		if(mUIStyleProvider == null){
			mUIStyleProvider = new SimpleUIStyleProvider();
		}
		return mUIStyleProvider;
	}

	/**
	 * Items added while a creator is set get their view provider wrapped by it.
	 */
	public void setViewProviderWrapCreator(ViewProviderWrapCreator creator){
		mViewProviderWrapCreator = creator;
	}

	public void setOnChildViewClickListener(OnChildViewClickListener listener){
		mChildViewClickListener = listener;
	}

	public void setPrevAdapter(BaseAdapter adapter){
		mPrevAdapter = adapter;
	}

	public BaseAdapter getPrevAdapter(){
		return mPrevAdapter;
	}

	public void setForFill(){
		mIsFill = true;
	}

	public boolean isFill(){
		return mIsFill;
	}

	public void setIsShow(boolean bShow){
		if(mIsShow != bShow){
			mIsShow = bShow;
			notifyDataSetChanged();
		}
	}

	public boolean isShow(){
		return mIsShow;
	}

	public void setEnable(boolean enable){
		mEnable = enable;
	}

	public boolean isEnable(){
		return mEnable;
	}

	public boolean isGettingStickyView(){
		return mGettingStickyView;
	}

	public void setGettingStickyView(boolean getting){
		mGettingStickyView = getting;
	}

	public void setOnInfoItemAddListener(OnInfoItemAddListener listener){
		mOnInfoItemAddListener = listener;
	}

	public void addItem(int textId){
		addItem(InfoItem.build(textId));
	}

	public void addItem(int textId,String info,boolean showArrow){
		addItem(InfoItem.build(textId).info(info).showArrow(showArrow));
	}

	@Override
	public void addItem(InfoItem item) {
		onItemAdded(item);
		super.addItem(item);
	}

	@Override
	public <E extends InfoItem> void addAll(Collection<E> items) {
		for(InfoItem item : items == null ? new ArrayList<InfoItem>() : items){
			onItemAdded(item);
		}
		super.addAll(items);
	}

	@Override
	public <E extends InfoItem> void replaceAll(Collection<E> items) {
		mHideItems.clear();
		for(InfoItem item : items == null ? new ArrayList<InfoItem>() : items){
			onItemAdded(item);
		}
		super.replaceAll(items);
	}

	@Override
	public void clear() {
		mHideItems.clear();
		super.clear();
	}

	protected void onItemAdded(InfoItem item){
		if(mViewProviderWrapCreator != null){
			FillItemViewProvider provider = item.mViewProvider == null ? 
					mDefaultViewProvider : item.mViewProvider;
			if(provider == null){
				provider = new DefaultViewProvider();
			}
			item.mViewProvider = mViewProviderWrapCreator.onWrapViewProvider(provider);
		}
		if(mOnInfoItemAddListener != null){
			mOnInfoItemAddListener.onInfoItemAdded(this, item);
		}
	}

	public InfoItem findInfoItem(String id){
		return findInfoItemById(id);
	}

	public InfoItem findInfoItemById(String id){
		for(InfoItem item : getAllItem()){
			if(TextUtils.equals(item.getId(), id)){
				return item;
			}
		}
		return null;
	}

	/**
	 * Finds the row with the id in whichever form section of the list holds it.
	 */
	public static InfoItem findInfoItemById(SectionAdapter adapter, String id){
		for(BaseAdapter section : adapter.getAllSectionAdapter()){
			if(section instanceof InfoItemAdapter){
				InfoItem item = ((InfoItemAdapter)section).findInfoItemById(id);
				if(item != null){
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Shows text as the row's value (through the row's updater, else as its text) in whichever
	 * form section of the list holds the row.
	 */
	public static void updateInfoItem(SectionAdapter adapter, String id, String text){
		for(BaseAdapter section : adapter.getAllSectionAdapter()){
			if(section instanceof InfoItemAdapter){
				InfoItemAdapter infoItemAdapter = (InfoItemAdapter)section;
				InfoItem item = infoItemAdapter.findInfoItemById(id);
				if(item != null){
					if(item.mInfoItemUpdater == null || !item.mInfoItemUpdater.onUpdateInfoItem(item, new DataContext(null, text))){
						item.info(text);
					}
					infoItemAdapter.notifyItemChanged(item);
				}
			}
		}
	}

	/**
	 * Takes the row away from whichever form section of the list holds it.
	 */
	public static void removeInfoItem(SectionAdapter adapter, String id){
		for(BaseAdapter section : adapter.getAllSectionAdapter()){
			if(section instanceof InfoItemAdapter){
				InfoItemAdapter infoItemAdapter = (InfoItemAdapter)section;
				InfoItem item = infoItemAdapter.findInfoItemById(id);
				if(item != null){
					infoItemAdapter.removeItem(item);
				}
			}
		}
	}
	
	/**
	 * Shows the text in the view through the row's displayer, else as it is.
	 */
	public static void setInfoItemInfo(InfoItem item, TextView tv, InfoItemDisplayer displayer, CharSequence text){
		if(displayer == null || !displayer.displayInfo(tv, text, item)){
			tv.setText(text);
		}
	}
	
	public View findView(String id){
		InfoItem item = findInfoItemById(id);
		return item == null ? null : item.mView;
	}

	public void hideItem(InfoItem item){
		if(mHideItems.add(item)){
			notifyDataSetChanged();
		}
	}

	public void showItem(InfoItem item){
		if(mHideItems.remove(item)){
			notifyDataSetChanged();
		}
	}

	public boolean isHide(InfoItem item){
		return mHideItems.contains(item);
	}

	public void notifyItemChanged(InfoItem item){
		notifyDataSetChanged();
	}

	/**
	 * The first visible row of a form section gets top space unless the previous section is
	 * another form section.
	 */
	public boolean hasTopSpace(int position){
		return position == 0 && !(mPrevAdapter instanceof InfoItemAdapter);
	}

	public FillItemViewProvider getInfoItemViewProvider(InfoItem item){
		if(item.mViewProvider != null){
			return item.mViewProvider;
		}
		if(mDefaultViewProvider != null){
			return mDefaultViewProvider;
		}
		return new DefaultViewProvider();
	}

	private List<InfoItem> getShowItems(){
		List<InfoItem> items = new ArrayList<InfoItem>();
		if(!mIsShow){
			return items;
		}
		for(InfoItem item : getAllItem()){
			if(!mHideItems.contains(item)){
				items.add(item);
			}
		}
		return items;
	}

	@Override
	public int getCount() {
		return getShowItems().size();
	}

	@Override
	public Object getItem(int position) {
		return getShowItems().get(position);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InfoItem item = (InfoItem)getItem(position);
		View view = getInfoItemViewProvider(item).getView(position, item, null, parent, this);
		if(mViewWrapperProvider != null){
			view = mViewWrapperProvider.onWrapView(view, item, position, this);
		}
		item.mView = view;
		return view;
	}

	/**
	 * A view in a row that holds its row's item as tag: its click is the row's child view click.
	 */
	@Override
	public void onClick(View v) {
		if(v.getTag() instanceof InfoItem){
			onChildViewClicked((InfoItem)v.getTag(), v.getId(), v);
		}
	}

	void onChildViewClicked(InfoItem item,int viewId,View v){
		if(mChildViewClickListener != null){
			mChildViewClickListener.onChildViewClicked(this, item, viewId, v);
		}
	}

	/**
	 * One row: an id, a name and the text shown for it, the value chosen for it (mFindResult, which
	 * its view providers read as mDataContext) and how it is drawn and updated.
	 */
	public static class InfoItem implements Serializable{
		private static final long serialVersionUID = 1L;

		String								mId;
		int									mTextId;
		public String						mName;
		public String						mInfo;
		public int							mArrowResId;
		/** An icon left of the name (nameIcon), 0: none. */
		public int							mNameIconResId;
		public boolean						mShowArrow = true;
		public boolean						mIsRefresh;
		public boolean						mUseEdit;
		public transient InputFilter[]		mEditInputFilters;
		public boolean						mSingleLine;
		public boolean						mShowClear;
		public int							mInfoColorResId;
		public int							mNameColorResId;
		public transient Object				mInfoItemBuilder;
		public Object						mExtra;
		public DataContext					mFindResult;
		public DataContext					mDataContext;
		public transient FillItemViewProvider	mViewProvider;
		public transient InfoItemDisplayer	mDisplayer;
		public transient InfoItemDisplayer	mNameDisplayer;
		public transient InfoItemUpdater	mInfoItemUpdater;
		public transient Object				mChildViewClickHandler;
		boolean								mIsFillItem;
		boolean								mMustFit;
		boolean								mCanClick = true;
		HashMap<String, Object>				mExtras;
		transient View						mView;

		public InfoItem(){
		}

		/**
		 * A row whose id is also its name.
		 */
		public InfoItem(String id){
			mId = id;
			mName = id;
		}

		public InfoItem nameIcon(int resId){
			mNameIconResId = resId;
			return this;
		}

		public static InfoItem build(String id){
			InfoItem item = new InfoItem();
			item.mId = id;
			return item;
		}

		public static InfoItem build(String id,String name){
			return build(id).name(name);
		}

		public static InfoItem build(int textId){
			InfoItem item = build(String.valueOf(textId), WUtils.getString(textId));
			item.mTextId = textId;
			return item;
		}

		public static InfoItem buildFillItem(InfoItem item){
			item.mIsFillItem = true;
			return item;
		}

		public String getId(){
			return mId;
		}

		public InfoItem setCanFill(){
			mIsFillItem = true;
			return this;
		}

		public boolean equalTextId(int textId){
			return mTextId == textId;
		}

		public InfoItem name(String name){
			mName = name;
			return this;
		}

		public InfoItem info(String info){
			mInfo = info;
			mIsRefresh = false;
			return this;
		}

		public InfoItem infoColorResId(int resId){
			mInfoColorResId = resId;
			return this;
		}

		public InfoItem arrowResId(int resId){
			mArrowResId = resId;
			return this;
		}

		public InfoItem showArrow(boolean show){
			mShowArrow = show;
			return this;
		}

		public InfoItem showClear(boolean show){
			mShowClear = show;
			return this;
		}

		public InfoItem useEdit(boolean use){
			mUseEdit = use;
			return this;
		}

		/**
		 * The filters (length...) of the row's text when it is edited in place.
		 */
		public InfoItem editInputFilter(InputFilter[] filters){
			mEditInputFilters = filters;
			return this;
		}

		public InfoItem extra(Object extra){
			mExtra = extra;
			return this;
		}

		public InfoItem viewProvider(FillItemViewProvider provider){
			mViewProvider = provider;
			return this;
		}

		public InfoItem displayer(InfoItemDisplayer displayer){
			mDisplayer = displayer;
			return this;
		}

		public InfoItem nameDisplayer(InfoItemDisplayer displayer){
			mNameDisplayer = displayer;
			return this;
		}

		public InfoItem singleLine(boolean single){
			mSingleLine = single;
			return this;
		}
		
		/**
		 * Shows the value: through the row's updater, else as its text.
		 */
		public InfoItem update(DataContext dc){
			mFindResult = dc;
			mDataContext = dc;
			if(mInfoItemUpdater == null || !mInfoItemUpdater.onUpdateInfoItem(this, dc == null ? new DataContext(null) : dc)){
				info(dc == null ? null : dc.showString);
			}
			return this;
		}
		
		public InfoItem infoItemUpdater(InfoItemUpdater updater){
			mInfoItemUpdater = updater;
			return this;
		}

		public InfoItem childViewClickHandler(Object handler){
			mChildViewClickHandler = handler;
			return this;
		}

		/**
		 * Shows the text while a value is being fetched again (e.g. locating).
		 */
		public InfoItem setRefresh(String text){
			mInfo = text;
			mIsRefresh = true;
			return this;
		}

		public InfoItem updateMustFit(boolean must){
			mMustFit = must;
			return this;
		}

		public boolean isMustFit(){
			return mMustFit;
		}

		public boolean isFillItem(){
			return mIsFillItem;
		}

		public InfoItem canClick(boolean can){
			mCanClick = can;
			return this;
		}

		public boolean canClick(){
			return mCanClick;
		}

		public void setExtra(String key,Object value){
			if(mExtras == null){
				mExtras = new HashMap<String, Object>();
			}
			mExtras.put(key, value);
		}

		@SuppressWarnings("unchecked")
		public <T> T getExtra(String key){
			return mExtras == null ? null : (T)mExtras.get(key);
		}

		public Object getExtraValue(String key){
			return mExtras == null ? null : mExtras.get(key);
		}
	}

	/**
	 * Draws one row.
	 */
	public static interface FillItemViewProvider{
		public View getView(int position,InfoItem item,View convertView,ViewGroup parent,InfoItemAdapter adapter);
	}

	/**
	 * Puts a new value (from the fill screen or the detail's data) into the row; returns true
	 * when it did, false to let the adapter show the value's text.
	 */
	public static interface InfoItemUpdater{
		public boolean onUpdateInfoItem(InfoItem item,DataContext dataContext);
	}

	/**
	 * Writes the text into its view itself; returns false to leave the default text. A displayer
	 * gives one of the two forms: with the row (item) or without it. A caller without a row
	 * hands an empty one.
	 */
	public static interface InfoItemDisplayer{
		public default boolean displayInfo(TextView tv,CharSequence info){
			return displayInfo(tv, info, InfoItem.build(""));
		}
		
		public default boolean displayInfo(TextView tv,CharSequence info,InfoItem item){
			return displayInfo(tv, info);
		}
	}

	public static interface ViewProviderWrapCreator{
		public FillItemViewProvider onWrapViewProvider(FillItemViewProvider provider);
	}

	public static interface SpacingChecker{
		public boolean hasSpacing(InfoItemAdapter adapter,InfoItem item,int position);
	}

	public static interface ViewWrapperProvider{
		public View onWrapView(View view,InfoItem item,int position,InfoItemAdapter adapter);
	}

	public static interface NameColorProvider{
		public int getNameColor(boolean mustFit);
	}

	public static interface UIStyleProvider{
		public int getLeftRightSpace();

		public float getUIInfoInt(String key);

		public View buildView(String type);
	}

	public static interface OnInfoItemAddListener{
		public void onInfoItemAdded(InfoItemAdapter adapter,InfoItem item);
	}

	public static class SimpleNameColorProvider implements NameColorProvider{
		@Override
		public int getNameColor(boolean mustFit) {
			return mustFit ? 0xfff08a24 : 0xff888888;
		}
	}

	public static class SimpleUIStyleProvider implements UIStyleProvider{
		@Override
		public int getLeftRightSpace() {
			return WUtils.dipToPixel(15);
		}

		@Override
		public float getUIInfoInt(String key) {
			return WUtils.dipToPixel(10);
		}

		@Override
		public View buildView(String type) {
			TextView tv = new TextView(XApplication.getApplication());
			tv.setTextColor(Color.DKGRAY);
			return tv;
		}
	}

	/**
	 * A name on the left, the value on the right and an arrow when the row opens something.
	 */
	public static class DefaultViewProvider implements FillItemViewProvider{
		@Override
		public View getView(int position, final InfoItem item, View convertView,
				ViewGroup parent, final InfoItemAdapter adapter) {
			LinearLayout layout = new LinearLayout(parent.getContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			int space = adapter.getUIStyleProvider().getLeftRightSpace();
			layout.setPadding(space, WUtils.dipToPixel(12), space, WUtils.dipToPixel(12));
			TextView tvName = new TextView(parent.getContext());
			if(item.mNameDisplayer == null || !item.mNameDisplayer.displayInfo(tvName, item.mName, item)){
				tvName.setText(item.mName);
			}
			if(item.mNameIconResId != 0){
				tvName.setCompoundDrawablesWithIntrinsicBounds(item.mNameIconResId, 0, 0, 0);
				tvName.setCompoundDrawablePadding(WUtils.dipToPixel(8));
			}
			if(item.mNameColorResId != 0){
				tvName.setTextColor(parent.getResources().getColor(item.mNameColorResId));
			}else{
				tvName.setTextColor(adapter.getNameColorProvider().getNameColor(item.isMustFit()));
			}
			layout.addView(tvName);
			TextView tvInfo = new TextView(parent.getContext());
			tvInfo.setGravity(Gravity.RIGHT);
			tvInfo.setSingleLine(item.mSingleLine);
			if(item.mDisplayer == null || !item.mDisplayer.displayInfo(tvInfo, item.mInfo, item)){
				tvInfo.setText(item.mInfo);
			}
			if(item.mInfoColorResId != 0){
				tvInfo.setTextColor(parent.getResources().getColor(item.mInfoColorResId));
			}
			layout.addView(tvInfo, new LinearLayout.LayoutParams(0, 
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			// a form row's arrow, or any row's own icon (a detail's call button)
			if(item.isFillItem() ? item.mShowArrow : item.mArrowResId != 0){
				ImageView iv = new ImageView(parent.getContext());
				if(item.mArrowResId != 0){
					iv.setImageResource(item.mArrowResId);
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							adapter.onChildViewClicked(item, v.getId(), v);
						}
					});
				}
				layout.addView(iv);
			}
			return layout;
		}
	}
}
