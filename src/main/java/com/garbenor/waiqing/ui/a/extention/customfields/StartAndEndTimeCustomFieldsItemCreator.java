/*
 * Builds a start/end time-range item for a custom field whose value is a JSON object holding
 * "start" and "end" longs. Fill rows come from the parent class with HTTP keys "start" and "end",
 * and their names are the field name plus start and end suffixes. A wrap callback is active only
 * while those rows are built. Detail_list1 rows format the range as one text, and stored values
 * are pushed into the two fill rows by id. A content_type of "2" switches every format to include
 * hours and minutes.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.TimeDataContextCreator;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.StartAndEndTimeFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.view.ItemUITypeDetailList1ViewProvider;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;

public class StartAndEndTimeCustomFieldsItemCreator implements CustomFieldsManager.CustomFieldsItemCreator{

	@Override
	public FieldsItem onCreateCustomFieldsItem(CustomFields cf, String key) {
		return new StartAndEndTimeCustomFieldsItem(key);
	}
	
	private static class StartAndEndTimeCustomFieldsItem extends StartAndEndTimeFieldsItem{
		
		public StartAndEndTimeCustomFieldsItem(String key){
			super(key);
		}
		
		@Override
		public String getEndName() {
			return new StringBuilder(String.valueOf(getName()))
			.append(WUtils.getString(R.string.ask_leave_end_time))
			.toString();
		}

		@Override
		public String getStartName() {
			return new StringBuilder(String.valueOf(getName()))
			.append(WUtils.getString(R.string.ask_leave_start_time))
			.toString();
		}

		@Override
		public void onBuildFillItem(FillActivity activity,
				InfoItemAdapter adapter) {
			// The callback is started just before the parent builds the rows and stopped right
			// after, so it covers exactly that build.
			CustomFieldsHttpProvierWrapCallback callback = new CustomFieldsHttpProvierWrapCallback(getCustomFields());
			activity.startWrapPlugin(callback);
			
			// Keys, names and the time flag are set before the parent builds the rows.
			setHttpKey("start", "end")
			.setStartAndEndName(getStartName(), getEndName())
			.setHasTime(hasTime());
			super.onBuildFillItem(activity, adapter);
			activity.stopWrapPlugin(callback);
		}

		@Override
		protected void onBuildInfoItem(BaseActivity activity,
				ItemUIType itemUIType, List<InfoItem> out) {
			// Only Detail_list1 produces a row; every other UI type adds nothing.
			if(itemUIType == ItemUIType.Detail_list1){
				String val = getCustomFields().val;
				if(!TextUtils.isEmpty(val)){
					JSONObject json = WUtils.safeToJsonObject(val);
					long st = WUtils.safeGetLong(json, "start");
					long et = WUtils.safeGetLong(json, "end");
					// Both values being zero counts as no value, and the row is skipped.
					if(!(st == 0 && et == 0)){
						SimpleDateFormat sdf;
						if(hasTime())
							sdf = DateFormatUtils.getBarsYMdHm();
						else
							sdf = DateFormatUtils.getBarsYMd();
						String showstr;
						// With only an end date, the text is the end date followed by the "before"
						// string. With only a start date, it is the start date followed by the "to
						// today" string. With both, the text reads "start~end".
						if(st == 0){
							showstr = new StringBuilder(String.valueOf(DateFormatUtils.format(et, sdf)))
								.append(WUtils.getString(R.string.zhiqian))
								.toString();
						}else if(et == 0){
							showstr = new StringBuilder(String.valueOf(DateFormatUtils.format(st, sdf)))
								.append(WUtils.getString(R.string.to_today))
								.toString();
						}else{
							showstr = new StringBuilder(String.valueOf(DateFormatUtils.format(st, sdf)))
								.append("~")
								.append(DateFormatUtils.format(et, sdf))
								.toString();
						}
						// The same text serves as id and name, while the raw times are kept in
						// start_time and end_time.
						DataContext dc = new DataContext(showstr, showstr);
						dc.start_time = st;
						dc.end_time = et;
						out.add(InfoItem.build(getId(), getName())
								.viewProvider(new ItemUITypeDetailList1ViewProvider())
								.update(dc));
					}
				}
			}
		}

		@Override
		protected boolean onUpdateCustomFieldsValue(FieldsBaseActivity activity,
				ItemUIType itemUIType, CustomFields cf) {
			String val = cf.val;
			if(!TextUtils.isEmpty(val)){
				JSONObject json = WUtils.safeToJsonObject(val);
				long st = WUtils.safeGetLong(json, "start");
				long et = WUtils.safeGetLong(json, "end");
				if(!(st == 0 && et == 0)){
					// These formats differ from the detail display formats, and the results go to
					// the rows with id "<id>-start" and "<id>-end".
					TimeDataContextCreator tdcc = new TimeDataContextCreator(hasTime() ? DateFormatUtils.getYMdHm() : DateFormatUtils.getYMd());
					activity.updateItem(getId() + "-start", tdcc.createDataContext(st));
					activity.updateItem(getId() + "-end", tdcc.createDataContext(et));
				}
			}
			// Returns true whether or not any row was updated.
			return true;
		}
		
		// content_type为"2"时表示包含时分
		private boolean hasTime(){
			return "2".equals(getCustomFields().content_type);
		}
		
	}

}
