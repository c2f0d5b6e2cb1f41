/*
 * Adds an "upload all" bottom tab button to a draft list screen and drives a batch upload of every
 * draft through DraftUploadManager. Before drafts load, it registers a status listener, records
 * the add URL and builds the button. A click first makes sure custom field definitions are loaded:
 * per distinct template when the function id is "114", otherwise the single template named in the
 * intent. requestUpload then asks for confirmation, with a data-size estimate when not on Wi-Fi,
 * and doUpload queues the drafts. The button shows only while drafts exist and none are uploading,
 * and its label tracks upload progress.
 */
package com.garbenor.waiqing.ui.a.draft;

import android.content.DialogInterface;
import android.view.View;

import com.garbenor.adapter.Hideable;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.Listener;
import com.garbenor.core.ProgressListener;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.HideableListener;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsGroup;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.dialog.PositveButtonDialogClickListener;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Work starts in onPreLoadDrafts, which sets mUrl and the progress handler that later clicks and
 * uploads depend on.
 */
public class DraftAllUploadListActivityPlugin extends ActivityPlugin<BaseActivity> implements DraftManager.DraftLoadPreActivityPlugin{
	
	/**
	 * May be null; doUpload then falls back to a handler created from the function configuration.
	 */
	private DraftHandler mDraftHandler;
	private DraftAllUploadProgressHandler mDraftAllUploadProgressHandler;
	private SetBaseAdapter<BaseItem> mDraftAdapter;
	
	/**
	 * Add URL from the function's URL provider, passed with every upload request.
	 */
	private String mUrl;
	
	/**
	 * Field definitions used for non-"114" uploads and for the size estimate; for "114" it holds
	 * whichever template's fields loaded last.
	 */
	private List<CustomFields> mCustomFields;

	
	/**
	 * Maps a template id to its field definitions; filled as per-template loads succeed and read
	 * by doUpload for function "114".
	 */
	private final HashMap<String, List<CustomFields>> mTempletCustomFields = new HashMap<String,List<CustomFields>>();
	
	/**
	 * Together with mDraftCustomCount this detects when all template loads are finished: the count
	 * rises once per repeated template and once per finished load, and reaching the size triggers
	 * requestUpload.
	 */
	private int mDraftSize = 0;
	private int mDraftCustomCount = 0;
	
	public DraftAllUploadListActivityPlugin(DraftHandler draftHandler,
			SetBaseAdapter<BaseItem> draftAdater){
		mDraftHandler = draftHandler;
		mDraftAdapter = draftAdater;
	}
	
	/**
	 * The returned listener shows or hides the upload-all tab item to match the hideable's
	 * visibility.
	 */
	public HideableListener getHideableListener(){
		return new HideableListener() {
			
			@Override
			public void onHideableChanged(Hideable hideable, boolean visible) {
				WUtils.initBottomTabUI(mActivity).showItem(R.string.draft_all_upload, visible);
			}
		};
	}
	
