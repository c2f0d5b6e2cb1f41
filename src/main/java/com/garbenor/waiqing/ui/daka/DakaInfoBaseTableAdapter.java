/*
 * Renders a clock-in table with one row per record. Column -1 shows the row name, and one wide
 * data column holds two punch cells when `mClockinType` is "1", otherwise four. Row -1 is the
 * header and labels each cell through `buildDakaType`. A data row with a vacation name shows only
 * that name. Other rows show a strip joining leave, travel, overtime and overtime-leave names,
 * above cells that `setDakaItem` fills with time, status text and colour. Subclasses supply
 * `getDakaInfo` and set `mClockinType` before layout, and may override the row-name, cell and
 * leave-click hooks; `getHeight` and `getView` use the same rules for which parts show.
 */
package com.garbenor.waiqing.ui.daka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.a.table.TableSetAdapter;
import com.garbenor.waiqing.ui.daka.ClockInInfo.DakaItem;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class DakaInfoBaseTableAdapter<T extends ClockInInfo> extends TableSetAdapter<T>{
	
	/**
	 * Hour without a leading zero, e.g. 9:05 or 17:30.
	 */
	SimpleDateFormat df = new SimpleDateFormat("H:mm");
	/**
	 * Used in place of a null `DakaInfo`, so a row without punch data still fills its cells.
	 */
	ClockInInfo.DakaInfo mEmptyDakaInfo = new ClockInInfo.DakaInfo();
	/**
	 * Scratch list that is cleared and refilled on each data-row bind; its order decides which
	 * cell gets which punch.
	 */
	List<ClockInInfo.DakaItem> mTemps = new ArrayList<ClockInInfo.DakaItem>();
	/**
	 * "1" selects the two-cell layout; any other value, including null, gives four cells.
	 */
	String mClockinType;
	
	@Override
	public int getWidth(int column) {
		// Column -1 is 70dp wide; for the four-cell layout the data column is 4 × 85dp, giving
		// 85dp per cell.
		int width = 0;
		if(column == -1){
			width = WUtils.dipToPixel(70);
		}else{
			if("1".equals(mClockinType)){
				width = super.getWidth(column);
			}else{
				width = WUtils.dipToPixel(85)*4;
			}
		}
		return width;
	}
	
	@Override
	public int getColumnCount() {
		// All punch cells live inside one data view, so a single data column is enough.
		return 1;
	}
	
	@Override
	public int getHeight(int row) {
		// The header row and vacation rows are 50dp. A row with any leave, travel, overtime or
		// overtime-leave name is 100dp, to fit the leave strip above the cells. Any other row is
		// 50dp.
		int height = 0;
		if(row == -1){
			height = WUtils.dipToPixel(50);
		}else{
			ClockInInfo info = (ClockInInfo) getItem(row);
			if(!TextUtils.isEmpty(info.vacation_typename)){
				height = WUtils.dipToPixel(50);
			}else{
				if(TextUtils.isEmpty(info.leave_typename) && TextUtils.isEmpty(info.getTravelTypename())&& 
						TextUtils.isEmpty(info.overtime_name)&&TextUtils.isEmpty(info.otleave_typename)){//有无请假、外出、加班信息
					height = WUtils.dipToPixel(50);
				}else{
					height = WUtils.dipToPixel(100);
				}
			}
		}
		return height;
	}
	
	@Override
	public View getView(int row, int column, View convertView,
			ViewGroup parent) {
		
		// Row-name column; the text is reset before the hooks run so recycled views show no stale
		// name.
		if(column == -1){//表格第一列数据
			if(convertView==null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.common_adapter_table_item);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tv.setText(null);
			SystemUtils.setTextColorResId(tv, R.color.gray);
			
			updateCommonUI(convertView, row, column);
			
			onUpdateRowName(convertView, tv, row);
			return convertView;
		}
		if(convertView==null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.daka_adapter_table_daka_info);
		}
		LinearLayout viewContent = (LinearLayout) convertView.findViewById(R.id.viewContent);
		// A recycled view is rebuilt only when its cell count differs, e.g. a four-cell view
		// reused after the type changed to "1".
		int vieCountShould = 4;
		if("1".equals(mClockinType)){
			vieCountShould = 2;
		}
		if(viewContent.getChildCount()!=vieCountShould){
			viewContent.removeAllViews();
			for(int i =0;i<vieCountShould;i++){
				TextView textView = new RightLineTextView(parent.getContext());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				textView.setGravity(Gravity.CENTER);
				// Width 0 with weight 1 splits the row equally among the cells.
				viewContent.addView(textView,new LinearLayout.LayoutParams(0, 
						WUtils.dipToPixel(50), 1));
			}
		}
		ViewGroup viewGroup = (ViewGroup)convertView.findViewById(R.id.viewContent);
		int count = viewGroup.getChildCount();
		int index = 0;
		final TextView tvLeave = (TextView) convertView.findViewById(R.id.tvLeave);
		final TextView tvTuneOff = (TextView) convertView.findViewById(R.id.tvTuneOff);
		View viewLeaveLine = convertView.findViewById(R.id.viewLeaveLine);
		View viewBottomLine = convertView.findViewById(R.id.viewBottomLine);
		// Header row: thicker bottom line, no leave or vacation views, and each cell labelled by
		// its punch type.
		if(row == -1){
			WUtils.setViewLayoutParamsHeight(viewBottomLine, 2);
			viewContent.setVisibility(View.VISIBLE);
			tvTuneOff.setVisibility(View.GONE);
			
			tvLeave.setVisibility(View.GONE);
			viewLeaveLine.setVisibility(View.GONE);
			
			for(;index<count;++index){
				TextView tvItem = (TextView) viewGroup.getChildAt(index);
				SystemUtils.setTextColorResId(tvItem, R.color.gray);
				tvItem.setText(DakaUtils.getDakaTypeDesc(buildDakaType(index),mClockinType));
			}
		}else{
			WUtils.setViewLayoutParamsHeight(viewBottomLine, 1);
			
			ClockInInfo.DakaInfo info = getDakaInfo(row);
			final ClockInInfo dciInfo = (ClockInInfo) getItem(row);
			// A vacation replaces the whole row with one clickable label tagged with the record.
			if(!TextUtils.isEmpty(dciInfo.vacation_typename)){
				viewContent.setVisibility(View.GONE);
				tvLeave.setVisibility(View.GONE);
				viewLeaveLine.setVisibility(View.GONE);
				
				tvTuneOff.setVisibility(View.VISIBLE);
				tvTuneOff.setText(dciInfo.vacation_typename);
				// Created once on first need and shared by all rows, because the record is read
				// from the clicked view's tag.
				if(mLeaveClickListener == null){
					mLeaveClickListener = new LeaveClickListener();
				}
				tvTuneOff.setOnClickListener(mLeaveClickListener);
				tvTuneOff.setTag(dciInfo);
			}else{
				if(info == null){
					info = mEmptyDakaInfo;
				}
				viewContent.setVisibility(View.VISIBLE);
				tvTuneOff.setVisibility(View.GONE);
				// Two-cell rows use work and afternoon_offwork; four-cell rows use work, offwork,
				// afternoon_work and afternoon_offwork, in that cell order.
				mTemps.clear();
				if("1".equals(mClockinType)){
					mTemps.add(info.work);
					mTemps.add(info.afternoon_offwork);
				}else{
					mTemps.add(info.work);
					mTemps.add(info.offwork);
					mTemps.add(info.afternoon_work);
					mTemps.add(info.afternoon_offwork);
				}
				
				// Non-empty names are joined by commas in this fixed order, e.g. a leave "Sick"
				// and an overtime "OT" give "Sick,OT".
				StringBuffer sb = new StringBuffer();
				if(!TextUtils.isEmpty(dciInfo.leave_typename)){
					sb.append(dciInfo.leave_typename);
				}
				if(!TextUtils.isEmpty(dciInfo.getTravelTypename())){
					if(sb.length()>0){
						sb.append(",");
					}
					sb.append(dciInfo.getTravelTypename());
				}
				if(!TextUtils.isEmpty(dciInfo.overtime_name)){
					if(sb.length()>0){
						sb.append(",");
					}
					sb.append(dciInfo.overtime_name);
				}
				if(!TextUtils.isEmpty(dciInfo.otleave_typename)){
					if(sb.length()>0){
						sb.append(",");
					}
					sb.append(dciInfo.otleave_typename);
				}
				if(sb.length()>0){
					tvLeave.setVisibility(View.VISIBLE);
					viewLeaveLine.setVisibility(View.VISIBLE);
					tvLeave.setText(sb);
					
					if(mLeaveClickListener == null){
						mLeaveClickListener = new LeaveClickListener();
					}
					tvLeave.setOnClickListener(mLeaveClickListener);
					tvLeave.setTag(dciInfo);
				}else{
					tvLeave.setVisibility(View.GONE);
					viewLeaveLine.setVisibility(View.GONE);
				}
				
				// `mTemps` has the same size as the rebuilt cell count, so each item maps to the
				// child at the same index.
				for(ClockInInfo.DakaItem item : mTemps){
					TextView tvItem = (TextView) viewGroup.getChildAt(index);
					setDakaItem(dciInfo, item,tvItem,tvItem);
					onUpdateDakaItem(tvItem,row,item);
					index++;
				}
			}
		}
		return convertView;
	}

	public abstract ClockInInfo.DakaInfo getDakaInfo(int row);
	
	//列序号转换为打卡类型
	public int buildDakaType(int index){
		int type = -1;
		if(DakaUtils.isFourClockInType(mClockinType)){
			if(index == 0){
				type = 1;
			}else if(index == 1){
				type = 3;
			}else if(index == 2){
				type = 4;
			}else if(index == 3){
				type = 2;
			}
		}else{
			if(index == 0){
				type = 1;
			}else if(index == 1){
				type = 2;
			}
		}
		return type;
	}
	
	@Override
	public int getItemViewType(int row, int column) {
		// Separate view types keep row-name views and data views in different recycle pools, so
		// `getView` always receives the layout it expects.
		return column==-1?0:1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	protected void onUpdateRowName(View convertView,TextView tvRowName,int row){
		// The default hook only tags the view, with -1 under the `viewBottomLine` id key.
		convertView.setTag(R.id.viewBottomLine, -1);
	}
	
	public void onUpdateDakaItem(TextView tv,int row,DakaItem item){
		
	}
	
	/**
	 * Tags the view with the item, including null, then picks the status text and colour. Abnormal
	 * items show the record's abnormal name with the time. In-range items show late, early-leave
	 * or time-error text with the time; status "2" shows the not-checked-in label instead of a
	 * time, and status "1" shows only the time in gray. Any other in-range status leaves the cell
	 * blank. Out-of-range items always show a location-error text, combined with the other status,
	 * and the time.
	 */
	private void setDakaItem(ClockInInfo info,DakaItem item,TextView tv,View view){
		view.setTag(item);
		if(item == null){
			tv.setText(null);
		}else{
			String status = item.status;
			
			int workTimeColor = WUtils.getColor(R.color.daka_askleave);
			int textColor = 0xFFE97A00;
			int selectColor = 0xFFE4F5FD;
			
			
			String time = null;
			boolean haveTime = false;
			StringBuffer stateBuffer = new StringBuffer();
			if(item.is_abnormal){
				stateBuffer.append(info.abnormal_typename);
				textColor = 0xFF3CB371;
				haveTime = true;
			}else if(item.is_click_rang){
				if(DakaUtils.isLate(status)){
					stateBuffer.append(WUtils.getString(R.string.daka_late));
					selectColor = 0xFFFBEBF5;
					haveTime = true;
				}else if(DakaUtils.isLeaveEarly(status)){
					stateBuffer.append(WUtils.getString(R.string.daka_leave_early));
					selectColor = 0xFFFBEBF5;
					haveTime = true;
				}else if(DakaUtils.isTimeError(status)){
					stateBuffer.append(WUtils.getString(R.string.daka_time_error));
					selectColor = 0xFFFFEFE5;
					haveTime = true;
				}else if("2".equals(status)){
					time = WUtils.getString(R.string.daka_not_checkin);
					workTimeColor = 0xFFE7775E;
					selectColor = 0xFFFCEDEA;
					textColor = workTimeColor;
				}else if("1".equals(status)){
					textColor = WUtils.getColor(R.color.gray);
					selectColor = Color.WHITE;
					haveTime = true;
				}else{
					textColor = workTimeColor;
				}
			}else{
				if(DakaUtils.isLate(status)){
					stateBuffer.append(WUtils.getString(R.string.daka_late)).append(WUtils.getString(R.string.daka_loc_error));
				}else if(DakaUtils.isLeaveEarly(status)){
					stateBuffer.append(WUtils.getString(R.string.daka_leave_early)).append(WUtils.getString(R.string.daka_loc_error));
				}else if(DakaUtils.isTimeError(status)){
					stateBuffer.append(WUtils.getString(R.string.daka_time_loc_error));
				}else{
					stateBuffer.append(WUtils.getString(R.string.daka_loc_error));
				}
				selectColor = 0xFFFFEFE5;
				haveTime = true;
			}
			if(haveTime){
				time = formatTime(item.time);
			}

			// Time plus status text gives a two-line cell; a time alone is shown by itself; status
			// text alone is shown without a time.
			if(TextUtils.isEmpty(time)){
				if(stateBuffer.length() == 0){
					tv.setText(null);
				}else{
					tv.setText(stateBuffer.toString());
					tv.setTextColor(textColor);
				}
			}else{
				if(stateBuffer.length() == 0){
					tv.setText(time);
					tv.setTextColor(textColor);
				}else{
					setAbnormalStatus(item,tv,view,time, stateBuffer.toString(), textColor,selectColor);
				}
			}
		}
	}
	
	private String formatTime(long time){
		return DateFormatUtils.format(time, df);
	}
	
	/**
	 * Builds "time\nstatus" with the status shrunk to 0.8 size, e.g. "9:05" over the late label,
	 * both in the status colour.
	 */
	private void setAbnormalStatus(DakaItem item,TextView tv,View view,String time,String abnormalStatus,
				int abnormalColor,int timeColor){
		tv.setTextColor(abnormalColor);
		SpannableStringBuilder builder = new SpannableStringBuilder(time);
		builder.append("\n");
		int pos = builder.length();
		builder.append(abnormalStatus).setSpan(
				new RelativeSizeSpan(0.8f), pos, builder.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		tv.setText(builder);
	}
	
	/**
	 * Only `ClockInInfo` tags reach `onLeaveViewClicked`; the cast to T is unchecked.
	 */
	private class LeaveClickListener implements OnClickListener{

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			Object obj = v.getTag();
			if(obj!=null && obj instanceof ClockInInfo){
				T info = (T) obj;
				onLeaveViewClicked(info);
			}
		}
		
	}
	
	protected void onLeaveViewClicked(T info){
		
	}
	LeaveClickListener mLeaveClickListener;
	
	/**
	 * Draws a vertical line in translucent black along the right edge after the text, so adjacent
	 * cells look divided.
	 */
	private static class RightLineTextView extends TextView{

		private Paint mPaint;
		public RightLineTextView(Context context) {
			super(context);
			mPaint = new Paint();
			mPaint.setColor(0x26000000);
			mPaint.setStrokeWidth(1);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The x position is the width minus the stroke width, so the line stays inside the
			// view.
			float x = getWidth() -mPaint.getStrokeWidth();
			canvas.drawLine(x, 0, x, getHeight(), mPaint);
		}
	}
}
