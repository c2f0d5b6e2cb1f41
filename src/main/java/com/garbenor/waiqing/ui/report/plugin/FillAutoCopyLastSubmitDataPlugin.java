/*
 * Adds a copy-last-record button to a FillActivity that is not in modify mode. Clicking the button
 * asks for confirmation and then pushes an event that fetches a record through a
 * SimpleGetDetailRunner. When that event succeeds, the fetched item is adjusted and stored as the
 * intent's draft extra, and the activity refills its form from it. Registration, push and result
 * handling are tied together only by the same per-activity event code string.
 */
package com.garbenor.waiqing.ui.report.plugin;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.ToastManager;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

/**
 * 上次提交界面自动复制上次生成
 */
public class FillAutoCopyLastSubmitDataPlugin extends ActivityPlugin<FillActivity> 
	implements View.OnClickListener,BaseActivity.OnActivityEventEndPlugin{
	
	
	private String url;
	private Class<? extends BaseItem> objClass;
	
	public FillAutoCopyLastSubmitDataPlugin(String url, Class<? extends BaseItem> objClass){
		this.url = url;
		this.objClass = objClass;
	}
	
	/**
	 * The code comes from the runtime class name, so an activity class named Foo yields
	 * "Foo_last_reportdata_eventcode". Each activity class therefore gets its own runner.
	 */
	private String lastReportDataEventCode(){
		return mActivity.getClass().getSimpleName()+"_last_reportdata_eventcode";
	}
	
	@Override
	protected void onAttachActivity(final FillActivity activity) {
		super.onAttachActivity(activity);
		// In modify mode nothing is registered, so neither the button nor the result handler ever
		// runs.
		if(!mActivity.isModify()){
			activity.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					activity.getTabButtonAdapter().addItem(0, new TabButtonAdapter.TabButtonInfo("复制上次记录", R.drawable.tab2_btn_copy)
						.setClickListener(FillAutoCopyLastSubmitDataPlugin.this));
				}
			}, 300);
			// The runner is registered first and the listener added next, so that
			// onActivityEventEnd receives this code's results.
			AndroidEventManager.getInstance().registerEventRunner(lastReportDataEventCode(), 
					new SimpleGetDetailRunner(url, objClass));
			mActivity.addAndManageEventListener(lastReportDataEventCode());
		}
	}
	
	

	@Override
	public void onClick(View v) {
		mActivity.showYesNoDialog(R.string.sure, R.string.cancel, R.string.report_fill_copy_lastdata, 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button triggers the fetch; any other choice does nothing.
				if(which == DialogInterface.BUTTON_POSITIVE){
					HashMap<String, String> m = new HashMap<String, String>();
					m.put("fun_id", WUtils.getParentFunId(mActivity));
					m.put("is_for_last", "1");
					m.put("id", "0");
					mActivity.pushEvent(lastReportDataEventCode(), m);
				}
			}	
		});
	}



	@SuppressWarnings("unchecked")
	@Override
	public void onActivityEventEnd(Event event) {
		if(event.isEventCode(lastReportDataEventCode())){
			if(event.isSuccess()){
				BaseItem result = event.findReturnParam(BaseItem.class);
				// A result without cli_id counts as having no previous record, so the method stops
				// before the intent is changed.
				if(result.mPropertys.hasValue("cli_id") == false){
					ToastManager.getInstance().show("没有上次记录，无法复制");
					return;
				}
				PatrolParams patrolParams = (PatrolParams) mActivity.getIntent().getSerializableExtra("patrol");
				// A client id carried in the patrol extra replaces the copied client.
				if(patrolParams != null && !TextUtils.isEmpty(patrolParams.cli_id)) {
					result.mPropertys.put("cli_id", patrolParams.cli_id);
					result.mPropertys.put("name", patrolParams.cli_name);
				}
				// Location and picture data, including matching ext_field values, are blanked
				// rather than copied.
				result.mPropertys.remove("location");
				result.mPropertys.remove("pics");
				result.ext_field.forEach(it -> {
					if(it.type.equals("location") || it.type.equals("pic") || it.type.equals("pic_and_textarea")) {
						it.val = "";
					}
				});
				result.mPropertys.put("add_mer", "{}");
				mActivity.getIntent().putExtra("draft", result);
				try {
					// The finally block resets the ignore-null flag to false even when the reload
					// throws.
					mActivity.setValueIgnoreNull(true);
					mActivity.setDraftOrModifyData();
				} catch (Exception e) {
				} finally {
					mActivity.setValueIgnoreNull(false);
				}
			}
		}
	}
}