	@Override
	public void onPreLoadDrafts(BaseActivity activity) {
		FunctionConfiguration fc = FunctionManager.getFunctionConfiguration(
				WUtils.getFunId(mActivity));
		DraftUploadManager.getInstance().setNotifyUIProvider(
				fc.getFunId(), mNotifyUIProvider);
		mUrl = fc.getUrlProvider().getAdd();
		
		addDraftAllUpload();
		
		mDraftAllUploadProgressHandler = new DraftAllUploadProgressHandler(mActivity,mProgressListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DraftUploadManager.getInstance().removeNotifyUIProvider(
				WUtils.getFunId(mActivity), mNotifyUIProvider);
		DraftUploadManager.getInstance().setUploadingNotification(
				WUtils.getFunId(mActivity));
	}

	/**
	 * Receives upload outcomes: shows a success toast or the supplied text, then refreshes the
	 * button because uploads may have ended.
	 */
	private Listener<DraftUploadManager.StatisticInfo> mNotifyUIProvider = new Listener<DraftUploadManager.StatisticInfo>() {
		
		@Override
		public void onListenCallback(DraftUploadManager.StatisticInfo statisticInfo) {
			if(statisticInfo.bSuccess){
				ToastManager.getInstance().show(R.string.draft_upload_success);
			}else{
				ToastManager.getInstance().show(statisticInfo.notifyText);
			}
			checkButtonEnable();
		}
	};
	
	private void addDraftAllUpload(){
		WUtils.initBottomTabUI(mActivity).addItem(new TabButtonAdapter.TabButtonInfo(R.string.draft_all_upload,R.drawable.tab2_btn_upload2)
		.setClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String funId = WUtils.getFunId(mActivity);
				// For function "114" each draft may carry its own templet_id, so fields are loaded
				// once per distinct template.
				if("114".equals(funId)){
					// drafts may use different templates; load the fields of each distinct one
					((BaseActivity)mActivity).setIdTag("get", true);
					((BaseActivity)mActivity).showXProgressDialog();
					List<BaseItem> items = mDraftAdapter.getAllItem();
					mDraftSize = items.size();
					mDraftCustomCount = 0;
					HashSet<String> tempIdSet = new HashSet<String>();
					for(BaseItem item: items){
						if(!tempIdSet.contains(item.templet_id)){
							tempIdSet.add(item.templet_id);
							Event event = CustomFieldsManager.getInstance().loadCustomFields(funId, item.templet_id, mCustomFieldsListener);
							((BaseActivity)mActivity).manageEventListener(event, mCustomFieldsListener);
						}else{
							// Example: drafts with templates A, A, B start two loads and count 1
							// here; the two finished loads bring the count to 3, equal to the
							// size.
							mDraftCustomCount++;
						}
					}
					// The first draft always starts a load, so this holds here only for an empty
					// list, where 0 equals 0; otherwise the listener completes the count.
					if(mDraftCustomCount == mDraftSize){
						((BaseActivity)mActivity).dismissXProgressDialog();
						requestUpload();
					}
				}else{
					// Fields are loaded once and kept; while the "get" tag is set, further clicks
					// start no second load, and the listener continues to requestUpload on
					// success.
					if(mCustomFields == null){
						if(((BaseActivity)mActivity).getIdTag("get") == null){
							((BaseActivity)mActivity).setIdTag("get", true);
							((BaseActivity)mActivity).showXProgressDialog();
							Event event = CustomFieldsManager.getInstance().loadCustomFields(funId, 
									((BaseActivity)mActivity).getIntent().getStringExtra("templateId"), mCustomFieldsListener);
							((BaseActivity)mActivity).manageEventListener(event, mCustomFieldsListener);
						}
					}else{
						requestUpload();
					}
				}
			}
		}));
		
		// Keeps the button's visibility in step with the number of drafts.
		mDraftAdapter.registerItemObserver(new SetBaseAdapter.ItemObserver() {
			
			@Override
			public void onItemCountChanged(SetBaseAdapter<?> adapter) {
				checkButtonEnable();
			}
		});
		
		mDraftAdapter.setOnItemClickIntercepter(new SetBaseAdapter.OnItemClickIntercepter<BaseItem>() {
			
			@Override
			public boolean onInterceptItemClick(BaseItem item) {
				// Item clicks are consumed while any draft of this function is uploading.
				if(DraftUploadManager.getInstance().hasUploading(WUtils.getFunId(mActivity))){
					return true;
				}
				return false;
			}
		});
		
		checkButtonEnable();
	}
	
	private EventManager.OnEventListener mCustomFieldsListener = new EventManager.OnEventListener() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onEventRunEnd(Event event) {
			if("114".equals(WUtils.getFunId(mActivity))){
				mDraftCustomCount++;
				// The template id comes back in the request's parameter map, so each result can be
				// stored under the template it was loaded for.
				HashMap<String, Object> params = (HashMap<String, Object>) event.getMapReturnParam("http_return_map_param");
				String templet_id = (String) params.get("templet_id");
				if(event.isSuccess()){
					final CustomFieldsGroup group = event.findReturnParam(CustomFieldsGroup.class);
					mCustomFields = group.mCustomFields;
					mTempletCustomFields.put(templet_id, group.mCustomFields);
				}else{
					ToastManager.getInstance().show(R.string.toast_disconnect);
				}
				// Failed loads still count, so the dialog closes and upload proceeds; drafts of
				// that template get no map entry and doUpload skips them.
				if(mDraftCustomCount == mDraftSize){
					((BaseActivity)mActivity).dismissXProgressDialog();
					requestUpload();
				}
			}else{
				((BaseActivity)mActivity).dismissXProgressDialog();
				if(event.isSuccess()){
					final CustomFieldsGroup group = event.findReturnParam(CustomFieldsGroup.class);
					mCustomFields = group.mCustomFields;
					requestUpload();
				}else{
					ToastManager.getInstance().show(R.string.toast_disconnect);
				}
			}
			
		}
	};
	
	/**
	 * Shown only when the adapter has items and no upload is running for this function id.
	 */
	private void checkButtonEnable(){
		if(!mDraftAdapter.isEmpty() && !DraftUploadManager.getInstance().hasUploading(WUtils.getFunId(mActivity))){
			TabButtonAdapter.initBottomTabUI(mActivity).showItem(R.string.draft_all_upload);
		}else{
			TabButtonAdapter.initBottomTabUI(mActivity).hideItem(R.string.draft_all_upload);
		}
	}
	
	private ProgressListener mProgressListener = new ProgressListener() {
		
		@Override
		public void onProgress(int progress, int max) {
			TabButtonAdapter tabButtonAdapter = WUtils.initBottomTabUI(mActivity);
			TabButtonAdapter.TabButtonInfo tabButtonInfo = tabButtonAdapter.findTabButtonInfo(R.string.draft_all_upload);
			// When finished, the plain label returns; otherwise the position is shown 1-based,
			// e.g. progress 0 of max 3 is formatted with 1 and 3.
			if(progress == max){
				tabButtonInfo.mName = WUtils.getString(R.string.draft_all_upload);
			}else{
				tabButtonInfo.mName = WUtils.getString(R.string.draft_upload_progress,progress + 1,max);
			}
			tabButtonAdapter.notifyDataSetChanged();
		}
	};
	
	private void requestUpload(){
		// On Wi-Fi a plain confirmation is enough; otherwise the user sees an estimate of the data
		// to be sent.
		if(SystemUtils.isWifi(XApplication.getApplication())){
			mActivity.showYesNoDialog(R.string.draft_all_upload_dialog_msg, new PositveButtonDialogClickListener() {
				
				@Override
				public void onPositiveButtonClicked(DialogInterface dialog) {
					doUpload();
				}
			});
		}else{
			List<BaseItem> items = mDraftAdapter.getAllItem();
			
			// An empty list shows no dialog, so nothing is uploaded.
			if(items.size() > 0){
				// estimate the data volume: draft properties plus local photo files
				long bytes = 0;
				for(BaseItem item : items){
					// Each draft counts the byte length of its properties' JSON text; with
					// mCustomFields null, that is all it counts.
					bytes += item.mPropertys.getJSONObject().toString().getBytes().length;
					if(mCustomFields == null){
						continue;
					}
					for(CustomFields custom : mCustomFields){
						if(custom.is_use && custom.hasPhotoType()){
							DraftUploadManager.PhotoProvider provide = CustomFieldsManager.getInstance().createPhotoProvider(custom);
							if(provide != null){
								List<String> photos = provide.getPhotos(custom.name,item.mPropertys);
								if(!WUtils.isCollectionEmpty(photos)){
									for(String path : photos){
										// Paths starting with "http" are treated as already remote
										// and add nothing; local files add their size on disk.
										if(!path.startsWith("http")){
											bytes += new File(path).length();
										}
									}
								}
							}	
						}
					}
				}
				mActivity.showYesNoDialog(WUtils.getString(R.string.draft_all_upload_data_tip_msg,
						WUtils.formatDataOfFlow(bytes)),new PositveButtonDialogClickListener() {
					
					@Override
					public void onPositiveButtonClicked(DialogInterface dialog) {
						doUpload();
					}
				});
			}
		}
	}
	
	private void doUpload(){
		String funId = WUtils.getFunId(mActivity);
		DraftHandler draftHandler = mDraftHandler;
		// If the configuration has no draft class, draftHandler stays null and is passed on as is.
		if(draftHandler == null){
			FunctionConfiguration fc = FunctionManager.getFunctionConfiguration(funId);
			if(fc.getDraftClass() != null){
				if(draftHandler == null){
					draftHandler = fc.createDraftHandler();
				}
			} 
		}
		List<BaseItem> items = mDraftAdapter.getAllItem();
		// Example for "114": 4 drafts, one whose template has no loaded fields, gives a total of
		// 3, matching the number actually queued.
		int uploadCount = items.size();
		if("114".equals(funId)){
			for(BaseItem item : items){
				List<CustomFields> customFields = mTempletCustomFields.get(item.templet_id);
				if(customFields == null || customFields.isEmpty()){
					uploadCount--;
				}
			}
		}
		// Progress is reset to 0 of the drafts to be queued before any request is queued.
		mDraftAllUploadProgressHandler.setUploadStart(uploadCount);
		if("114".equals(funId)){
			for(BaseItem item : items){
				List<CustomFields> customFields = mTempletCustomFields.get(item.templet_id);
				// Drafts whose template fields are missing or empty are not queued, and the
				// total set above leaves them out.
				if(customFields != null && !customFields.isEmpty()){
					DraftUploadManager.getInstance().requestUpload(funId, mUrl, item, 
							draftHandler,customFields);
				}
			}
		}else{
			// Every draft is queued with the same single field list.
			for(BaseItem item : items){
				DraftUploadManager.getInstance().requestUpload(funId, mUrl, item, 
						draftHandler,mCustomFields);
			}
		}
		// Hides the button once uploads are registered as running.
		checkButtonEnable();
	}
}
