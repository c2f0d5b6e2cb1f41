/*
 * Native side of three web-page calls: picking a local file and uploading it, previewing a remote
 * file, and opening the client-add form after a permission check. A picked file is copied into a
 * cache folder and handed to an upload event, and when that event ends the server reply is sent
 * back to the page under xb_wq_select_file. Preview downloads the file into the URL cache unless
 * it is already there, then opens it in an external viewer. upfile and downfile hold the latest
 * request, so only completions that match them are acted on.
 */
package com.garbenor.web;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.web.WebNativeMethodAnnotation;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.FilePaths;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.utils.FileHelper;
import com.garbenor.web.utils.FileMimeUtils;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomTextManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.web.plugin.ClientAddSyncPoiIdPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseCommonCustomJSFunPlugin extends BaseCustomJSFunPlugin
		implements BaseActivity.OnActivityEventEndPlugin {

	/**
	 * Takes the next value from the shared counter, so each plugin instance gets its own code and
	 * ignores other picker results.
	 */
	private final int REQ_PICK_FILE = SuperWebViewActivity.REQUEST_BASE_CODE++;
	private String upfile;
	private String downfile;
	/**
	 * Read from the page request and sent with the upload; a second pick replaces it even if the
	 * first upload has not finished.
	 */
	private String fileUsageScenario;

	public BaseCommonCustomJSFunPlugin() {
		// Removes copies left by earlier picks; onActivityResult creates the folder again when it
		// is needed.
		FileHelper.deleteFolder(SystemUtils.getExternalCachePath(XApplication.getApplication()) +
		        File.separator + "file_choose");
	}

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		// Managed listeners deliver the end of these events to onActivityEventEnd.
		activity.addAndManageEventListener(EventCode.HTTP_PostFileToJava);
		activity.addAndManageEventListener(EventCode.HTTP_Download);
	}

	/**
	 * 选择文件
	 * 
	 * @param dataJsonString
	 */
	@WebNativeMethodAnnotation(funName = "xb_wq_select_file")
	public void selectFile(String dataJsonString) {
		try {
			JSONObject json = new JSONObject(dataJsonString);
			// getString throws when the key is missing, so a request without fileUsageScenario
			// shows the parameter error toast and no picker opens.
			fileUsageScenario = json.getString("fileUsageScenario");
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			mActivity.startActivityForResult(intent, REQ_PICK_FILE);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastManager.getInstance().show(R.string.web_params_error);
		}
	}

    //预览文件
	@WebNativeMethodAnnotation(funName = "xb_wq_preview_file")
	public void previewFile(String dataJsonString) {
		try {
			JSONObject json = new JSONObject(dataJsonString);
			String url = json.getString("url");
            String filePath = downPath(url);
            // A file already in the cache is previewed straight away without a new download.
            if (FileHelper.isFileExists(filePath)){
                preview(filePath);
            }else {
                // Recorded so that onActivityEventEnd previews only the download this call asked
                // for.
                downfile = filePath;
                mActivity.pushEvent(EventCode.HTTP_Download, url, filePath);
            }

		} catch (JSONException e) {
			e.printStackTrace();
			ToastManager.getInstance().show(R.string.web_params_error);
		}
	}

	@WebNativeMethodAnnotation(funName = "xb_wq_clientvisit_client_add")
	public void launchClientFillActivity(String dataJsonString) {
		try {
			JSONObject json = new JSONObject(dataJsonString);
			String name = json.optString("name");
			String location = json.optString("location");
			// optDouble gives NaN when the key is missing, and that NaN is what goes into the
			// bundle.
			double lat = json.optDouble("lat");
			double lng = json.optDouble("lng");
			String cellphone = json.optString("cellphone");
			String poiId = json.optString("poiId");

			// Registers the runner for the auth endpoint again on every call, before the event is
			// pushed.
			AndroidEventManager.getInstance().registerEventRunner("/client/clientele/auth", new SimpleRunner("/client/clientele/auth"));

			mActivity.pushEvent("/client/clientele/auth").addEventListener(new EventManager.OnEventListener() {
				@Override
				public void onEventRunEnd(Event event) {
					if(event.isSuccess()){
						JSONObject jsonObject = event.findReturnParam(JSONObject.class);
						Auth auth = new Auth();
						try {
							JsonParseUtils.parseAll(jsonObject.getJSONObject("auth"), auth);
							// Only the add flag decides whether the form opens; move_client is
							// passed on in the bundle.
							if (auth.add){
								Bundle bundle = new Bundle();
								bundle.putBoolean("move_client", auth.move_client);
								bundle.putString("name", name);
								bundle.putString("location", location);
								bundle.putDouble("lat", lat);
								bundle.putDouble("lng", lng);
								bundle.putString("cellphone", cellphone);
								if (!TextUtils.isEmpty(poiId)) {
									bundle.putString("poiId", poiId);
									// When a poiId is present, the bundle also names
									// ClientAddSyncPoiIdPlugin as a plugin class for the form.
									SystemUtils.addPluginClassName(bundle, ClientAddSyncPoiIdPlugin.class);
								}
								FunUtils.launchFillActivity(mActivity, "9", bundle);
							}else {
								ToastManager.getInstance(mActivity).show(WUtils.getString(R.string.clientmanage_can_not_add_card, CustomTextManager.getInstance().formatVariable("kehu")));
							}
						} catch (Exception e) {
							// A parse failure is only logged, so the user sees neither the form
							// nor the toast.
							e.printStackTrace();
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			ToastManager.getInstance().show(R.string.web_params_error);
		}
	}

	private String choosePath(String fileName) {
        return SystemUtils.getExternalCachePath(XApplication.getApplication()) + File.separator
                + "file_choose" + File.separator + fileName;
    }

    private String downPath(String url) {
        // For example, a url ending in report.pdf maps to its cache path with .pdf appended.
        String fileSuffix = MimeTypeMap.getFileExtensionFromUrl(url);
        return FilePaths.getUrlFileCachePath(url) + "." + fileSuffix;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_PICK_FILE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri == null){
                    return;
                }
                String fileName = null;
                try (Cursor cursor = mActivity.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME},
                        null, null, null)) {
                    // The display name is read only when the provider returns a row; otherwise
                    // fileName stays null.
                    if (cursor != null && cursor.moveToFirst()) {
                        fileName = cursor.getString(
                                cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    }
                }
				// Keeping only the last path segment keeps the copy inside file_choose, so a name
				// like a/../b becomes b. An empty name, . or .. falls back to the current time in
				// milliseconds.
				String name = TextUtils.isEmpty(fileName) ? null : new File(fileName).getName();
				if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
					name = String.valueOf(System.currentTimeMillis());
				}
				String filePath = choosePath(name);
				File file = new File(filePath);
				// The constructor may have deleted the folder, so it is created again before the
				// copy.
				file.getParentFile().mkdirs();
				try (InputStream inputStream = mActivity.getContentResolver().openInputStream(uri)) {
                    FileHelper.copyFile(new FileOutputStream(filePath), inputStream);
                    // Set before the push so that onActivityEventEnd can match the completion to
                    // this path.
                    upfile = filePath;
                    mActivity.pushEvent(EventCode.HTTP_PostFileToJava,
                            fileUsageScenario, upfile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
			}
		}
	}

	@Override
	public void onActivityEventEnd(Event event) {
		if (event.getEventCode() == EventCode.HTTP_PostFileToJava) {
			if (event.isSuccess()) {
				// Parameter 1 is the local path pushed in onActivityResult, so the completion of
				// any other upload is ignored.
				if (!((String)event.getParamAtIndex(1)).equals(upfile)){
					return;
				}
				JSONObject jsonObject = event.findReturnParam(JSONObject.class);
				JSONObject jb = new JSONObject();
				try {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject1 = new JSONObject();
					jsonObject1.put("url", jsonObject.optString("url"));
					jsonObject1.put("objectName", jsonObject.optString("objectName"));
					jsonObject1.put("originalFilename", jsonObject.optString("originalFilename"));
					// The server's byteSize is reported to the page as size; missing fields take
					// the optString and optInt defaults.
					jsonObject1.put("size", jsonObject.optInt("byteSize"));
					jsonArray.put(jsonObject1);
					jb.put("files", jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sent even if building the JSON failed, in which case the page gets whatever was
				// added before the error.
				mNativeMethodHelper.callBackToJsData("xb_wq_select_file", jb.toString());
			}
		} else if (event.getEventCode() == EventCode.HTTP_Download) {
			if (event.isSuccess()){
				String path = (String)event.getParamAtIndex(1);
				if (!path.equals(downfile)){
					return;
				}
				preview(path);
			}
		}
	}

	private void preview(String path) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// From Android 7 on, a file: URI can't be handed to another app, so the file goes
			// through the FileProvider with a read grant; older versions pass the file URI
			// directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri uri = FileProvider.getUriForFile(
						mActivity, mActivity.getString(R.string.account_file_authority), new File(path));
				intent.setDataAndType(uri, 	FileMimeUtils.getFileMime(path));
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(new File(path)), FileMimeUtils.getFileMime(path));
			}
			mActivity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			ToastManager.getInstance().show(R.string.web_file_view_error);
		}
	}

	/**
	 * Filled by JsonParseUtils from the auth object of the permission reply; only add and
	 * move_client are read here.
	 */
	public static class Auth implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean add;
		boolean edit;
		boolean delete;
		boolean move_client;
		boolean verify;


	}

}
