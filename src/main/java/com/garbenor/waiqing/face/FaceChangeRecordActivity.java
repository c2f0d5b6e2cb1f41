/*
 * Shows a pull-to-refresh list of face-change records loaded from the "/facerecognition/op/list"
 * path. That path is returned as the load event code and is also registered with a list runner
 * that parses each item into a FaceChangeRecord. The adapter gives the first record outside the
 * current month a section title in its extra field. After a successful refresh the activity may
 * replace the first row's title with a count for this month taken from the response. getView shows
 * a title row for any record whose extra is set.
 */
package com.garbenor.waiqing.face;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.face.plugin.PullToRefreshSearchPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.Collection;

import net.tsz.afinal.FinalActivity;

import org.json.JSONObject;

public class FaceChangeRecordActivity extends ListItemActivity<FaceChangeRecord>{

	@Override
	protected SetBaseAdapter<FaceChangeRecord> onCreateSetAdapter() {
		return new FaceChangeRecordAdapter();
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_face_simple_pulltorefresh;
		ba.mTitleTextStringId = R.string.face_change_record;
	}
	@Override
	public String onGetLoadEventCode() {
		return "/facerecognition/op/list";
	}
	@Override
	protected String getAddText() {
		return "";
	}
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		FinalActivity.initInjectedView(this);
		// The runner is registered under the same code that onGetLoadEventCode returns, so the
		// load event has a runner that turns the response into FaceChangeRecord objects.
		AndroidEventManager.getInstance().registerEventRunner("/facerecognition/op/list", 
				new SimpleGetListRunner("/facerecognition/op/list",FaceChangeRecord.class));
		getPullToRefreshPlugin().getListView().setDividerHeight(0);
		
		registerPlugin(new PullToRefreshSearchPlugin());
	}
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if(event.isSuccess()){
			JSONObject json = event.findReturnParam(JSONObject.class);
			// This runs after the base refresh handling, so position 0 is the first record of the
			// new list. If that record already got the older-records title from replaceAll, a
			// positive month_count overwrites it.
			FaceChangeRecord frc = (FaceChangeRecord) mSetAdapter.getItem(0);
			if(frc != null){
				if(json.has("statics_data")){
					try {
						JSONObject statics = json.getJSONObject("statics_data");
						// optInt yields 0 when month_count is missing, so no month title is set
						// and the first row keeps whatever extra it had.
						int month_count = statics.optInt("month_count");
						if(month_count > 0){
							frc.extra = WUtils.getString(R.string.face_change_record_month,month_count);
							// A redraw is needed because extra was changed on an item the adapter
							// already holds.
							mSetAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
					}
					
				}
				
			}
		}
	}
	
	
	private static class FaceChangeRecordAdapter extends SetBaseAdapter<FaceChangeRecord>{

		/**
		 * Tracks whether the current list already has its older-records title, so pages appended
		 * later do not add a second one.
		 */
		private boolean hasOther = false;
		
		@Override
		public <T extends FaceChangeRecord> void replaceAll(Collection<T> list) {
			// A full replace starts a new list, so the title search begins again.
			hasOther = false;
			for (T temp : list) {
				// op_time is multiplied by 1000 before the month check. The scan stops at the
				// first record not in the current month, so at most one record per list gets the
				// title.
				if(!DateUtils.isInSameMonth(System.currentTimeMillis(), temp.op_time * 1000)){
					temp.extra = WUtils.getString(R.string.face_change_record_other);
					hasOther = true;
					break;
				}
			}
			super.replaceAll(list);
		}

		@Override
		public <T extends FaceChangeRecord> void addAll(Collection<T> list) {
			// only the first record outside the current month gets the section title
			if(!hasOther){
				FaceChangeRecord temp = null;
				for (T listTemp : list) {
					temp = listTemp;
					// Example: page one holds only this month's records, so hasOther stays false.
					// Page two's first older record gets the title and sets hasOther. Later pages
					// skip the scan.
					if(!DateUtils.isInSameMonth(System.currentTimeMillis(), listTemp.op_time * 1000)){
						temp.extra = WUtils.getString(R.string.face_change_record_other);
						hasOther = true;
						break;
					}
				}
				
			}
			super.addAll(list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.view_adapter_facerecord);
				convertView.setTag(new SimpleViewHolder(convertView));
			}
			final FaceChangeRecord item = (FaceChangeRecord) getItem(position);
			SimpleViewHolder holder = (SimpleViewHolder) convertView.getTag();
			holder.setImage(R.id.iv_head, item.avatar, R.drawable.avatar_user);
			holder.setText(R.id.name, item.user_name);
			holder.setText(R.id.time,DateFormatUtils.format(item.op_time, DateFormatUtils.getDateFormat("yyyy-MM-dd HH:mm")));
			holder.setText(R.id.desc, item.op_str);
			// Rows are recycled, so the title must be hidden explicitly. Otherwise a reused row
			// would keep the title of the record it showed before.
			if(item.extra != null){
				holder.setVisible(R.id.title, View.VISIBLE);
				holder.setText(R.id.title, item.extra);
			}else {
				holder.setVisible(R.id.title, View.GONE);
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}
		
	}
	
}
