/*
 * Lets the host pick a video, either by recording with the camera or by choosing a file, and
 * reports the result to a ChooseVideoCallback as a Uri built from a file path. onChoose either
 * opens a two-item menu or goes straight to one source, depending on mChooseType. The camera
 * launch uses mRequestCodeCamera and the picker uses the base request code, and acceptRequestCode
 * claims both so onChooseResult can tell them apart. onVideoChooseResult resolves the returned Uri
 * by its form: storage, downloads or media documents, file Uris, content Uris or raw paths. It
 * reads durations through MediaStore queries or a MediaPlayer, and successful resolutions end in
 * onVideoChoose.
 */
package com.garbenor.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.garbenor.common.choose.ChooseCallbackInterface;
import com.garbenor.common.choose.ChooseProvider;
import com.garbenor.common.menu.Menu;
import com.garbenor.common.menu.MenuFactory;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.FileLogger;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.utils.FileUriPermissionCompat;
import com.garbenor.web.camera.LaunchCameraIntercepter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CaseChooseVideoProvider extends ChooseProvider<CaseChooseVideoProvider.ChooseVideoCallback>{

	/**
	 * Ids of the two menu items; the click handler in onChoose branches on the item's position (0
	 * or 1), which matches the order the items are added.
	 */
	protected final int MENUID_PHOTO_CAMERA = 1;
	protected final int MENUID_PHOTO_FILE = 2;
	
	/**
	 * Values for mChooseType: All shows the menu, while Capture and Albums skip it; any other
	 * value makes onChoose do nothing.
	 */
	public final static int ChooseType_All = 0;
	public final static int ChooseType_Capture = 1;
	public final static int ChooseType_Albums = 2;
	
	protected int mChooseType;
	protected CharSequence mTitle;
	
	/**
	 * Kept distinct from the base code so onChooseResult can route camera results; for example,
	 * base 15002 gives 30004.
	 */
	protected int mRequestCodeCamera;
	
	/**
	 * Index 0, 1 or 2 that formatQuality maps to the capture Intent's quality extra.
	 */
	private int mQuality;
	private LaunchCameraIntercepter mLaunchCameraIntercepter;

	/**
	 * When set, it is told -1 as the menu opens and then the tapped position.
	 */
	private IJSChoiceMediaType mIJSChoiceMediaType;

	/**
	 * Derives the camera code by doubling the base code.
	 */
	public CaseChooseVideoProvider(int requestCode) {
		super(requestCode);
		mRequestCodeCamera = requestCode * 2;
	}
	
	/**
	 * Takes an explicit camera code, though choose later replaces it with requestCode * 2.
	 */
	public CaseChooseVideoProvider(int requestCode,int requestCodeCamera) {
		super(requestCode);
		mRequestCodeCamera = requestCodeCamera;
	}
	
	/**
	 * Uses 15002 as the base code, so the camera code becomes 30004.
	 */
	public CaseChooseVideoProvider() {
		this(15002);
	}

	public CaseChooseVideoProvider(IJSChoiceMediaType iJSChoiceMediaType) {
		this();
		mIJSChoiceMediaType = iJSChoiceMediaType;
	}
	
	/**
	 * @param type - ChooseType_All,ChooseType_Capture,ChooseType_Albums
	 */
	public CaseChooseVideoProvider setChooseType(int type){
		this.mChooseType = type;
		return this;
	}
	
	public CaseChooseVideoProvider setTitle(CharSequence charSequence){
		mTitle = charSequence;
		return this;
	}
	
	/**
	 * @param quality - 0 低 - 1 中 - 2 高
	 */
	public void setQuality(int quality){
		mQuality = quality;
	}
	
	public CaseChooseVideoProvider setLaunchCameraIntercepter(LaunchCameraIntercepter intercepter){
		mLaunchCameraIntercepter = intercepter;
		return this;
	}
	
	/**
	 * Claims both the picker's base code and the camera code, so both results reach
	 * onChooseResult.
	 */
	@Override
	public boolean acceptRequestCode(int requestCode) {
		return super.acceptRequestCode(requestCode) || requestCode ==  mRequestCodeCamera;
	}
	
	@Override
	public void choose(final Activity activity, ChooseVideoCallback callback,Bundle bundle,int requestCode) {
		
		// Recomputes the camera code from this call's request code before the superclass starts
		// the flow; for example, 100 gives 200.
		int inc = requestCode * 2;
		mRequestCodeCamera = inc;
		super.choose(activity, callback,bundle, requestCode);
	}
	
	@Override
	protected void onChooseResult(final Activity activity, int requestCode, Intent data) {
		// A camera result may come back with no data Uri; then the newest row in the external
		// video store, ordered by DATE_ADDED descending, is taken and its DATA path and DURATION
		// are passed on.
		if (requestCode == mRequestCodeCamera) {
			if (data.getData() == null) {
				
				Cursor cursor = activity.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.DURATION }, null, null,
		    			MediaStore.Audio.Media.DATE_ADDED + " DESC");
				if (cursor != null && cursor.moveToFirst()) {
					onVideoChoose(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
				}
			} else {
				onVideoChooseResult(data);
			}
		} else {
			onVideoChooseResult(data);
		}
	}
	
	/**
	 * On API 19 and later, document Uris are unpacked by provider authority. Other Uris, and all
	 * Uris on older versions, go through the same file, content and raw-path checks.
	 */
	protected void onVideoChooseResult(Intent data){
		Uri uri = data.getData();
		if (Build.VERSION.SDK_INT >= 19) {
			if(DocumentsContract.isDocumentUri(mActivity, uri)){
				if (isExternalStorageDocument(uri)) {
					String docId = DocumentsContract.getDocumentId(uri);
					// External storage ids look like "primary:DCIM/a.mp4": the part before the
					// colon names the volume, and only "primary" is handled, giving the external
					// storage directory plus "/DCIM/a.mp4".
					String[] split = docId.split(":");
					String type = split[0];

					if ("primary".equalsIgnoreCase(type)) {
						final String fullPath = Environment.getExternalStorageDirectory()+"/"+split[1];
						
						// Looks up the duration by matching the rebuilt path against MediaStore's
						// DATA column; if no row matches, the path is still reported, with a
						// duration of 1.
						Cursor cursor = mActivity.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.DURATION }, MediaStore.Audio.Media.DATA+"=?", new String[] { fullPath }, null);
						if(cursor != null && cursor.moveToFirst()) {
							try{
								final long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
								onVideoChoose(fullPath, duration);
							}catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							onVideoChoose(fullPath, 1);
						}
					} else {
						FileLogger.getInstance("error").log("Choose Video Fail:"+ data.getDataString());
					}
				}else if (isDownloadsDocument(uri)) {

					// The downloads id is parsed as a number and appended to the public downloads
					// content Uri; a non-numeric id is logged as a failure.
					String id = DocumentsContract.getDocumentId(uri);
					try {
						uri = ContentUris.withAppendedId(
								Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
						handleContentUri(uri, null, null);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						FileLogger.getInstance("error").log("Choose Video Fail:"+ data.getDataString());
					}
				}else if(isMediaDocument(uri)){
					// Media ids look like "video:42": the prefix picks the images, video or audio
					// store, and the number becomes the _id selection, so handleContentUri queries
					// that single row.
					String docId = DocumentsContract.getDocumentId(uri);
					String[] split = docId.split(":");
					String type = split[0];

					Uri contentUri = null;
					if ("image".equals(type)) {
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					} else if ("video".equals(type)) {
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					} else if ("audio".equals(type)) {
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					}

					final String selection = "_id=?";
					final String[] selectionArgs = new String[] {
							split[1]
					};
					
					handleContentUri(contentUri, selection, selectionArgs);
				}else{
					FileLogger.getInstance("error").log("Choose Video Fail:"+ data.getDataString());
				}
			}else{
				// For non-document Uris, "file:" Uris go to a MediaPlayer, strings containing
				// "content" are queried directly, and anything else is treated as a raw path in
				// the DATA column.
				final String url = data.getDataString();
				if(url.startsWith("file:")){
				    // For file Uris the duration comes from preparing a MediaPlayer. The callback
				    // fires only once asynchronous preparation ends, with a duration of 1 if it fails.
				    final MediaPlayer mediaPlayer = new MediaPlayer();
				    try {
				    	mediaPlayer.setDataSource(url);
				    	mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							
							@Override
							public void onPrepared(MediaPlayer mp) {
								String filePath = url.substring(5);
								while (filePath.startsWith("/")) {
									filePath = filePath.substring(1);
								}
								onVideoChoose(filePath, mp.getDuration());
								mp.release();
							}
						});
				    	mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								FileLogger.getInstance("error").log("Choose Video MediaPlayer Fail:"+ url);
								mp.release();
								// Only "file:" is dropped here, so the same Uri is reported as
								// "///sdcard/a.mp4" with a duration of 1.
								onVideoChoose(url.substring(5), 1);
								return true;
							}
						});
				    	mediaPlayer.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
						FileLogger.getInstance("error").log("Choose Video MediaPlayer Fail:"+ url);
						FileLogger.getInstance("error").log(new FileLogger.Record(e));
						// Released here because setup threw before preparation could finish, so
						// neither listener will release it.
						mediaPlayer.release();
					}
				}else{
					// Matches "content" anywhere in the string, not only in the scheme.
					if (url.contains("content")) {
						handleContentUri(uri, null, null);
					}else{
						// Treats the whole string as a file path; if MediaStore has no row for it,
						// no callback is made.
						Cursor cursor = mActivity.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media.DURATION }, MediaStore.Audio.Media.DATA+"=?", new String[] { url }, null);
						if(cursor != null && cursor.moveToFirst()) {
							try{
								final long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
								onVideoChoose(url,  duration);
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}else{
			// Versions before 19 have no document Uris, so this repeats the non-document handling
			// above.
			final String url = data.getDataString();
			if(url.startsWith("file:")){
			    final MediaPlayer mediaPlayer = new MediaPlayer();
			    try {
			    	mediaPlayer.setDataSource(url);
			    	mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						
						@Override
						public void onPrepared(MediaPlayer mp) {
							String filePath = url.substring(5);
							while (filePath.startsWith("/")) {
								filePath = filePath.substring(1);
							}
							onVideoChoose(filePath, mp.getDuration());
							mp.release();
						}
					});
			    	mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							FileLogger.getInstance("error").log("Choose Video MediaPlayer Fail:"+ url);
							mp.release();
							onVideoChoose(url.substring(5), 1);
							return true;
						}
					});
			    	mediaPlayer.prepareAsync();
				} catch (Exception e) {
					e.printStackTrace();
					FileLogger.getInstance("error").log("Choose Video MediaPlayer Fail:"+ url);
					FileLogger.getInstance("error").log(new FileLogger.Record(e));
					mediaPlayer.release();
				}
			}else{
				if (url.contains("content")) {
					handleContentUri(uri, null, null);
				}else{
					Cursor cursor = mActivity.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.DURATION }, MediaStore.Audio.Media.DATA+"=?", new String[] { url }, null);
					if(cursor != null && cursor.moveToFirst()) {
						try{
							final long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
							onVideoChoose(url,  duration);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Queries all columns of the Uri's first row; the path comes from the DATA column, and the
	 * duration comes from DURATION, or is 1 when that column is absent. Without a DATA column, the
	 * column names are logged to show what the provider returned. Exceptions and empty results end
	 * without a callback.
	 */
	private void handleContentUri(Uri uri,String selection,String[] selectionArgs){
		try {
			Cursor cursor = mActivity.managedQuery(uri, null, selection, selectionArgs, null);
			if(cursor != null && cursor.moveToFirst()) {
				int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
				if (dataIndex >= 0) {
					int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
					onVideoChoose(cursor.getString(dataIndex), durationIndex >= 0 ? cursor.getLong(durationIndex) : 1);
				}else{
					StringBuilder sb = new StringBuilder();
					sb.append("Choose Video Fail:").append(uri.toString());
					final int cc = cursor.getColumnCount();
					for(int c = 0;c < cc;++c){
						sb.append("  col:").append(cursor.getColumnName(c));
					}
					FileLogger.getInstance("error").log(sb.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Authority checks that decide how the document id is parsed.
	 */
	private boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	
	private boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}
	
	private boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	@Override
	protected void onChoose(Activity activity) {
		// The menu path shows a dialog whose item position selects the source; the other types
		// launch directly.
		if(mChooseType == ChooseType_All){
			Context context = mActivity.getDialogContext();
			List<Menu> menus = new ArrayList<Menu>();
			menus.add(new Menu(MENUID_PHOTO_CAMERA, R.string.shoot_video));
			menus.add(new Menu(MENUID_PHOTO_FILE, R.string.choose_from_albums));
			// Reports -1 before any choice is made, so the listener can tell an open menu from a
			// tapped item.
			if (mIJSChoiceMediaType != null) {
				mIJSChoiceMediaType.setChoiceType(-1);
			}
			Dialog dialog = MenuFactory.getInstance().createMenuDialog(context, menus, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mIJSChoiceMediaType != null) {
						mIJSChoiceMediaType.setChoiceType(which);
					}
					if (which == 0) {
						launchVideoCapture(mActivity);
					}
					else if (which == 1) {
						launchVideoChoose(mActivity);
					}
				}
			});
			// Fires on every dismissal, whether or not an item was tapped.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(mCallBack != null){
						mCallBack.onDialogDisMiss();
					}
				}
			});
			dialog.show();
		}else if(mChooseType == ChooseType_Capture){
			launchVideoCapture(mActivity);
		}else if(mChooseType == ChooseType_Albums){
			launchVideoChoose(mActivity);
		}
	}
	
	/**
	 * An empty or null path is reported as a null Uri, which is how a permission refusal reaches
	 * the callback; any other path becomes a Uri from FileUriPermissionCompat. Without a callback
	 * nothing happens.
	 */
	protected void onVideoChoose(String filepath,long duration){
		if(mCallBack != null){
			if(TextUtils.isEmpty(filepath)){
				mCallBack.onVideoChoosed(null);
			}else{
				mCallBack.onVideoChoosed(uriFromFile(new File(filepath)));
			}
		}
	}
	
	public void launchVideoCapture(final BaseActivity activity){
		// When checkRecordVideo returns true, the camera launches at once; otherwise the listener
		// launches it after a grant, or reports a null result after a refusal.
		if(PermissionManager.getInstance().checkRecordVideo(activity, new PermissionManager.SimpleRequestPermissionsListener(){

			@Override
			protected void onRequestPermissionsResultOk(BaseActivity activity, String permission) {
				super.onRequestPermissionsResultOk(activity, permission);
				internalLaunchVideoCapture(activity);
			}

			@Override
			protected void onRequestPermissionsResultNo(BaseActivity activity, String permission) {
				super.onRequestPermissionsResultNo(activity, permission);
				onVideoChoose(null, 0);
			}
			
		})){
			internalLaunchVideoCapture(activity);
		}
	}
	
	 protected void internalLaunchVideoCapture(Activity activity){
		 // An intercepter returning true takes over the launch; it gets mRequestCodeCamera, so its
		 // result still routes to the camera branch.
		 if(mLaunchCameraIntercepter != null && mLaunchCameraIntercepter.interceptLaunchCamera(this, activity, null, mRequestCodeCamera)){
	        	return;
	        }
		 try {
			 // Failures to start the camera, such as no app handling the action, are only printed.
			 Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			 intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, formatQuality());
			 activity.startActivityForResult(intent, mRequestCodeCamera);
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }
	 
	 /**
	  * Maps mQuality 0 to 0, 1 to 4 and 2 to 1; any other value also yields 0.
	  */
	 public int formatQuality(){
		 int ret = 0;
		 if(mQuality == 0){
			 ret = 0;
		 }else if(mQuality == 1){
			 ret = 4;
		 }else if(mQuality ==2){
			 ret = 1;
		 }
		 return ret;
	 }
	
	/**
	 * Uses the base request code, so the result takes the non-camera branch of onChooseResult.
	 */
	public void launchVideoChoose(Activity activity){
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
			intent.setType("video/*");
			activity.startActivityForResult(intent, mRequestCode);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	
	public Uri uriFromFile(File file){
		return FileUriPermissionCompat.adaptUri(mActivity, file);
	}
	
	/**
	 * onVideoChoosed receives null for an empty path or a permission refusal; onDialogDisMiss
	 * fires whenever the menu dialog closes.
	 */
	public static interface ChooseVideoCallback extends ChooseCallbackInterface{
		public void onVideoChoosed(Uri uri);
		public void onDialogDisMiss();
	}
}
