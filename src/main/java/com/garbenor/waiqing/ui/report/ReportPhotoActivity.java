package com.garbenor.waiqing.ui.report;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.UrlProvider;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.draft.DraftAllUploadListActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;

/**
 * List of a photo report function's records (of class T), its drafts above them. The subclass
 * names its paths in initReportActivity (initEventAndRunner): the records are loaded from the list
 * path; the list is loaded again when a record is modified or deleted.
 */
public abstract class ReportPhotoActivity<T extends Report> extends ListItemActivity<T>{
	
	private String mAddEventCode;
	private String mLoadEventCode;
	private String mModifyEventCode;
	private String mDeleteEventCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initReportActivity();
		super.onCreate(savedInstanceState);
		for(String code : new String[]{mModifyEventCode, mDeleteEventCode}){
			if(!TextUtils.isEmpty(code)){
				registerActivityEventHandlerEx(code, new RefreshActivityEventHandler(mPullToRefreshPlugin));
			}
		}
	}
	
	/**
	 * Names the function's paths (initEventAndRunner).
	 */
	protected abstract void initReportActivity();
	
	public abstract Class<T> getItemClass();
	
	/**
	 * addCode, modifyCode, deleteCode: where the records are added, modified and deleted ("" for
	 * none); listCode: where they are listed, run by listRunner.
	 */
	protected void initEventAndRunner(String addCode, String modifyCode, String deleteCode,
			String listCode, EventManager.OnEventRunner listRunner){
		mAddEventCode = addCode;
		mModifyEventCode = modifyCode;
		mDeleteEventCode = deleteCode;
		mLoadEventCode = listCode;
		mEventManager.registerEventRunner(listCode, listRunner);
	}
	
	@Override
	public String onGetLoadEventCode() {
		return mLoadEventCode;
	}
	
	/**
	 * The function's drafts are shown as its records are.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected SetBaseAdapter onCreateDraftAdapter() {
		return onCreateSetAdapter();
	}
	
	/**
	 * The drafts read are marked as drafts.
	 */
	@Override
	protected void loadDrafts() {
		super.loadDrafts();
		if(mDraftAdapter != null){
			for(Object item : mDraftAdapter.getAllItem()){
				if(item instanceof Report){
					((Report)item).setIsDraft(true);
				}
			}
		}
	}
	
	/**
	 * The button sending all drafts at once.
	 */
	@SuppressWarnings("unchecked")
	protected void addDraftUploadBtn(){
		final FunctionConfiguration fc = getFunctionConfiguration();
		if(fc.getUrlProvider() == null){
			// the drafts are sent where the list's records are added
			final String[] codes = {mLoadEventCode, mAddEventCode, mModifyEventCode, mDeleteEventCode};
			fc.setUrlProvider(new UrlProvider() {
				public String getList() { return codes[0]; }
				public String getDetail() { return null; }
				public String getAdd() { return codes[1]; }
				public String getEdit() { return codes[2]; }
				public String getDelete() { return codes[3]; }
			});
		}
		if(mDraftAdapter != null){
			registerPlugin(new DraftAllUploadListActivityPlugin(
					getFunctionConfiguration().createDraftHandler(), mDraftAdapter));
		}
	}
	
	/**
	 * A draft (or, in offline mode, a record kept to send later) opens in its fill screen: true.
	 * False for a record of the server.
	 */
	protected boolean launchDraftOrOfflineModify(T item){
		if(item.isDraft() || WUtils.isOfflineMode(this)){
			launchDraftFillActivity(item);
			return true;
		}
		return false;
	}
	
	/**
	 * The company's name for a field: the record's own custom field of that name, else the list's
	 * custom fields; def when neither has an alias.
	 */
	public String getCustomFieldsAlias(BaseItem item, String name, String def){
		CustomFields cf = item == null ? null : CustomFieldsManager.findCustomFieldsByName(item.ext_field, name);
		if(cf == null || TextUtils.isEmpty(cf.getAlias())){
			cf = CustomFieldsManager.findCustomFieldsByName(getListCustomFields(), name);
		}
		return cf == null || TextUtils.isEmpty(cf.getAlias()) ? def : cf.getAlias();
	}
}
