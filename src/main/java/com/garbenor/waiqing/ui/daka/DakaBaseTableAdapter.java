/*
 * Supplies the cells of a table whose rows are DakaRecord values: a fixed-width name column at
 * column -1, a header row at row -1 with one equal-width title per entry of the header title list,
 * and one data column in which each record's items sit side by side as equal-width text cells.
 * getView picks among these three cell kinds in the same order as getItemViewType, so a recycled
 * view always matches its kind. Rows whose event has content are twice as tall and show the event
 * text and its divider line. setHeaderTitleList must be called before widths or the header are
 * requested, since both read the list. Subclasses plug in through onUpdateRowName,
 * onUpdateDakaItemView and onEventViewClicked.
 */
package com.garbenor.waiqing.ui.daka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.daka.DakaRecord;
import com.garbenor.daka.DakaRecord.DakaRecordItem;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.R;
import com.garbenor.waiqing.ui.a.table.TableSetAdapter;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public abstract class DakaBaseTableAdapter<T extends DakaRecord> extends TableSetAdapter<T>{
	private List<String> headerTitleList;
	
	public void setHeaderTitleList(List<String> headerTitleList) {
		this.headerTitleList = headerTitleList;
	}
	
	@Override
	public int getWidth(int column) {
		// Column -1 is the row-name column, kept at a fixed 70 dp.
		if(column == -1){
			return WUtils.dipToPixel(70);
		}
		// There is only one data column (see getColumnCount), so it is widened to two base widths
		// per header title; e.g. 3 titles and a base width of 100 px give 600 px.
		return super.getWidth(column) * headerTitleList.size() * 2;
	}
	
	@Override
	public int getHeight(int row) {
		// Row -1 is the header row and has no record, so only data rows are checked; a record
		// whose event content is non-empty gets 2 × 50 dp, room for the item cells plus the event
		// text.
		if(row >= 0){
			DakaRecord dakaRecord = (DakaRecord)getItem(row);
			DakaRecordItem event = dakaRecord.getEvent();
			if(event != null && !TextUtils.isEmpty(event.getContent())){
				return WUtils.dipToPixel(50) * 2;
			}
		}
		return super.getHeight(row);
	}
	
	@Override
	public View getView(int row, int column, View convertView, ViewGroup parent) {
		// The column test comes first, so the corner cell at row -1, column -1 is built as a name
		// cell, which matches getItemViewType.
		if(column == -1){
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.common_adapter_table_item);
			}
			TextView tvName = (TextView) convertView.findViewById(R.id.tv);
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			// Text and color are reset before onUpdateRowName runs, so a recycled cell never keeps
			// the previous row's name.
			tvName.setText(null);
			SystemUtils.setTextColorResId(tvName, R.color.gray);
			this.updateCommonUI(convertView, row, column);
			onUpdateRowName(convertView, tvName, row);
		}else if(row == -1) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.daka_adapter_table_daka_record_header);
			}
			LinearLayout viewContent = (LinearLayout)convertView.findViewById(R.id.viewContent);
			int titleCount = headerTitleList.size();
			int viewCount = viewContent.getChildCount();
			// Children are rebuilt only when the title count changed; otherwise the recycled
			// header's children are reused and only their text is replaced.
			if(viewCount != titleCount){
				viewContent.removeAllViews();
				for(int i = 0;i < titleCount;i++){
					View childView = SystemUtils.inflate(parent.getContext(), 
							R.layout.daka_adapter_table_daka_record_header_item);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							0,WUtils.dipToPixel(50));
					params.weight = 1f;
					viewContent.addView(childView,params);
				}
				viewCount = viewContent.getChildCount();
			}
			for(int i = 0;i < viewCount;i++){
				View childView = viewContent.getChildAt(i);
				TextView tvTitle = (TextView)childView.findViewById(R.id.tvTitle);
				tvTitle.setText(headerTitleList.get(i));
			}
		}else {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.daka_adapter_table_daka_record);
			}
			T type = (T) getItem(row);
			LinearLayout viewContent = (LinearLayout)convertView.findViewById(R.id.viewContent);
			List<DakaRecordItem> list = type.getRecordItemList();
			int viewCount = viewContent.getChildCount();
			// Same reuse rule as the header: a recycled row keeps its cells when it has as many as
			// this record has items, else they are rebuilt as weighted 50 dp cells.
			if(viewCount != list.size()){
				viewContent.removeAllViews();
				for(int i = 0;i < list.size();i++){
					TextView childView = new RightLineTextView(parent.getContext());
					childView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					childView.setGravity(Gravity.CENTER);
					childView.setLineSpacing(0, 0.9f);
					int padding = WUtils.dipToPixel(5);
					childView.setPadding(padding, 0, padding, 0);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							0,WUtils.dipToPixel(50));
					params.weight = 1f;
					viewContent.addView(childView,params);
				}
			}
			
			TextView tvEvent = (TextView)convertView.findViewById(R.id.tvEvent);
			View viewLine = convertView.findViewById(R.id.viewLine);
			// Reapplied on every bind, so recycled rows get the same bottom line height.
			WUtils.setViewLayoutParamsHeight(convertView.findViewById(R.id.viewBottomLine),1);
			int index = 0;
			// Cells are matched to items by position; after the rebuild above the child count
			// equals the item count.
			for(DakaRecordItem recordItem : type.getRecordItemList()){
				TextView childView = (TextView) viewContent.getChildAt(index);
				updateDakaItemView(recordItem, childView, childView);
				onUpdateDakaItemView(row,childView, recordItem);
				index++;
			}
			
			DakaRecordItem eventItem = type.getEvent();
			// Visibility is set in both branches because a recycled row may still show the
			// previous record's event.
			if(eventItem != null && !TextUtils.isEmpty(eventItem.getContent())){
				tvEvent.setVisibility(View.VISIBLE);
				viewLine.setVisibility(View.VISIBLE);
				tvEvent.setText(eventItem.getContent());
				tvEvent.setTextColor(WUtils.safeParseColor(eventItem.getColor()));
				// The event view is tagged with the whole record, while item cells are tagged with
				// their own item in updateDakaItemView.
				tvEvent.setTag(type);
				onUpdateDakaItemView(row, tvEvent, eventItem);
			}else{
				tvEvent.setVisibility(View.GONE);
				viewLine.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	private StringBuffer generateEventString(DakaRecord record){
		StringBuffer sb = new StringBuffer();
		
		return sb;
	}
	
	/** Text cell that draws a vertical divider on its right edge. */
	private static class RightLineTextView extends TextView{

		private Paint mPaint = new Paint();
		public RightLineTextView(Context context) {
			super(context);
			mPaint.setColor(0x26000000);
			// Stroke width 1 is in pixels, giving a one-pixel divider.
			mPaint.setStrokeWidth(1);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		    // Offsetting by the stroke width keeps the line inside the view; e.g. a 200 px wide
		    // cell draws it at x = 199.
		    float x = getWidth() - mPaint.getStrokeWidth();
			canvas.drawLine(x, 0, x, getHeight(), mPaint);
		}
		
	}
	
	protected void onUpdateRowName(View view,TextView tvName,int row){
		// Hook called after the name cell is reset; the default leaves tvName empty and stores -1
		// under the R.id.viewBottomLine tag key.
		view.setTag(R.id.viewBottomLine, -1);
	}
	
	@Override
	public int getColumnCount() {
		// A single data column holds every item of a row, which is why getWidth multiplies by the
		// title count.
		return 1;
	}
	
	private void updateDakaItemView(DakaRecordItem recordItem,
			TextView tvMes,View parentView){
		parentView.setTag(recordItem);
		// A null item clears the text but keeps the cell's previous color.
		if(recordItem == null){
			tvMes.setText(null);
		}else{
			// With both content and error message set, the cell shows the content, a line break,
			// then the error at 0.8 times the size, all in the item's color.
			if(!TextUtils.isEmpty(recordItem.getContent()) && !TextUtils.isEmpty(recordItem.getErrorMsg())){
				tvMes.setTextColor(WUtils.safeParseColor(recordItem.getColor()));
	    		SpannableStringBuilder builder = new SpannableStringBuilder(recordItem.getContent());
	    		builder.append("\n");
	    		
	    		int start = builder.length();
	    		builder.append(recordItem.getErrorMsg());
	    		builder.setSpan(new RelativeSizeSpan(0.8f), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvMes.setText(builder);
			}else{
	    		// With only one of them set, that one is shown; content wins, and with neither the
	    		// error message value is shown as it is.
	    		String content = !TextUtils.isEmpty(recordItem.getContent())?
	    				recordItem.getContent():recordItem.getErrorMsg();
	    		tvMes.setText(content);
	    		tvMes.setTextColor(WUtils.safeParseColor(recordItem.getColor()));
			}
		}
	}
	
	/**
	 * Empty hook run after each item cell and the event view are filled, given the data row index
	 * and the item shown.
	 */
	public void onUpdateDakaItemView(int y,TextView tvMes,DakaRecordItem dakaRecord){
		
	}

	private class EventViewClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if(tag != null && tag instanceof ClockInInfo){
				T eventInfo = (T) tag;
				onEventViewClicked(eventInfo);
			}
		}
	}
	
	EventViewClickListener mEventViewClickListener = new EventViewClickListener();
	
	/**
	 * Empty hook for subclasses; it receives the record that was clicked.
	 */
	protected void onEventViewClicked(T eventInfo) {
	}

	@Override
	public int getItemViewType(int row, int column) {
		// Returns 0 for name cells, 1 for header cells and 2 for record cells, tested in the same
		// order as getView; getViewTypeCount returns 3 to cover them.
		if(column == -1){
			return 0;
		}else if(row == -1){
			return 1;
		}else{
			return 2;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}
}
