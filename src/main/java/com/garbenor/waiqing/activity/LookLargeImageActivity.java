/*
 * Full-screen viewer for one image file, whose path arrives in the filePath extra. The file is
 * streamed into a LargeImageView through InputStreamBitmapDecoderFactory and shown at half scale.
 * A click does nothing, a long click is consumed, and a double click is reported as not handled
 * here.
 */
package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import com.shizhefei.view.largeimage.LargeImageView;
import com.shizhefei.view.largeimage.factory.InputStreamBitmapDecoderFactory;
import com.garbenor.waiqing_core.R;

import java.io.FileInputStream;
import java.io.IOException;

public class LookLargeImageActivity extends FragmentActivity {
	private LargeImageView largeImageView;
	private String mFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFilePath = getIntent().getStringExtra("filePath");

		setContentView(R.layout.activity_looklargeimage);
		largeImageView = findViewById(R.id.largeImageView);
		largeImageView.setOnClickListener(onClickListener);
		largeImageView.setOnLongClickListener(onLongClickListener);
		largeImageView.setOnDoubleClickListener(onDoubleClickListener);

		// A file that cannot be opened only prints the stack trace, which leaves the viewer empty.
		try {
			FileInputStream inputStream = new FileInputStream(mFilePath);
			largeImageView.setImage(new InputStreamBitmapDecoderFactory(inputStream));
			// onCreate already runs on the UI thread, so this runs at once, right after setImage.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					largeImageView.setScale(0.5f);
				}
			});

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			largeImageView.setEnabled(!isChecked);
		}
	};

	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so no further handling follows.
			return true;
		}
	};

	private LargeImageView.CriticalScaleValueHook criticalScaleValueHook = new LargeImageView.CriticalScaleValueHook() {

		@Override
		public float getMinScale(LargeImageView bigImageView, int imageWidth, int imageHeight,
								 float criticalValue) {
			return 1.0f;
		}

		@Override
		public float getMaxScale(LargeImageView bigImageView, int imageWidth, int imageHeight,
								 float criticalValue) {
			return 4.0f;
		}
	};

	private LargeImageView.OnDoubleClickListener onDoubleClickListener = new LargeImageView.OnDoubleClickListener() {

		@Override
		public boolean onDoubleClick(LargeImageView largeImageView, MotionEvent e) {
			// Returning false reports the double tap as not handled by this listener.
			return false;
		}
	};

	/**
	 * The path is passed on as given; the viewer opens it with FileInputStream.
	 */
	public static void launch(Activity activity, String filePath) {
		Intent intent = new Intent(activity, LookLargeImageActivity.class);
		intent.putExtra("filePath", filePath);
		activity.startActivity(intent);
	}

}
