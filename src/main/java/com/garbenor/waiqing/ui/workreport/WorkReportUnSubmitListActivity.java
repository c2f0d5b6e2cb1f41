/*
 * Lists users who have not submitted a work report for the period given by the launching intent,
 * with a remind action on each row. onCreate clears the tab buttons, registers a list runner under
 * the load code to parse UnSubmit rows, and registers the notify plugin. Each request sends
 * time_start and time_end from the intent extras plus templet_id. A successful load keeps the
 * returned list for getUnSubmitList. Tapping a row's remind view hands that user's fields and
 * numeric time value to the notify plugin.
 */
package com.garbenor.waiqing.ui.workreport;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.RoundAngleImageView;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.activity.fun.SimpleItemAdapter;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class WorkReportUnSubmitListActivity extends ListItemActivity {
	private List<UnSubmit> mUnSubmitList = new ArrayList<WorkReportUnSubmitListActivity.UnSubmit>();
	private WorkReportNotifyPlugin mNotifyPlugin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTabButtonAdapter().clear();
		
		mEventManager.registerEventRunner(onGetLoadEventCode(), new SimpleGetListRunner(onGetLoadEventCode(), UnSubmit.class));
		registerPlugin(mNotifyPlugin= new WorkReportNotifyPlugin());
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		// The title bar is dropped when this activity runs inside a parent activity.
		if(getParent() != null){
			attribute.mHasTitle = false;
		}
	}
	
	@Override
	protected SetBaseAdapter onCreateSetAdapter() {
		return new UnSubmitAdapter(WUtils.getFunId(this));
	}
	
	@Override
	public String onGetLoadEventCode() {
		
		// This no-submit URL also serves as the event code. The runner registration in onCreate
		// and the match in onEventRunEnd both depend on it.
		return WorkReportUtils.getNoSubmitUrl(WUtils.getFunId(this));
	}
	
	@Override
	public void onBuildHttpValues(HashMap param) {
		super.onBuildHttpValues(param);
		param.put("time_start", getIntent().getStringExtra("time_start"));
		param.put("time_end", getIntent().getStringExtra("time_end"));
		param.put("templet_id", WUtils.getTemplateId(this));
	}

	@Override
	public void onEventRunEnd(Event e) {
		super.onEventRunEnd(e);
		if(e.getStringCode().equals(onGetLoadEventCode()) && e.isSuccess() ){
			// The list is replaced only on success; a failed load keeps the previous list.
			mUnSubmitList = e.findReturnParam(List.class);
		}
	}

	@Override
	protected CharSequence onBuildNoResultText() {
		return getString(R.string.no_submit_user);
	}
	
	static class UnSubmit implements Serializable{
		private static final long serialVersionUID = 1L;
		/** 用户id*/
		public String uid;
		/** 姓名*/
		public String uname;
		/** 部门id*/
		public String dept_id;
		/** 部门*/
		public String dept_name;
		/** 头像*/
		public String avatar;
		public int user_status;
		/** 对应日期*/
		public String value;
		public String type;
		public boolean is_leave;
		public boolean is_vacation;
		
		public String report_type;
		public String templet_id;
		public String templet_name;
	}
	
	public class UnSubmitAdapter extends SimpleItemAdapter{
		String mFunId;
		
		public UnSubmitAdapter(String funId){
			this.mFunId = funId;
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UnSubmit item = (UnSubmit) getItem(position);
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.workreport_adapter_detailnofinish);
			}
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			RoundAngleImageView ivAvatar = (RoundAngleImageView) convertView.findViewById(R.id.ivAvatar);
			TextView tvName = (TextView) holder.findView(R.id.tvName);
			TextView tvDept = (TextView) holder.findView(R.id.tvDept);
			TextView tvStatus = (TextView) holder.findView(R.id.tvStatus);
			TextView tvTime = (TextView) holder.findView(R.id.tvTime);
			TextView tvRemind = (TextView) holder.findView(R.id.tvRemind);
			// The row's UnSubmit travels as the view's tag and is read back in onClick.
			tvRemind.setOnClickListener(WorkReportUnSubmitListActivity.this);
			tvRemind.setTag(item);
			WorkReportUtils.setRemind(tvRemind, item.uid, item.type);
			
			if(item.is_leave){
				holder.setVisible(R.id.tvLevel, View.VISIBLE);
			}else{
				holder.setVisible(R.id.tvLevel, View.GONE);
			}
			if(item.is_vacation){
				holder.setVisible(R.id.tvOffline, View.VISIBLE);
			}else{
				holder.setVisible(R.id.tvOffline, View.GONE);
			}
			
			setTimeTextView(item.value, mFunId, tvTime);
			
			WQApplication.setThumbBitmap(ivAvatar, item.avatar, R.drawable.avatar_user);
			
			tvName.setText(item.uname);
			if(!TextUtils.isEmpty(item.dept_name)){
				tvDept.setText(item.dept_name);
			}else{
				tvDept.setText("");
			}
			return convertView;
		}
		
		/**
		 * 设置时间
		 * @param tvTime
		 */
		private void setTimeTextView(String value, String funId, TextView tvTime){
			String timeStr = "";
			// value is parsed as a long for every function id, so a non-numeric value throws
			// before any formatting. Id "35" formats it as a timestamp and id "36" passes the raw
			// string to the week formatter. Any other id leaves the text empty.
			long lTime = Long.valueOf(value).longValue();
			if("35".equals(funId)){
				timeStr = DateFormatUtils.format(lTime, DateFormatUtils.getDateFormat("y-M-d(E)"));
			}else if("36".equals(funId)){
				timeStr = WorkReportUtils.getWeekTimeFormatNoYears(value);
			}else if("37".equals(funId)){
				// 只显示到月份
				StringBuilder buffer = new StringBuilder();
				// Id "37" keeps only the first six characters and puts "-" after the fourth:
				// "abcdef" becomes "abcd-ef". A value shorter than six characters throws.
				String yearStr = value.substring(0, 4);
				String monthStr = value.substring(4, 6);
				buffer.append(yearStr);
				buffer.append("-");
				buffer.append(monthStr);
				
				timeStr = buffer.toString();
			}
			
			tvTime.setText(timeStr);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tvRemind){
			Object tag = v.getTag();
			if(tag != null && tag instanceof UnSubmit ){
				UnSubmit unSubmit = (UnSubmit) tag;
				try {
					String templateId = WUtils.getTemplateId(this);
					String name = unSubmit.templet_name;
					// value is parsed again here, and a JSONException from the plugin is only
					// printed.
					mNotifyPlugin.handleClick(unSubmit.uid, unSubmit.uname, 
							unSubmit.report_type, templateId, name, Long.valueOf(unSubmit.value).longValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Row clicks do nothing; only the remind view acts.
	 */
	@Override
	public void onItemClick(AdapterView parent, Object itemObj, View view) {
		
	}

	public List<UnSubmit> getUnSubmitList() {
		return mUnSubmitList;
	}
	
	public WorkReportNotifyPlugin getNotifyPlugin() {
		return mNotifyPlugin;
	}
}
