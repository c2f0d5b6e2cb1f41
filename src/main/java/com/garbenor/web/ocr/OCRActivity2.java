/*
 * A screen that takes a photo, copies it to a fixed temp file, shows it and hands the file to
 * OCRProgressPlugin for recognition. The OCR type comes from the "data" intent extra, which holds
 * JSON. The flow runs from the camera launch in onCreate, through onActivityResult, into
 * onPictureChoosed. That method displays the copy and starts OCR, and the plugin later finishes
 * this screen with the result.
 */
package com.garbenor.web.ocr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.FilePaths;
import com.garbenor.core.XApplication;
import com.garbenor.utils.FileHelper;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.web.R;

import org.json.JSONObject;

public class OCRActivity2 extends BaseActivity implements OCRProgressPlugin.OCRCallBackPlugin {

	private String mType;
	private String mJsonData;
	ImageView mIvPic;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mJsonData = getIntent().getStringExtra("data");
		super.onCreate(savedInstanceState);
		try {
			// If "data" is absent or not JSON, the exception is caught and mType stays null, which
			// start later sends as type "1".
			JSONObject json = new JSONObject(mJsonData);
			mType = json.optString("type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mIvPic = (ImageView) findViewById(R.id.ivPic);
		// The camera is launched on first creation; on recreation the camera app's pending result arrives
		// instead, while a camera in this screen went with the old one and opens again.
		if (savedInstanceState == null || WQApplication.isUseCurActivityCamera()) {
			launchCameraPhoto(false);
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// The base class receives the layout that contains ivPic through this attribute.
		ba.mActivityLayoutId = R.layout.web_case_ocr_activity2;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the pixels of the last decoded photo when the screen is destroyed.
		recycleBitmap();
	}

	Bitmap bitmap;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// leave when the camera was cancelled
		if (requestCode == RequestCode_LaunchCamera) {
            if (resultCode == RESULT_OK){
            	super.onActivityResult(requestCode, resultCode, data);
            }else{
            	finish();
            }
        }else{
        	super.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	
	
	@Override
	protected void onPictureChoosed(String oriPath, String cutPath) {
		super.onPictureChoosed(oriPath, cutPath);
		// Every capture overwrites the same ocr/temp.jpg, so only the latest photo is kept and the
		// original file is not touched.
		final String saveFile = FilePaths.getTempFilePath("ocr/temp.jpg");
		FileHelper.copyFile(saveFile, oriPath);
		setBitmapFromFile(saveFile);

		// get creates and registers the plugin on first use, then starts the upload and the scan
		// animation.
		OCRProgressPlugin.get(this).start(mType, saveFile);
	}

	/**
	 * Recycles the previous bitmap before decoding. If decoding throws any Throwable, such as
	 * running out of memory, it falls back to XApplication.setBitmapFromFile and returns that
	 * call's result.
	 */
	public boolean setBitmapFromFile(String file) {
		boolean ret = false;
		try {
			recycleBitmap();
			bitmap = BitmapFactory.decodeFile(file);
			mIvPic.setImageBitmap(bitmap);
			ret = true;
		} catch (final Throwable e) {
			e.printStackTrace();
			ret = XApplication.setBitmapFromFile(mIvPic, file);
		}
		return ret;
	}

	public void recycleBitmap() {
		if (null != bitmap) {
			bitmap.recycle();
		}
	}

	@Override
	public void onOCRCallBack(int code, String result) {
	}
}
