/*
 * Shows a grid of work-report statuses for a chosen time range, with one row per user and one
 * column per date, plus fixed leading columns for the user's name and number. onCreate builds the
 * table adapter and registers a time-menu plugin. The plugin's preset ranges, maximum time and
 * custom-range picker depend on the function id ("35", "36" or any other), and the filter button's
 * first label matches the default range. Choosing a range calls onDateChanged and relabels the
 * button. Every request adds templet_id. The adapter copies the header row's dates into each
 * user's cells, so a tapped cell carries its date to the detail screen.
 */
package com.garbenor.waiqing.ui.workreport;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.choose.TimeMenuActivityPlugin;
import com.garbenor.waiqing.ui.a.table.SimpleTableActivity2;
import com.garbenor.waiqing.ui.a.table.TableConfiguration;
import com.garbenor.waiqing.ui.a.table.TableSetAdapter;
import com.garbenor.waiqing.ui.workreport.daily.WorkReportChooseStartAndEndTimeActivity;
import com.garbenor.waiqing.ui.workreport.monthly.WorkReportChooseStartAndEndMonthActivity;
import com.garbenor.waiqing.ui.workreport.weekly.WorkReportChooseStartAndEndWeekActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.TimeUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WorkReportStatisticActivity2 extends SimpleTableActivity2 implements TimeMenuActivityPlugin.OnChooseTimeListener, View.OnClickListener{
	
	/**
	 * Kept so setTabButtonAdapterWhenChooseCustomTime can read the label of the currently selected
	 * menu item.
	 */
	private TimeMenuActivityPlugin mTimeMenuPlugin;
		
	/**
	 * Read once in onCreate and added as templet_id to every request in onBuildHttpValues.
	 */
	public String mTempletId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTempletId = WUtils.getTemplateId(this);
		
		// The load-more flag given to the adapter decides whether its last row is a hidden trailer
		// that triggers onLoadMore when drawn.
		setSimpleInfo(mConfiguration.getUrl(), new WorkReportableAdapter(mConfiguration.getLoadMore()), mConfiguration.getNoResultText());

		// The plugin is configured with its choices, keys and maximum time before registration,
		// and is stored in the field in the same expression.
		registerPlugin(addChooseTimes(mTimeMenuPlugin = new TimeMenuActivityPlugin(this)
			.setStartAndEndTimeHttpKey("time_start", "time_end")));
		
		// The time tab is added first and then labelled with the default range for this function
		// id.
		mTabButtonAdapter.addChooseTimeItem();
		setTabButtonAdapterWhenCreate();
	}

	@Override
	protected TableConfiguration onCreateTableConfiguration() {
		// The URL and the no-result text both follow the function id, and each response entry is
		// parsed as a UserItems.
		String funId = WUtils.getFunId(this);
		String url = WorkReportUtils.getStatisticUrl(funId);

		TableConfiguration<UserItems> configuration = new TableConfiguration<WorkReportStatisticActivity2.UserItems>(url, UserItems.class)
				.setLoadMore(true).setNoResultText(getString(R.string.no_result_prefix) + WorkReportUtils.getStatisticTitle(this)); 		
		return configuration;
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if(tag != null && tag instanceof UserItem){
			UserItem item = (UserItem) tag;
			// Cells with status 0, 3, 4 or 5 only show an explanatory dialog. Any other status
			// opens the detail screen, but only when report_id is neither empty nor "0".
			if("3".equals(item.status) || "4".equals(item.status) || "0".equals(item.status)) {
				showYesNoDialog(R.string.ok, 0, WUtils.getString(R.string.status_dialog_tip_0_3_4), null);
			} else if("5".equals(item.status)){
				showYesNoDialog(R.string.ok, 0, WUtils.getString(R.string.status_dialog_tip_5), null);
			} else{
				if(TextUtils.isEmpty(item.report_id) == false &&
						TextUtils.equals(item.report_id, "0") == false){
					Intent it = new Intent(this, WorkReportDetailActivity.class);
					it.putExtra("fun_id", WUtils.getFunId(this));
					// The date comes from the header-row copy made in the adapter's
					// addAll/replaceAll, not from the server row itself.
					Bundle b = new Bundle();
					b.putString("id", item.report_id);
					b.putString("uname", item.report_name);
					b.putString("date_text", item.date);
					it.putExtras(b);
					startActivity(it);
				}
			}
		}
	}
	
	@Override
	public void onBuildHttpValues(HashMap<String, String> param) {
		super.onBuildHttpValues(param);
		param.put("templet_id", mTempletId);
	}

	/**
	 * For fun id "35" the menu is this month, last month and custom date, with a day-range picker.
	 * For "36" it has the same labels but a week picker, and the maximum time is the last day of
	 * the current week. Any other id gets nearly three months and custom date, with a month
	 * picker. Custom date is always the last choice.
	 */
	public TimeMenuActivityPlugin addChooseTimes(TimeMenuActivityPlugin plugin){
		String funId = WUtils.getFunId(this);
		if("35".equals(funId)){
			plugin.addChooseTime(R.string.this_month)
			.addChooseTime(R.string.last_month)
			.setCustomChooseDateActivityClass(WorkReportChooseStartAndEndTimeActivity.class);
		}else if("36".equals(funId)){
			plugin.addChooseTime(R.string.this_month)
			.addChooseTime(R.string.last_month)
			.setCustomChooseDateActivityClass(WorkReportChooseStartAndEndWeekActivity.class);
		}else{
			plugin.addChooseTime(R.string.nearly_three_month)
			.setCustomChooseDateActivityClass(WorkReportChooseStartAndEndMonthActivity.class);
		}
		plugin.addChooseTime(R.string.custom_date);
		// 设置最大时间
		if ("36".equals(funId)) {
			plugin.setMaxTime(DateUtils.getWeekLastDay(XApplication.getFixSystemTime()));
		} else {
			plugin.setMaxTime(XApplication.getFixSystemTime());
		}

		return plugin;
	}
	
	@Override
	public void onTimeChoosed(long lStartTime, long lEndTime) {
		// onDateChanged receives only the start time; both bounds are used for the button label.
		onDateChanged(lStartTime);
		setTabButtonAdapterWhenChooseCustomTime(lStartTime, lEndTime);
	}
	
	// 设置默认时间时候 筛选按钮显示内容需要变更
	private void setTabButtonAdapterWhenCreate(){
		String funId = WUtils.getFunId(this);
		if("35".equals(funId)){
			mTabButtonAdapter.setTabButtonText("选择时间", R.string.this_month);
		}else if("36".equals(funId)){
			mTabButtonAdapter.setTabButtonText("选择时间", R.string.this_month);
		}else{
			mTabButtonAdapter.setTabButtonText("选择时间", R.string.nearly_three_month);
		}
	}

	// 在按月 日选择自定义时间的时候  筛选按钮显示内容需要变更
	private void setTabButtonAdapterWhenChooseCustomTime(long lStartTime, long lEndTime){
		// A preset choice shows its own label. Only the custom-date choice is replaced by a
		// formatted range that depends on the function id.
		String curTime = mTimeMenuPlugin.getItems().get(mTimeMenuPlugin.getSelectIndex());
		
		if(!TextUtils.equals(curTime, WUtils.getString(R.string.custom_date))){
			mTabButtonAdapter.setTabButtonText("选择时间", curTime);
		}else{
			String funId = WUtils.getFunId(this);
			
			if("35".equals(funId)){
				// Id "35" formats both ends with the year-month-day format, "36" uses the week
				// format, and other ids use year-month.
				SimpleDateFormat format = DateFormatUtils.getYMd();
				mTabButtonAdapter.setTabButtonText("选择时间", getStartToEndTimeDesc(lStartTime, lEndTime, format));
			}else if("36".equals(funId)){
				mTabButtonAdapter.setTabButtonText("选择时间", getWeekStartToEndTimeDesc(lStartTime, lEndTime));
			}else{
				SimpleDateFormat format = DateFormatUtils.getYM();
				mTabButtonAdapter.setTabButtonText("选择时间", getStartToEndTimeDesc(lStartTime, lEndTime, format));
			}
		}
	}
	
	// 时间段  如  2014-1-1 ~ 2014-1-2
	private static String getStartToEndTimeDesc(long lStartTime, long lEndTime, SimpleDateFormat format){
		StringBuffer buffer = new StringBuffer();

		String startTime = DateFormatUtils.format(lStartTime, format);
		String endTime = DateFormatUtils.format(lEndTime, format);
		
		buffer.append(startTime);
		buffer.append(" ~ ");
		buffer.append(endTime);
		
		return buffer.toString();
	}
	
	private static String getWeekStartToEndTimeDesc(long lStartTime, long lEndTime){
		StringBuffer buffer = new StringBuffer();

		// Both times are multiplied by 1000 before week formatting, unlike getStartToEndTimeDesc,
		// which passes them unchanged to DateFormatUtils.format.
		String startTime = TimeUtils.getWeekTimeFormat(lStartTime * 1000);
		String endTime = TimeUtils.getWeekTimeFormat(lEndTime * 1000);
		
		buffer.append(startTime);
		buffer.append(" ~ ");
		buffer.append(endTime);
		
		return buffer.toString();
	}

	/**
	 * The first entry in the data whose items have a non-empty first date serves as the header row
	 * and is drawn as row -1. Row r shows entry r+1.
	 */
	private class WorkReportableAdapter extends TableSetAdapter<UserItems>{
		/**
		 * The item list of the header entry; its dates become the column headers and are copied
		 * into the other entries.
		 */
		private List<UserItem> heads;
		
		private int mcount = -1;
		/**
		 * Cached by getRowCount in load-more mode. getHeight, getItemViewType and getView compare
		 * against it to find the trailer row, so it must be computed before they run.
		 */
		private int mRowCount;
		
		private boolean loadMore;
		
		public WorkReportableAdapter() {
			this(false);
		}
		
		public WorkReportableAdapter(boolean loadMore){
			this.loadMore = loadMore;
		}
		
		@Override
		public void addAll(Collection<UserItems> array) {
			// If replaceAll found no header, appended pages keep their own dates. Only item lists
			// of exactly the header's length are overwritten, position by position.
			if(null != heads){
				for(UserItems item : array) {
					if(null != item.item && item.item.size() == heads.size()) {
						for(int i = 0; i < item.item.size(); i++) {
							item.item.get(i).date = heads.get(i).date;
						}
					}
				}
			}
			super.addAll(array);
		}

		@Override
		public void replaceAll(Collection<UserItems> array) {
			// The header is searched for again on every replace. Entries before it are left
			// unchanged, and the header entry itself stays in the list.
			heads = null;
			for(UserItems item : array) {
				if(null == heads) {
					if(null != item.item && item.item.size() > 0 && !TextUtils.isEmpty(item.item.get(0).date)) {
						heads = item.item;
					}
				} else {
					if(null != item.item && item.item.size() == heads.size()) {
						for(int i = 0; i < item.item.size(); i++) {
							item.item.get(i).date = heads.get(i).date;
						}
					}
					
				}
			}
			super.replaceAll(array);
		}
		
		@Override
		public int getColumnCount() {
			if(mItems.size() != 0){
				// Example: a first entry with 7 items gives 8 columns, number in column 0 and
				// dates in 1 to 7. The name column is drawn as column -1.
				mcount =  mItems.get(0).item.size() + 1;
				return mcount;
			}else{
				return 0;
			}
		}
		
		@Override
		public int getRowCount() {
			if(loadMore){
				mRowCount = super.getRowCount();
				return mRowCount;
			}else{
				// Without load-more, one row less than the base count is reported.
				return super.getRowCount() - 1;
			}
		}
		
		public void setLoadMore(boolean loadMore){
			this.loadMore = loadMore;
		}
		
		@Override
		public int getWidth(int column) {
			// The name column (-1) is 80dp, the number column (0) is 50dp, and the date columns
			// are 75dp.
			if(column == -1){
				return SystemUtils.dipToPixel(WorkReportStatisticActivity2.this.getApplication(), 80);
			}else if(column == 0){
				return SystemUtils.dipToPixel(WorkReportStatisticActivity2.this.getApplication(), 50);
			}
			return SystemUtils.dipToPixel(WorkReportStatisticActivity2.this.getApplication(), 75);
		}
		
		@Override
		public int getHeight(int row) {
			if(loadMore){
				// The trailer row is 1 pixel high, so it is effectively invisible while still
				// being laid out.
				if(row == mRowCount - 1){
					return 1;
				}
			}
			return super.getHeight(row);
		}
		
		@Override
		public int getViewTypeCount() {
			if(loadMore){
				return super.getViewTypeCount() + 1;
			}else{
				return super.getViewTypeCount();
			}
		}
		
		@Override
		public int getItemViewType(int row, int column) {
			if(loadMore){
				if(row == mRowCount - 1){
					return 1;
				}
			}
			return super.getItemViewType(row, column);
		}
		
		@Override
		public View getView(int row, int column, View convertView,
				ViewGroup parent) {
			if(loadMore){
				// Laying out the trailer row requests the next page. Each time it is drawn,
				// onLoadMore is called again.
				if (row == mRowCount - 1) {
					if (convertView == null) {
						convertView = new View(parent.getContext());
					}
					WorkReportStatisticActivity2.this.onLoadMore();
					return convertView;
				}
			}
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(),R.layout.common_adapter_table_item);
				// The listener is attached only when the view is created. The tag is cleared on
				// every bind, so name, number, header and empty cells carry no UserItem and their
				// clicks do nothing.
				convertView.setOnClickListener(WorkReportStatisticActivity2.this);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			// Removes any status icon left on a recycled view.
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			convertView.setTag(null);
			updateCommonUI(convertView, row, column);
			if(mItems.size() != 0){
				if(row == -1){
					SystemUtils.setTextColorResId(tv, R.color.gray);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				}else{
					SystemUtils.setTextColorResId(tv, R.color.normal_black);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				}
				UserItems items = (UserItems) getItem(row + 1);
				if(column == -1){
					tv.setText(items.user_info.name);
				}else if(column == 0 ){
					tv.setText(items.user_info.num);
				}else {
					// A column past this row's item count is shown blank instead of failing.
					UserItem item = column - 1 < items.item.size() ? items.item.get(column - 1) : null;
					if(item == null){
						tv.setText("");
					}else if(row == -1){
						tv.setText(item.date);
					}else{
						formatStatus(tv, item);
						convertView.setTag(item);
					}
				}
			}
			return convertView;	
		}
		
		/**
		 * 显示图片
		 * @param tv
		 * @param item
		 */
		public void formatStatus(TextView tv, UserItem item) {
			tv.setText("");
			String status = item.status;
			// Statuses 0, 3 and 4 show nothing, while 1, 2 and 5 show an icon. Any other value is
			// shown as raw text.
			if("0".equals(status)) {
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else if("1".equals(status)) {
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.workreport_status_1, 0, 0, 0);
			} else if("2".equals(status)) {
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.workreport_status_2, 0, 0, 0);
			} else if("3".equals(status) || "4".equals(status)) {
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else if("5".equals(status)) {
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.workreport_status_5, 0, 0, 0);
			} else {
				tv.setText(item.status);
			}
		}
	}
	
	private static class UserInfo implements Serializable{
		private static final long serialVersionUID = 1L;
		public String name;
		public String num;
	}
	
	private static class UserItem implements Serializable {
		private static final long serialVersionUID = 1L;
		public String date;
		public String status;
		public String report_id;
		public String report_name;
		public String show_status;
	}
	
	private static class UserItems{
		@JsonAnnotation(jsonKey = "user_info", listItem = UserInfo.class)
		UserInfo user_info;
		@JsonAnnotation(jsonKey = "item", listItem = UserItem.class)
		List<UserItem> item = Collections.emptyList();
	}

	@Override
	public int getFirstLoadScrollX() {
		// Requests the largest possible initial horizontal scroll offset for the first load.
		return Integer.MAX_VALUE;
	}
}
