/*
 * Previews the photo file named by the "path" extra and returns the user's decision to the caller.
 * onCreate decodes a bitmap sampled to the screen width and labels the original-picture checkbox
 * with the "size" extra formatted as a file size. onClick builds the result and finishes, and
 * onDestroy recycles the decoded bitmap. Both buttons finish with RESULT_OK, so the caller tells
 * them apart by the "retry" extra.
 */
package com.garbenor.waiqing.activity.choose;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

/**
 * Shows the photo just taken (extras "path" and "size"): "retake" ends with the extra retry, "use"
 * hands the path back with whether the original (uncompressed) picture is wanted.
 */
public class ChoosePhotoCameraActivity extends BaseActivity implements View.OnClickListener{

	private String		mPath;
	private CheckBox	mCheckBoxOriginal;
	private Bitmap		mBitmap;
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_choose_photo_camera;
		ba.mHasTitle = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPath = getIntent().getStringExtra("path");
		long size = getIntent().getLongExtra("size", 0);
		// Sampling to the screen width in both directions keeps a large camera file from being
		// decoded at full size; the bitmap is kept so it can be recycled later.
		mBitmap = SystemUtils.decodeSampledBitmapFromFilePath(mPath, XApplication.getScreenWidth(), XApplication.getScreenWidth());
		((ImageView)findViewById(R.id.ivPhoto)).setImageBitmap(mBitmap);
		mCheckBoxOriginal = (CheckBox)findViewById(R.id.cbOriginal);
		mCheckBoxOriginal.setText(getString(R.string.forms_photo_original, Formatter.formatFileSize(this, size)));
		findViewById(R.id.btnRetake).setOnClickListener(this);
		findViewById(R.id.btnUse).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		if(v.getId() == R.id.btnRetake){
			data.putExtra("retry", true);
		}else{
			data.putExtra("path", mPath);
			data.putExtra("original", mCheckBoxOriginal.isChecked());
		}
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap is used only for this preview, so it is released when the screen ends.
		if(mBitmap != null){
			mBitmap.recycle();
		}
	}
}
