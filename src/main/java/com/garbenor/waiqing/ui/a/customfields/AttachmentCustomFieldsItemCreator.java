/*
 * Turns an attachment-type custom field into a form item whose value is a list of AttachmentInfo,
 * read from and sent as a JSON array of objects with filename, objectName, url and size. The
 * creator makes one item per field and answers emptiness checks for it. When a form is filled, the
 * item attaches a plugin that owns the list: it picks documents, copies them into the external
 * cache, lists the local ones for upload, and previews local or downloaded files. On submit, the
 * plugin replaces local paths with the uploaded URLs and object names where the upload helper has
 * them. After each load, add or removal, the plugin's list and the item's DataContext list are the
 * same object.
 */
package com.garbenor.waiqing.ui.a.customfields;

import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.FilePaths;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.utils.FileHelper;
import com.garbenor.web.utils.FileMimeUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.UploadFileHandler;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.fun.ActivityIdBasePlugin;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.IdPluginCallback;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.XUploadFileActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.DataContextEmptyChecker;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.UploadFileSubmitIntercepter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentCustomFieldsItemCreator implements CustomFieldsManager.CustomFieldsItemCreator
                                                        ,DataContextEmptyChecker{

	@Override
	public FieldsItem onCreateCustomFieldsItem(CustomFields customFields, String suffixId) {
		// The item uses this creator as its empty checker, so emptiness checks go to the static
		// isEmpty below.
		return new AttachmentCustomFieldsItem(suffixId).setCustomFieldsEmptyChecker(this);
	}

	@Override
	public boolean onCheckEmpty(DataContext dataContext) {
		// A null context, or a context with a missing or empty list, counts as empty.
		return AttachmentCustomFieldsItem.isEmpty(dataContext);
	}

	private static class AttachmentCustomFieldsItem extends FieldsItem{
		
		private String mHttpKey;

		public AttachmentCustomFieldsItem(String id) {
			super(id);
			// Empty is allowed by default; onBuildFillItem passes this on through canEmpty when no
			// fill info builder is set.
			setCanEmpty(true);
		}

		public AttachmentCustomFieldsItem setHttpKey(String httpKey) {
			mHttpKey = httpKey;
			return this;
		}
		
		
		@Override
		public void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
			// The field's name is the key under which the JSON array is read from a draft and
			// written on submit.
			setHttpKey(getCustomFields().name);
			AttachmentFillActivityPlugin plugin = new AttachmentFillActivityPlugin(getId(), mHttpKey);
			// A continued draft keeps the files as the field's value under that key; the plugin
			// takes them as its own, so they are uploaded and sent as the ones added later.
			setValuesDataContextCreator(p -> {
				// A blank or unparseable value gives null, and the plugin then keeps its own empty
				// list.
				DataContext dc = onCreateCustomFieldsDataContext(getCustomFields(), p.getStringValue(mHttpKey), activity.getItemUIType());
				if(dc != null) {
					plugin.mAttachments = dc.getItem(List.class);
				}
				return dc;
			});

			InfoItem item = buildFillInfoItem(activity.getItemUIType());
			item.mExtra = plugin;
			item.viewProvider(activity.getItemUIType().getAttachmentItemViewProvider());
			// A field without its own fill info builder gets a default one. The plugin serves as
			// the id plugin and the HTTP value provider as well as the item's extra.
			new FillActivity.FillItemBuilder(item, getFillInfoBuilder() == null
					? new FillActivity.FillInfoBuilder().canEmpty(isCanEmpty()) : getFillInfoBuilder()).
				idPlugin(plugin).
				httpProvider(plugin).
				build(adapter, activity);
			
			// pluginRegistered calls register again on the same activity to get the upload helper
			// it uses on submit.
			UploadFileSubmitIntercepter.register(activity);
		}
		
		@Override
		protected DataContext onCreateCustomFieldsDataContext(CustomFields customFields,String itemVal,ItemUIType type){
			if(!TextUtils.isEmpty(itemVal)){
				try{
					List<AttachmentInfo> attachList = new ArrayList<AttachmentInfo>();
					JSONArray array = WUtils.safeToJsonArray(itemVal);
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						AttachmentInfo info = new AttachmentInfo(
								obj.optString("filename"),obj.optString("objectName"),
								obj.optString("url"),obj.optLong("size"));
						attachList.add(info);
					}
					DataContext dc = new DataContext("", "");
					dc.setItem((Serializable) attachList);
					return dc;
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onBuildInfoItem(BaseActivity activity,ItemUIType itemUIType,List<InfoItem> infoItems){
			// This is the display-only path: the empty key means the plugin is never used to
			// submit, so it is registered directly instead of through a fill builder.
			AttachmentFillActivityPlugin plugin = new AttachmentFillActivityPlugin(getId(), "");
			activity.registerPlugin(plugin);
			
			infoItems.add(InfoItem.build(getId(), getName()).viewProvider(itemUIType.getAttachmentItemViewProvider()).extra(plugin));
		}
		
		public static boolean isEmpty(DataContext dataContext) {
			if(dataContext == null) {
				return true;
			}
			List<AttachmentInfo> list = dataContext.getItem(List.class);
			return list == null || list.isEmpty();
		}

		/**
		 * Holds the attachment state for one fill or display item and handles picking, removing,
		 * previewing, upload listing and submit serialisation.
		 */
		private class AttachmentFillActivityPlugin extends ActivityPlugin<FieldsBaseActivity> implements 
									UploadFileSubmitIntercepter.UploadFilePluginEx,ActivityIdBasePlugin,AttachmentClickListener
									,FillActivity.FillDataContextHttpValueProvider,
									IdPluginCallback,BaseActivity.OnActivityEventEndPlugin,
									DataContextEmptyChecker, FillActivity.LaunchActivityResultHandler{
			
			/**
			 * id finds the item in the activity and gives the request code for the file picker.
			 */
			private String id;
			private String httpKey;
			private List<AttachmentInfo> mAttachments = new ArrayList<AttachmentInfo>();
			/**
			 * Stays null unless the activity is a FillActivity when the plugin is registered, and
			 * then submit sends local paths unchanged.
			 */
			private XUploadFileActivityPlugin mUploadFileHandler;
			/**
			 * Path of the most recently requested download; only a download ending there gets
			 * opened.
			 */
			private String downfile;
			
			public AttachmentFillActivityPlugin(String id,String httpKey){
				this.id = id;
				this.httpKey = httpKey;
			}

			@Override
			protected void onAttachActivity(FieldsBaseActivity activity) {
				super.onAttachActivity(activity);
			}

			@Override
			public Collection<UploadFileHandler.FileInfo> getUploadFiles() {
				List<UploadFileHandler.FileInfo> fs = new ArrayList<UploadFileHandler.FileInfo>();
				for(AttachmentInfo info:mAttachments) {
					// Entries that start with "http" are already remote and are not uploaded
					// again. Every local file goes out with the same "6" tag.
					if(info.filePath.startsWith("http") == false) {
						fs.add(new UploadFileHandler.FileInfo(info.filePath, "6"));
					}
				}
				return fs;
			}

			@Override
			public void openFileChooser(Context context) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			    intent.addCategory(Intent.CATEGORY_OPENABLE);
			    intent.setType("*/*");
			    // The cast assumes a FillActivity. The request code is looked up per item id.
			    mActivity.startActivityForResult(intent
			    		, ((FillActivity)mActivity).getInfoItemLaunchInfoRequestCode(id));
			}

			@Override
			public void removeFile(AttachmentInfo attachmentInfo) {
				InfoItem item = mActivity.findInfoItem(id);
				if(item.mDataContext == null) {
					return;
				}
				List<AttachmentInfo> list = (List)item.mDataContext.getItem(List.class);
				if(list == null) {
					return;
				}
				// Every entry with a matching filePath is dropped, so duplicates of one path go
				// together. The result is a new list that replaces both mAttachments and the
				// context's list.
				list = list.stream().filter(a->{
					return a.filePath.equals(attachmentInfo.filePath) == false;
				}).collect(Collectors.toList());
				mAttachments = list;
				item.mDataContext.setItem((Serializable) mAttachments);
				mActivity.updateItem(id, item.mDataContext);
			}
			
			@Override
			public void openFilePreview(final AttachmentInfo attachmentInfo) {
		        // Remote entries are opened from a cache copy keyed by their URL. The copy is
		        // downloaded first if it is missing.
		        if (attachmentInfo.filePath.startsWith("http")) {
		            String path = downPath(attachmentInfo.filePath);
		            if (FileHelper.isFileExists(path)) {
		                preview(path);
		            } else {
		                // Recorded before the event is pushed, so that onActivityEventEnd can
		                // match the result.
		                downfile = path;
		                mActivity.pushEvent(WQEventCode.HTTP_DownloadForObjectName,
		                        attachmentInfo.objectName, path);
		            }
		        } else {
		        	// Clearing downfile stops a download that is still running from opening over
		        	// this local preview.
		        	downfile = null;
		            preview(attachmentInfo.filePath);
		        }
			}
			
			/**
			 * For example, "report.pdf" becomes <external cache>/file_choose/report.pdf. When that
			 * copy already exists, the caller puts a later pick with the same name in its own subfolder.
			 */
			private String choosePath(String filename) {
		        return SystemUtils.getExternalCachePath(XApplication.getApplication())
		                + File.separator + "file_choose" + File.separator + filename;
		    }

			@Override
			public void onBuildFillHttpValue(String key, DataContext dataContext, Propertys fillData) {
				List<AttachmentInfo> list = dataContext.getItem(List.class);
				// A missing or empty list leaves the key out of fillData altogether instead of
				// sending an empty array.
				if(list != null && list.isEmpty() == false) {
					JSONArray ja = new JSONArray();
					
					for(AttachmentInfo info : list) {
						String url = info.filePath;
						String name = info.objectName;
		                try {
		                    JSONObject attachJson = new JSONObject();
		                    attachJson.put("filename", info.fileName);
		                    // A local file takes its uploaded URL and object name only if the
		                    // helper returns a non-empty URL. Otherwise the local path is sent
		                    // with the empty objectName it was given when it was picked.
		                    if(!url.startsWith("http")) {
		                    	if(mUploadFileHandler != null) {
		                    		String tmpurl = mUploadFileHandler.getUrl(info.filePath);
		                    		if(!TextUtils.isEmpty(tmpurl)) {
		                    			url = tmpurl;
		                    			name = mUploadFileHandler.getObjectName(info.filePath);
		                    		}
		                    	}
		                    }
		                    attachJson.put("url", url);
		                    attachJson.put("objectName", name);
		                    attachJson.put("size", info.fileSize);
		                    ja.put(attachJson);
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
					}
					fillData.put(httpKey, ja);
				}
				
			}

			@Override
			public void pluginRegistered(String id) {
				if(mActivity instanceof FillActivity) {
					mUploadFileHandler = UploadFileSubmitIntercepter.register((FillActivity)mActivity).getUploadHelper();
				}
			}
			
			private void preview(String path) {
		        try {
		            Intent intent = new Intent();
		            intent.setAction(Intent.ACTION_VIEW);
		            if (Build.VERSION.SDK_INT >= 24) {
		                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		                Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getString(R.string.account_file_authority), new File(path));
		                intent.setDataAndType(uri, FileMimeUtils.getFileMime(path));
		            } else {
		                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                intent.setDataAndType(Uri.fromFile(new File(path)),
		                        FileMimeUtils.getFileMime(path));
		            }
		            mActivity.startActivity(intent);
		        } catch (Exception e) {
		            e.printStackTrace();
		            // A failure here, for example no app able to open the type, ends in a toast
		            // instead of a crash.
		            ToastManager.getInstance().show(R.string.web_file_view_error);
		        }
		    }
			
			private String downPath(String url) {
		        // For example, ".../a.pdf" gives the extension "pdf" and the path cachePath +
		        // ".pdf". A URL with no extension leaves a trailing dot.
		        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		        String cachePath = FilePaths.getUrlFileCachePath(url);
		        String path = cachePath + "." + extension;
		        return path;
		    }
			
			@Override
			public void onActivityEventEnd(Event event) {
				 if(event.getEventCode() == WQEventCode.HTTP_DownloadForObjectName){
	                    if(event.isSuccess()){
	                    	String path = (String) event.getParamAtIndex(1);
	                    	// A download that ends after a newer preview was requested, or after a
	                    	// local preview, is ignored.
	                    	if(path.equals(downfile) == false) {
	                    		return;
	                    	}
	                        preview(path);
	                    }
	                }
			}

			@Override
			public boolean onCheckEmpty(DataContext dataContext) {
				// This checks the plugin's own list, not the dataContext argument.
				return mAttachments == null || mAttachments.isEmpty();
			}

			@Override
			public boolean onLaunchActivityResult(Intent data) {
				// Returns true in every case, including no data, a null URI or a failed copy.
				if(data != null) {
					Uri uri = data.getData();
					if(uri == null) {
						return true;
					}
					
					String displayName = null;
					try(Cursor cursor = mActivity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null,null )){
					    if (cursor != null && cursor.moveToFirst()) {
					         displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
					    }
					}
					// keep only the last path segment so the copy stays inside the cache folder
					if(!TextUtils.isEmpty(displayName)) {
						// For example, a display name of "dir/x.txt" becomes "x.txt".
						displayName = new File(displayName).getName();
					}
					if(TextUtils.isEmpty(displayName)) {
						displayName = String.valueOf(System.currentTimeMillis());
					}
					String savePath = choosePath(displayName);
					if(new File(savePath).exists()) {
						// For example, a second "report.pdf" is saved as file_choose/<current
						// millis>/report.pdf, so the first copy is not overwritten.
						savePath = choosePath(System.currentTimeMillis() + File.separator + displayName);
					}
					File file = new File(savePath);
					// Creates the file_choose folder, or the timestamp subfolder, before the
					// stream is opened.
					file.getParentFile().mkdirs();
					try(InputStream input = mActivity.getContentResolver().openInputStream(uri); FileOutputStream output = new FileOutputStream(savePath)){
						FileHelper.copyFile(output, input);
						// objectName stays empty until submit fills it from the upload helper. The
						// size comes from the copied file.
						AttachmentInfo info = new AttachmentInfo(displayName, "", savePath, new File(savePath).length());
						
						InfoItem infoItem = mActivity.findInfoItem(id);
						// The first pick on an empty field has no context yet, so one is created
						// under the item id.
						if(infoItem.mDataContext == null) {
							infoItem.mDataContext = new DataContext(id);
						}
						
						List<AttachmentInfo> list = infoItem.mDataContext.getItem(List.class);
						if(list == null) {
							list = new ArrayList<>();
							infoItem.mDataContext.setItem((Serializable) list);
						}
						list.add(info);
						
						// Pointing mAttachments at the context's list keeps onCheckEmpty and
						// getUploadFiles in step with what is shown.
						mAttachments = list;
						
						mActivity.updateItem(id, infoItem.mDataContext);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
					          
		}
	}
	
	/**
	 * filePath holds either a local cache path or a remote URL, and the "http" prefix tells them
	 * apart everywhere. The class is Serializable so that a list of it can be stored with
	 * DataContext.setItem.
	 */
	public static class AttachmentInfo implements Serializable{
		
		public String fileName;
		public String filePath;
		public long fileSize;
		public String objectName;
		
		public AttachmentInfo(String fileName,String objectName,String filePath,long size){
			super();
			this.fileName = fileName;
			this.objectName = objectName;
			this.filePath = filePath;
			this.fileSize = size;
		}

	}
	
	/**
	 * These are the actions an attachment item offers. AttachmentFillActivityPlugin implements
	 * them for both fill and display items.
	 */
	public interface AttachmentClickListener {
		public void openFileChooser(Context context);

		public void removeFile(AttachmentInfo attachmentInfo);

		public void openFilePreview(AttachmentInfo attachmentInfo);
	}
	
}
