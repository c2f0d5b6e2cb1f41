/*
 * Runs an event that downloads one object from the configured OSS bucket and saves it on the
 * device. The runner reads the object key and an optional target path from the event, builds a
 * task with the bucket credentials and runs it on the calling thread. The task writes either to
 * that path or to a media-store image entry it creates while it is being constructed. If the
 * download throws, that entry is deleted and the exception is rethrown, so the event is marked
 * successful only after a normal return.
 */
package com.garbenor.waiqing.aliyun;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.aliyun.android.oss.OSSException;
import com.aliyun.android.oss.http.OSSHttpTool;
import com.aliyun.android.oss.model.OSSObject;
import com.loopj.android.http.AsyncHttpClient;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.CameraFile;
import com.garbenor.waiqing.WQApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AliyunDownloadSaveToLocalRunner implements EventManager.OnEventRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		String path = (String) event.getParamAtIndex(0);
		// a second parameter, where given (an attachment's), is the local file it is saved to
		String toPath = event.getParams().length > 1 ? (String) event.getParamAtIndex(1) : null;
		
		// The generated name is used only for the media-store entry and is unused when a target
		// path is given.
		String filename = "IMG_" + CameraFile.formatFile(".jpg");
		DownloadObjectTask task = new DownloadObjectTask(WQApplication.OSS_BUCKET_NAME, path,filename,toPath);
		task.setAccessId(WQApplication.OSS_ACCESSID);
		task.setAccessKey(WQApplication.OSS_ACCESSKEY);
		try {
			task.getResult();
		} catch (Exception e) {
			// imageUri is set only when the constructor inserted an entry, so an empty or partial
			// image is removed from the gallery.
			if (task.imageUri != null) {
				task.resolver.delete(task.imageUri, null, null);
			}
			throw e;
		}
		event.setSuccess(true);
	}
	// Downloads an OSS object straight into a new image entry in the DCIM media store
	private static class DownloadObjectTask extends BaseDownloadObjectTask {
		Uri imageUri = null;
		ContentResolver resolver = null;
		String toPath;
		public DownloadObjectTask(String bucketName, String objectKey,String filename,String toPath) {
			super(bucketName, objectKey);
			this.toPath = toPath;
			// With a target file, no media entry is made and resolver and imageUri stay null.
			if(toPath != null){
				return;
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
			resolver=XApplication.getApplication().getContentResolver();
			// The entry exists before any bytes are fetched, which is why a failure must delete
			// it.
			imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		
		@Override
		protected HttpUriRequest generateHttpRequest(){
	    	HttpUriRequest  httpRequest = super.generateHttpRequest();
	    	HttpParams params = httpRequest.getParams();
	    	// Connecting may take up to 30 seconds, and each read may wait up to 50 seconds.
	    	HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
	    	HttpConnectionParams.setSoTimeout(        params, 50 * 1000);
			return  httpRequest;
		}
		
		@Override
		public OSSObject getResult() throws OSSException{
			HttpResponse res = execute();
			OSSObject result = new OSSObject(getBucketName(), getObjectKey());				
	        try{  
	            // Failing to read metadata is only logged, and the body is still saved.
	            result.setObjectMetaData(OSSHttpTool.getObjectMetadataFromResponse(res));
	        }catch(Throwable e){
	        	e.printStackTrace();
	        }
	        try{
	            InputStream in = res.getEntity().getContent();
	            OutputStream out;
	            if (toPath != null) {
	            	// Missing parent directories are created, and an existing file at toPath is
	            	// overwritten.
	            	new File(toPath).getParentFile().mkdirs();
	            	out = new FileOutputStream(toPath);
	            } else {
	            	out = resolver.openOutputStream(imageUri);
	            }
	            if (null != in) {
	                try {
	                    byte[] buf = new byte[8192];
	                    for (int rc = 0; (rc = in.read(buf)) != -1;) {
	                        // Interruption is checked once per 8 KB chunk, and the thrown
	                        // exception is wrapped again by the outer catch.
	                        if (Thread.currentThread().isInterrupted()){
	                            throw new OSSException("download canceled");
	                        }
	                        out.write(buf, 0, rc);
	                    }
	                } finally {
	                    AsyncHttpClient.silentCloseInputStream(in);
	                    out.flush();
	                    AsyncHttpClient.silentCloseOutputStream(out);
	                }
	            }
	                
	        }catch(Exception e){
	        	throw new OSSException(e);
	        }finally{
	        	// The HTTP client is released on success and on failure alike.
	        	releaseHttpClient();
	        }
	        return  result;
		}
	}
}
