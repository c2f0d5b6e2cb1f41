/*
 * Shows today's abnormal check-in summary as a pull-to-refresh list with two sections: a header
 * card and a list of per-person records grouped by category. The header card holds the date, due
 * and actual counts, and a grid of category bars. Pulling down pushes the
 * "/attendance/exceptionday" event, and a successful result, parsed into a Statistic, fills both
 * sections at once. Tapping a category bar scrolls to the group with the same name, and tapping a
 * record opens it through DakaUtils.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.adapter.SimpleLineDataGroupItemAdapterWrapper;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.a.statistic.CircleItem;
import com.garbenor.waiqing.ui.a.statistic.CircleItemProvider;
import com.garbenor.waiqing.ui.a.statistic.DataGroupProvider;
import com.garbenor.waiqing.ui.a.statistic.SimpleDataGroup;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.ExpandableTextView;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class CheckInRecordTodayAbnormalSummaryActivity extends PullToRefreshActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flag is set ahead of super.onCreate so it is already in place when the base class's
		// creation logic runs.
		setIsHideViewFirstLoad(true);
		super.onCreate(savedInstanceState);

		// The runner is registered under the same path string that onPullDownToRefresh pushes; if
		// the two strings differ, the refresh has no runner to handle it. The response is parsed
		// into a Statistic.
		mEventManager.registerEventRunner("/attendance/exceptionday", new SimpleGetDetailRunner("/attendance/exceptionday", Statistic.class));
		
		WUtils.initBottomTabUI(this);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
	}
	
	/**
	 * Both section adapters are created in onCreateAdapter and are later read by onItemClick and
	 * onRefreshEventEnd, so they must exist before the first refresh finishes.
	 */
	private StatisticAdapter mStatisticAdapter;
	private DakaDataGroupAdapter mDataGroupAdapter;
	@Override
	public ListAdapter onCreateAdapter() {
		// The sections are added in order, header card first and groups second, which fixes where
		// group rows sit in the list.
		SectionAdapter sectionAdapter = new SectionAdapter();
		sectionAdapter.addSection(mStatisticAdapter = new StatisticAdapter(this));
		sectionAdapter.addSection(mDataGroupAdapter = new DakaDataGroupAdapter());
		ItemAdapter itemAdapter = new ItemAdapter(this);
		// The same ItemAdapter instance serves as the group's item adapter and is also wrapped as
		// its child adapter, so both render rows the same way.
		mDataGroupAdapter.setItemAdaper(itemAdapter)
			.setChildAdapter(new SimpleLineDataGroupItemAdapterWrapper(itemAdapter));
		return sectionAdapter;
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh("/attendance/exceptionday");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);

		// PosInfo items come from the group section, while CircleItem items arrive from the header
		// card's grid.
		if(item instanceof DataGroupAdapter.PosInfo){
			DataGroupAdapter.PosInfo posInfo = (DataGroupAdapter.PosInfo)item;
			DakaUtils.launchDataItem(this, posInfo);
		}else if(item instanceof CircleItem){
			CircleItem circleItem = (CircleItem)item;
			int index = mDataGroupAdapter.findIndex(circleItem.name);
			if(index >= 0){
				// The group index is shifted by 2 before scrolling, so a group found at index 0
				// scrolls to position 2. A negative index means no group has that name, and the
				// list does not move.
				mPullToRefreshPlugin.smoothSetSelection(index + 2);
			}
		}
		
	}

	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		
		// On failure the previous contents are left unchanged; on success the header and the
		// groups are both replaced from the same Statistic.
		if(event.isSuccess()){
			Statistic statistic = event.findReturnParam(Statistic.class);
			mStatisticAdapter.setValue(statistic);
			mDataGroupAdapter.replaceAll(statistic.items);
		}
	}

	/**
	 * Holds a single view that is inflated once in the constructor and returned for every getView
	 * call. Its fields are filled by injection by id name.
	 */
	private static class StatisticAdapter extends HideableAdapter{
		
		@ViewInject(idString = "tvTime")
		TextView mTextViewTime;
		@ViewInject(idString = "tvFinished")
		TextView mTextViewShouldBe;
		@ViewInject(idString = "tvUnFinished")
		TextView mTextViewTrueBe;
		
		@ViewInject(idString = "tvFinishedTag")
		TextView mTextViewShouldBeTag;
		@ViewInject(idString = "tvUnFinishedTag")
		TextView mTextViewTrueBeTag;
		@ViewInject(idString = "tvCollectName")
		TextView mTextViewToday;
		
		@ViewInject(idString = "gv")
		GridView mListView;
		
		View mConvertView;
		BarTypeStatisticItemAdapter mAdapter;
		
		public StatisticAdapter(CheckInRecordTodayAbnormalSummaryActivity context) {
			mConvertView = SystemUtils.inflate(context, R.layout.daka_adapter_today_summary);
			FinalActivity.initInjectedView(this, mConvertView);
			
			mConvertView.findViewById(R.id.viewArrow).setVisibility(View.GONE);
			
			mTextViewShouldBeTag.setText(R.string.daka_should_be);
			mTextViewTrueBeTag.setText(R.string.daka_true_be);
			
			// Due counts are drawn in blue and actual counts in green, independent of the theme.
			mTextViewShouldBe.setTextColor(0xff3695de);
			mTextViewTrueBe.setTextColor(0xff489c45);
			
			mTextViewToday.setText(R.string.today);
			
			WUtils.initAbsListView(mListView);
			mAdapter = new BarTypeStatisticItemAdapter();
			mListView.setAdapter(mAdapter);
			// Grid clicks are sent to the activity's listener, which is how a CircleItem reaches
			// onItemClick.
			mListView.setOnItemClickListener(context);
		}
		
		public void setValue(Statistic s){
			// getFixSystemTime is divided by 1000 before formatting, so the formatter is given
			// seconds.
			mTextViewTime.setText(DateFormatUtils.format(XApplication.getFixSystemTime() / 1000, DateFormatUtils.getBarsYMd()));
			
			mTextViewShouldBe.setText(s.stat_due);
			mTextViewTrueBe.setText(s.stat_actual);
			
			mAdapter.replaceAll(s.list);
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mConvertView;
		}
	}
	
	/**
	 * Lays category bars out in two columns, with even positions on the left and odd positions on
	 * the right, and adds a trailing unit-label cell.
	 */
	static class BarTypeStatisticItemAdapter extends SetBaseAdapter<CircleItem>{
		
		int mLeftTextViewMinWidth;
		int mRightTextViewMinWidth;
		int mMaxNum;
		
		@Override
		public <T extends CircleItem> void replaceAll(Collection<T> collection) {
			super.replaceAll(collection);
			// The bar scale never drops below 10. For counts 3 and 5 the maximum stays 10, so the
			// bar for 5 is half the full width rather than all of it.
			mMaxNum = 10;
			int i = 0;
			// A throwaway item view is inflated so that names are measured with the same paint the
			// real cells use.
			View v = SystemUtils.inflate(XApplication.getApplication(), R.layout.daka_statistic_item);
			TextView tv = (TextView)v.findViewById(R.id.tvName);
			float leftMaxWidth = 0;
			float rightMaxWidth = 0;
			for(CircleItem item : collection){
				float width = tv.getPaint().measureText(item.name);
				// The widest name in each column becomes that column's minimum text width, which
				// keeps the bars in a column lined up.
				if(i % 2 == 0){
					if(width > leftMaxWidth){
						leftMaxWidth = width;
					}
				}else{
					if(width > rightMaxWidth){
						rightMaxWidth = width;
					}
				}
				if(item.num > mMaxNum){
					mMaxNum = item.num;
				}
				i++;
			}
			mLeftTextViewMinWidth = (int)(leftMaxWidth);
			mRightTextViewMinWidth = (int)(rightMaxWidth);
		}

		// one extra trailing cell shows the unit label
		@Override
		public int getCount() {
			return super.getCount() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.daka_statistic_item);
			}
			
			TextView tv = (TextView)convertView.findViewById(R.id.tvName);
			View viewColor = convertView.findViewById(R.id.viewColor);
			TextView tvNum = (TextView)convertView.findViewById(R.id.tvNum);
			
			// Only even, left-column cells get the 14dp left padding.
			if(position % 2 == 0){
				SystemUtils.setPaddingLeft(convertView, 
						SystemUtils.dipToPixel(parent.getContext(), 14));
			}else{
				SystemUtils.setPaddingLeft(convertView, 0);
			}
			
			// super.getCount() is the index just past the real items, which is the extra unit
			// cell.
			if(position == super.getCount()){
				SystemUtils.setTextColorResId(tv, R.color.light_gray_for_hint);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
				viewColor.setVisibility(View.GONE);
				tvNum.setVisibility(View.GONE);
				
				// The minimum width is cleared because a recycled cell may still carry a column
				// width from an earlier item.
				tv.setMinimumWidth(0);
				tv.setText(R.string.daka_statistic_unit);
			}else{
				SystemUtils.setTextColorResId(tv, R.color.normal_black);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				viewColor.setVisibility(View.VISIBLE);
				tvNum.setVisibility(View.VISIBLE);
				
				if(position % 2 == 1){
					tv.setMinimumWidth(mRightTextViewMinWidth);
				}else{
					tv.setMinimumWidth(mLeftTextViewMinWidth);
				}
				
				CircleItem item = (CircleItem)getItem(position);
				// The bar colour is picked by comparing the item name with localized names. Any
				// name that matches none of them falls back to the late colour.
				if(TextUtils.equals(item.name, FunUtils.getFunName("2")) 
						|| TextUtils.equals(item.name, FunUtils.getFunName("3"))){
					viewColor.setBackgroundColor(WUtils.getColor(R.color.daka_askleave));
				}else if(TextUtils.equals(item.name, WUtils.getString(R.string.daka_not_checkin))){
					viewColor.setBackgroundColor(WUtils.getColor(R.color.daka_not_checkin));
				}else if(TextUtils.equals(item.name, WUtils.getString(R.string.daka_time_error)) 
						|| TextUtils.equals(item.name, WUtils.getString(R.string.daka_loc_error))){
					viewColor.setBackgroundColor(WUtils.getColor(R.color.daka_time_error));
				}else{
					viewColor.setBackgroundColor(WUtils.getColor(R.color.daka_late));
				}
				
				tv.setText(item.name);
				
				int num = item.num;
				tvNum.setText(String.valueOf(num));
				
				// The bar width is the count's share of mMaxNum times 80dp, with a floor of 2dp. A
				// count of 0 gives 2dp, and a count equal to mMaxNum gives the full 80dp.
				float radio = (float)num / (float)mMaxNum;
				WUtils.setViewLayoutParamsWidth(viewColor, Math.max(SystemUtils.dipToPixel(parent.getContext(), 2), (int)(SystemUtils.dipToPixel(parent.getContext(), 80) * radio)));
			}
			
			return convertView;
		}
	}
	
	/**
	 * Response model whose field names match the JSON keys. The list field feeds the header grid
	 * and the items field feeds the grouped records.
	 */
	static class Statistic implements CircleItemProvider ,DataGroupProvider<DataGroup>{
		String stat_due;
		String stat_actual;
		
		/**
		 * listItem tells the parser which element type to build for each entry in the JSON array.
		 */
		@JsonAnnotation(listItem = CircleItem.class)
		List<CircleItem> list = new ArrayList<CircleItem>();
		
		@JsonAnnotation(listItem = DataGroup.class)
		List<DataGroup> items = new ArrayList<DataGroup>();
		
		@Override
		public List<CircleItem> getCircleItems() {
			return list;
		}
		
		@Override
		public List<DataGroup> getDataGroups() {
			return items;
		}
	}
	
	/**
	 * Renders the DataItem rows of one group. setDataGroup must be called before getView, because
	 * getView reads mGroup.
	 */
	static class ItemAdapter extends SetBaseAdapter<DataItem> implements DataGroupAdapter.ItemAdapterInterface<DataGroup>{

		private static class ItemViewHolder{
			@ViewInject(idString = "ivAvatar")
			ImageView mImageViewAvatar;
			@ViewInject(idString = "tvName")
			TextView mTextViewName;
			@ViewInject(idString = "tvTime")
			TextView mTextViewTime;
			@ViewInject(idString = "tvExplain")
			ExpandableTextView mTextViewExplain;
			@ViewInject(idString = "lvPhotos")
			HListView mListViewPhotos;
			@ViewInject(idString = "viewArrow")
			View mViewArrow;
		}
		
		DataGroup mGroup;
		Activity mActivity;

		
		public ItemAdapter(Activity activity) {
			mActivity = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = buildConvertView(ItemViewHolder.class, convertView, parent.getContext(), 
					R.layout.daka_adapter_today_summary_item);
			ItemViewHolder holder = (ItemViewHolder)v.getTag();
			// One-time setup that is done only when a new view is inflated, not when a view is
			// recycled.
			if(convertView == null){
				holder.mTextViewExplain.setMaxCollapsedLines(5);
				holder.mListViewPhotos.setFocusable(false);
			}
			
			DataItem item = (DataItem)getItem(position);
			XApplication.setBitmap(holder.mImageViewAvatar, item.avatar, R.drawable.avatar_user);
			
			// When a type name is present it is appended after a comma, so uname "A" with typename
			// "B" shows "A,B". A null uname appears as the text "null".
			if(TextUtils.isEmpty(item.typename)){
				holder.mTextViewName.setText(item.uname);
			}else{
				holder.mTextViewName.setText(new StringBuilder(String.valueOf(item.uname))
												.append(",")
												.append(item.typename).toString());
			}
			holder.mTextViewTime.setText(item.desc);
			// The explanation row is hidden when there is no text, and its visibility is reset on
			// recycled views.
			if(TextUtils.isEmpty(item.explain)){
				holder.mTextViewExplain.setVisibility(View.GONE);
			}else{
				holder.mTextViewExplain.setVisibility(View.VISIBLE);
				holder.mTextViewExplain.setText(new StringBuilder(String.valueOf(WUtils.getString(R.string.explain)))
													.append(":")
													.append(item.explain).toString());
			}
			WUtils.updatePhotosHListView(holder.mListViewPhotos, item.pics);
			// The arrow follows the group's canItemClick, so every row in a group shows it or none
			// do.
			if(mGroup.canItemClick()){
				holder.mViewArrow.setVisibility(View.VISIBLE);
			}else{
				holder.mViewArrow.setVisibility(View.GONE);
			}
			return v;
		}

		@Override
		public void setDataGroup(DataGroup group) {
			mGroup = group;
		}
	}
}
