/*
 * Shows the templates available to the current function and returns the chosen one to the caller
 * as a DataContext in the "result" extra with RESULT_OK. onCreate requests the list through the
 * GetTempletList event, and onEventRunEnd keeps only templates whose status is 1. When fewer than
 * two remain, or a preset template id from a draft matches one, a template is picked without
 * showing the list. Otherwise the user chooses with onItemClick and confirms with the OK button.
 * For function "114", each way of picking first waits for a photo check event and returns the
 * template only if the "photo_status_pass" preference is true. The background view stays hidden
 * until the list actually needs to be shown.
 */
package com.garbenor.waiqing.function.template;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.LoginFinishPlugin;
import com.garbenor.waiqing.activity.main.PhotoActivityOnCreateUIPlugin;
import com.garbenor.waiqing.baseui.TranslucentStatusBarManager;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class TempletListActivity extends BaseActivity 
	implements LinearListView.OnItemClickListener , View.OnClickListener{

	/**
	 * The injected views are filled by FinalActivity.initInjectedView in onCreate and are null
	 * before that call.
	 */
	@ViewInject(idString="llv")
	LinearListView mLinearListView;
	@ViewInject(idString="btnOK")
	TextView mTextViewOk;
	@ViewInject(idString="ivClose")
	ImageView mImageViewClose;
	
	TempletAdapter mAdapter;
	
	/**
	 * Only set for function "114" when the launch data carries a "draft". A non-empty value makes
	 * the result handler try to pick this template automatically.
	 */
	private String mTemplateId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TranslucentStatusBarManager.getInstance(this).setStatusBarColor(-1728053248);
		FinalActivity.initInjectedView(this);
		mTextViewOk.setOnClickListener(this);
		mImageViewClose.setOnClickListener(this);
		// Hidden so that an automatic pick finishes without the list ever showing.
		findViewById(R.id.viewActivityBg).setVisibility(View.GONE);
		
		FunctionConfiguration conf = FunctionManager.getFunctionConfiguration(WUtils.getFunId(this));
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		String shortName = conf.getShortName();
		// Falls back to the function's name when no short name is configured.
		if(TextUtils.isEmpty(shortName)){
			shortName = FunUtils.getFunName(conf.getFunId());
		}
		tvTitle.setText(getString(R.string.templet_select, shortName) );
		
		mAdapter = new TempletAdapter();
		mLinearListView.setAdapter(mAdapter);
		mLinearListView.setOnItemClickListener(this);
		
		Intent intent = getIntent();
		if(intent != null){
			Bundle datas = intent.getBundleExtra("datas");
			if(datas != null){
				String tId = datas.getString("templateId");
				if(!TextUtils.isEmpty(tId)){
					// 114项目，fun_id=114
					String fun_id = WUtils.getFunId(this);
					if("114".equals(fun_id) && datas != null
							&& datas.getSerializable("draft") != null){
						mTemplateId = tId;
					}
				}
			}
		}
		Bundle bundle = getIntent().getBundleExtra(TemplateSelectLaunchIntercepter.Extra_TemplateExtParams);
		
		
		// Ext params are added after the defaults, so a key such as "type_id" in the ext bundle
		// replaces the configured template id.
		HashMap<String,String> mapParam = new HttpMapValueBuilder().
				put("type_id", conf.getTemplateId()).
				put("is_need_num", "1").build();
		if(bundle != null){
			for(String key : bundle.keySet()){
				mapParam.put(key, bundle.getString(key));
			}
		}
		
		pushEvent(URLUtils.GetTempletList, mapParam);
		
		for(final PhotoActivityOnCreateUIPlugin manager:XApplication.getManagers(PhotoActivityOnCreateUIPlugin.class)){
			manager.onCreate(this);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.isEventCode(URLUtils.GetTempletList)) {
			if (event.isSuccess()) {
				// Only entries with status 1 are offered; for example, three returned entries with
				// statuses 1, 0, 1 leave two in the list.
				List<IdAndName> aList = new ArrayList<IdAndName>();
				List<IdAndName> list = event.findReturnParam(List.class);
				if (null != list && !list.isEmpty()) {
					for (IdAndName d : list) {
						if (d.status == 1) {
							aList.add(d);
						}
					}
				}
				mAdapter.replaceAll(aList);
				
				// With exactly one active template it is returned without showing the list.
				if (mAdapter.getCount() < 2) {
					final IdAndName idn = (IdAndName) mAdapter.getItem(0);
					if("114".equals(WUtils.getFunId(this))){
						// 114项目的模板需要通过活体检测才可以进入下一步
						AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.getPhotoFaceConfigEventCode());
						// The one-shot listener fires once the check event runs. When the check
						// fails, the activity finishes without calling setResult, so the caller
						// gets the default RESULT_CANCELED and drops the launch.
						AndroidEventManager.getInstance().addEventListenerOnce(LoginFinishPlugin.PHOTO_JUDGE_STATUS_PASS, new EventManager.OnEventListener() {
							
							@Override
							public void onEventRunEnd(Event event) {
								if (WQSharedPreferenceDefine.getBooleanValue("photo_status_pass", false)) {
									setReturnData(idn);
									finish();
								}else{
									finish();
								}
							}
						});
					}else{
						setReturnData(idn);
						finish();
					}
				}else{
					// 查找与 mTemplateId 相同的模板，直接进入下一步
					if (!TextUtils.isEmpty(mTemplateId)) {
						// Looks for the preset template among the active ones and returns it as
						// soon as it is found.
						for (int i = 0; i < mAdapter.getCount(); i++) {
							IdAndName idn = (IdAndName) mAdapter.getItem(i);
							if(idn.id.equals(mTemplateId)){
								if("114".equals(WUtils.getFunId(this))){
									// 114项目的模板需要通过活体检测才可以进入下一步
									AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.getPhotoFaceConfigEventCode());
									AndroidEventManager.getInstance().addEventListenerOnce(LoginFinishPlugin.PHOTO_JUDGE_STATUS_PASS, new EventManager.OnEventListener() {
										
										@Override
										public void onEventRunEnd(Event event) {
											if (WQSharedPreferenceDefine.getBooleanValue("photo_status_pass", false)) {
												setReturnData(idn);
												finish();
											}else{
												finish();
											}
										}
									});
								}else{
									setReturnData(idn);
									finish();
								}
								return;
							}
						}
						// If the preset id matches nothing, the list is shown so the user can
						// choose.
						mTemplateId = null;
						findViewById(R.id.viewActivityBg).setVisibility(View.VISIBLE);
						return;
					}
					
					findViewById(R.id.viewActivityBg).setVisibility(View.VISIBLE);
				}
				
			}
		}
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mHasTitle = false;
		baseAttribute.mActivityLayoutId = R.layout.templet_activity;
	}

	@Override
	public void onItemClick(LinearListView parent, View view, int position,
			long id) {
		// Selecting only highlights the item; the choice is returned when the OK button is
		// pressed.
		mAdapter.setSelectItem((IdAndName)mAdapter.getItem(position));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivClose) {
			finish();
		} else if (id == R.id.btnOK) {
			// Pressing OK with nothing selected does nothing.
			if(mAdapter.getSelectItem() != null){
				if("114".equals(WUtils.getFunId(this))){
					// 114项目的模板需要通过活体检测才可以进入下一步
					AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.getPhotoFaceConfigEventCode());
					AndroidEventManager.getInstance().addEventListenerOnce(LoginFinishPlugin.PHOTO_JUDGE_STATUS_PASS, new EventManager.OnEventListener() {
						
						@Override
						public void onEventRunEnd(Event event) {
							if (WQSharedPreferenceDefine.getBooleanValue("photo_status_pass", false)) {
								setReturnData(mAdapter.getSelectItem());
								finish();
							}else{
								finish();
							}
						}
					});
				}else{
					setReturnData(mAdapter.getSelectItem());
					finish();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A passing result fires PHOTO_OWN_VERIFY_OK. A failure or cancel closes the screen only
		// when it was picking automatically, because the list was never shown then; otherwise the
		// user stays on the list.
		if (requestCode==LoginFinishPlugin.PHOTO_FACE_VERIFY) {
			if (resultCode==RESULT_OK) {
				boolean isPass = data.getBooleanExtra("is_pass",false);
				if(isPass){
					AndroidEventManager.getInstance().runEvent(LoginFinishPlugin.PHOTO_OWN_VERIFY_OK);
				}else if (mAdapter.getCount() < 2 || !TextUtils.isEmpty(mTemplateId)) {
					finish();
				}
			}else if (mAdapter.getCount() < 2 || !TextUtils.isEmpty(mTemplateId)) {
				finish();
			}
		}
	}
	
	static class ViewHolder{
		public TextView mTextView;
		public ImageView mImageView;
	}
	
	/**
	 * Rows are built from a recycled ViewHolder; the selected item gets the check icon and blue
	 * text, all others the unchecked icon.
	 */
	static class TempletAdapter extends SetBaseAdapter<IdAndName>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView == null){
				convertView = WUtils.inflate(parent.getContext(), R.layout.templet_list_item, null);
				vh = new ViewHolder();
				vh.mTextView = (TextView) convertView.findViewById(R.id.tvName);
				vh.mImageView = (ImageView) convertView.findViewById(R.id.ivChooseCheck);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			IdAndName item = (IdAndName) getItem(position);
			vh.mTextView.setText(item.name);
			if(isSelected(item)){
				vh.mImageView.setSelected(true);
				vh.mImageView.setImageResource(R.drawable.gen2_icon_check);
				SystemUtils.setTextColorResId(vh.mTextView, R.color.blue);
			}else{
				vh.mImageView.setSelected(false);
				vh.mImageView.setImageResource(R.drawable.gen2_icon_uncheck);
				SystemUtils.setTextColorResId(vh.mTextView, R.color.black_btn);
			}
			return convertView;
		}
		
	}
	
	/**
	 * With a null item the result is still RESULT_OK, but without a "result" extra.
	 */
	private void setReturnData(IdAndName item){
		Intent intent = new Intent();
		if(item != null){
			DataContext context  = new DataContext(item.id,item.name,item);
			intent.putExtra("result", context);
		}
		setResult(RESULT_OK,intent);
	}
	
	/**
	 * Managers registered under this interface are called when the activity is destroyed.
	 */
	public static interface  onDestroyPlugin extends ActivityBasePlugin{
	   public void onDestroy();
   }

	@Override
	protected void onDestroy() {
		// Managers are notified before super.onDestroy runs.
		for(final onDestroyPlugin manager:getPluginHelper().getManagers(onDestroyPlugin.class)){
			manager.onDestroy();
		}

		super.onDestroy();
	}
}
