/*
 * Shows a per-city table of check-in counts for the chosen month. The columns after city and total
 * come from the server response. onCreate fixes two columns, wraps the table with a month label,
 * sets the request path and adapter, and registers CityStatisticRunner for that path.
 * onBuildHttpValues adds the month parameter from the date bar. On success the meta's columns
 * reach the adapter before the rows, and the table shows only if the switch is on and rows exist.
 */
package com.garbenor.waiqing.ui.daka;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.a.table.TableBaseActivity;
import com.garbenor.waiqing.ui.a.table.TableSetAdapter;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 我的统计-城市统计 Tab。
 */
public class CheckInRecordCityStatisticActivity extends TableBaseActivity {

	/**
	 * Width in dp of the city column, which the adapter addresses as column index -1.
	 */
	private static final int CITY_COLUMN_WIDTH_DP = 96;
	private static final int TOTAL_COLUMN_WIDTH_DP = 80;
	/**
	 * Type columns are sized so this many fit beside the two fixed columns.
	 */
	private static final int VISIBLE_SCROLL_COLUMNS = 3;
	/**
	 * Formats the month request parameter as a four-digit year, a dash and a two-digit month.
	 */
	private static final SimpleDateFormat MONTH_PARAM_FMT =
			new SimpleDateFormat("yyyy-MM", Locale.US);

