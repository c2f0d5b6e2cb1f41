/*
 * Uploads a local file in one piece. getResult reads the whole file into memory, sets those bytes
 * as the body of the PutObjectTask, and then runs the put through super.getResult and returns its
 * result.
 */
package com.garbenor.waiqing.aliyun;

import com.aliyun.android.oss.OSSException;
import com.aliyun.android.oss.task.PutObjectTask;
import com.garbenor.core.Event;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Stores a local file as an OSS object (PUT); the upload's event is told the progress (100 when
 * stored).
 */
public class UploadObjectTask extends PutObjectTask{
	
	private String	mFilePath;
	private Event	mEvent;

	public UploadObjectTask(String bucketName, String objectKey, String contentType,
			String filePath,Event event) {
		super(bucketName, objectKey, contentType);
		mFilePath = filePath;
		mEvent = event;
	}
	
	@Override
	public String getResult() throws OSSException {
		InputStream in = null;
		try{
			in = new FileInputStream(new File(mFilePath));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The file is copied in 8 KB chunks, but all of it ends up in memory before the
			// upload.
			byte[] buf = new byte[8192];
			for(int rc = 0;(rc = in.read(buf)) != -1;){
				out.write(buf, 0, rc);
			}
			setData(out.toByteArray());
		}catch(Exception e){
			// Any read failure is wrapped as an OSSException, and no upload is attempted.
			throw new OSSException(e);
		}finally{
			if(in != null){
				try{
					in.close();
				}catch(Exception e){
				}
			}
		}
		String eTag = super.getResult();
		// The event is optional. Progress is reported only once, after the put returns without
		// throwing.
		if(mEvent != null){
			mEvent.setProgress(100);
		}
		return eTag;
	}
}