	private final SimpleDateFormat mMonthFormat =
			new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
	private TextView mTvMonth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 固定前两列（城市 + 合计）
		mTableView.setNumberOfFixedColumns(2);
		// 在表格上方插入月份文字标签
		injectMonthHeader();
		// The path passed here and the runner key below must stay the same string for loads to
		// reach CityStatisticRunner.
		setSimpleInfo("/attendance/cityStat/mystat",
				new CityTableAdapter(),
				getString(R.string.daka_city_statistic_no_result));
		// 初始同步月份文案
		mChooseDateBar.setIsLimit(true);
		// Sets the label from the bar's current time once. onDateChanged updates it on later
		// changes.
		updateMonthText(mChooseDateBar.getChooseTime());
		mEventManager.registerEventRunner("/attendance/cityStat/mystat",
				new CityStatisticRunner("/attendance/cityStat/mystat"));
	}

	@Override
	public void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		// 追加 month 参数（yyyy-MM）
		long chooseTime = mChooseDateBar.getChooseTime();
		// The chosen time is divided by 1000 before DateFormatUtils.format. updateMonthText passes
		// the undivided value to Date, which takes milliseconds.
		values.put("month", DateFormatUtils.format(chooseTime / 1000L, MONTH_PARAM_FMT));
	}

	@Override
	protected void onGetEventSuccess(Event event) {
		CityStatisticMeta meta = event.findReturnParam(CityStatisticMeta.class);
		// Looked up by the raw List class; the list is cast as holding CityStatisticItem rows.
		List<CityStatisticItem> items = event.findReturnParam(List.class);
		// A missing meta clears the columns, leaving only the total column.
		List<CityStatisticMeta.Column> cols = meta != null ? meta.columns : Collections.<CityStatisticMeta.Column>emptyList();

		((CityTableAdapter) mAdapter).setColumns(cols);

		// Example: switch on with zero rows shows the fail view with mNoResultText. Rows are
		// replaced in both branches, so an empty response also clears old rows.
		boolean hasContent = meta != null && meta.switchOn
				&& items != null && !items.isEmpty();
		if(hasContent){
			getBaseScreen().hideFailView();
			mTableView.setVisibility(View.VISIBLE);
		}else{
			mTableView.setVisibility(View.GONE);
			getBaseScreen().showFailView();
			getBaseScreen().setFailText(mNoResultText);
		}
		((CityTableAdapter) mAdapter).replaceAll(items != null ? items : Collections.<CityStatisticItem>emptyList());
	}

	/**
	 * 用纵向 LinearLayout 包住 mTableView，把月份 TextView 放在表格上方。
	 */
	private void injectMonthHeader(){
		// If the table has no parent, nothing is wrapped and mTvMonth stays null, so
		// updateMonthText does nothing.
		ViewGroup parent = (ViewGroup) mTableView.getParent();
		if(parent == null) return;
		int idx = parent.indexOfChild(mTableView);
		// The index and layout params are captured before removal so the wrapper takes the table's
		// old slot.
		ViewGroup.LayoutParams originalParams = mTableView.getLayoutParams();
		parent.removeView(mTableView);

		LinearLayout wrap = new LinearLayout(this);
		wrap.setOrientation(LinearLayout.VERTICAL);

		mTvMonth = new TextView(this);
		mTvMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mTvMonth.setGravity(Gravity.CENTER_VERTICAL);
		int hPad = SystemUtils.dipToPixel(this, 12);
		int vPad = SystemUtils.dipToPixel(this, 8);
		mTvMonth.setPadding(hPad, vPad, hPad, vPad);
		SystemUtils.setTextColorResId(mTvMonth, R.color.normal_black);
		mTvMonth.setBackgroundColor(0xFFFFFFFF);

		LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		wrap.addView(mTvMonth, tvLp);

		// Zero height with weight 1 lets the table fill the height the label leaves.
		LinearLayout.LayoutParams tvLpTable = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
		wrap.addView(mTableView, tvLpTable);

		parent.addView(wrap, idx, originalParams);
	}

	private void updateMonthText(long timeMillis){
		if(mTvMonth == null) return;
		mTvMonth.setText(mMonthFormat.format(new Date(timeMillis)));
	}

	@Override
	public void onDateChanged(long time) {
		super.onDateChanged(time);
		updateMonthText(time);
	}

	private class CityTableAdapter extends TableSetAdapter<CityStatisticItem> {

		/**
		 * Holds a copy of the latest meta columns; index i here is table column i + 1.
		 */
		private final List<CityStatisticMeta.Column> mColumns = new ArrayList<>();

		/**
		 * A null list just clears the columns.
		 */
		void setColumns(List<CityStatisticMeta.Column> cols){
			mColumns.clear();
			if(cols != null) mColumns.addAll(cols);
		}

		@Override
		public int getColumnCount() {
			// 列 0 = "合计"，1..N = 各分型
			return mColumns.size() + 1;
		}

		@Override
		public int getWidth(int index) {
			// Index -1 is the city column, 0 the total, and 1 upward the server types.
			if(index == -1){
				return SystemUtils.dipToPixel(XApplication.getApplication(), CITY_COLUMN_WIDTH_DP);
			}
			if(index == 0){
				return SystemUtils.dipToPixel(XApplication.getApplication(), TOTAL_COLUMN_WIDTH_DP);
			}
			// 类型列：除去 city + total 后按三列均分；剩余宽度不足时用 65dp。
			int cityW = SystemUtils.dipToPixel(XApplication.getApplication(), CITY_COLUMN_WIDTH_DP);
			int totalW = SystemUtils.dipToPixel(XApplication.getApplication(), TOTAL_COLUMN_WIDTH_DP);
			// Example: a 1080 px screen at density 3 gives city 288 px and total 240 px. That
			// leaves 552, so each type column is 184 px. If nothing remains, 65dp is used.
			int remaining = XApplication.getScreenWidth() - cityW - totalW;
			if(remaining <= 0){
				return SystemUtils.dipToPixel(XApplication.getApplication(), 65);
			}
			return remaining / VISIBLE_SCROLL_COLUMNS;
		}

		@Override
		public int getHeight(int index) {
			// Header row (-1) is 40dp; data rows are 56dp.
			if(index == -1){
				return SystemUtils.dipToPixel(XApplication.getApplication(), 40);
			}
			return SystemUtils.dipToPixel(XApplication.getApplication(), 56);
		}

		@Override
		public View getView(int rowIndex, int columnIndex, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.common_adapter_table_item);
			}
			updateCommonUI(convertView, rowIndex, columnIndex);
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			SystemUtils.setTextColorResId(tv, R.color.gray);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setGravity(Gravity.CENTER);
			// Only the city column may wrap, to at most two lines; every other cell is one line.
			tv.setSingleLine(columnIndex != -1);
			tv.setMaxLines(columnIndex != -1 ? 1 : 2);

			if(rowIndex == -1 && columnIndex == -1){
				tv.setText(R.string.daka_city_statistic_city);
				SystemUtils.setTextColorResId(tv, R.color.normal_black);
			}else if(rowIndex == -1){
				if(columnIndex == 0){
					tv.setText(R.string.daka_city_statistic_total);
				}else{
					// A column index past the current column list shows blank instead of throwing.
					int typeIdx = columnIndex - 1;
					tv.setText(typeIdx >= 0 && typeIdx < mColumns.size()
							? mColumns.get(typeIdx).name : "");
				}
				SystemUtils.setTextColorResId(tv, R.color.normal_black);
			}else if(columnIndex == -1){
				CityStatisticItem item = safeGet(rowIndex);
				tv.setText(item != null && item.city != null ? item.city : "");
				SystemUtils.setTextColorResId(tv, R.color.normal_black);
			}else{
				CityStatisticItem item = safeGet(rowIndex);
				if(item == null){
					tv.setText("");
				}else if(columnIndex == 0){
					tv.setText(String.valueOf(item.total));
				}else{
					int typeIdx = columnIndex - 1;
					if(typeIdx >= 0 && typeIdx < mColumns.size()){
						// Counts are looked up by the column's key, and a city without that key
						// shows 0.
						Integer n = item.typeCounts.get(mColumns.get(typeIdx).key);
						tv.setText(String.valueOf(n != null ? n : 0));
					}else{
						tv.setText("");
					}
				}
			}
			return convertView;
		}

		/**
		 * Out-of-range rows give null, which the caller renders as blank text.
		 */
		private CityStatisticItem safeGet(int index){
			if(index < 0 || index >= mItems.size()) return null;
			return mItems.get(index);
		}
	}
}
