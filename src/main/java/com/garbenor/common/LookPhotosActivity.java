/*
 * Shows a pager of pictures, each page an image view filled from a local file or a url, with the
 * title showing the current page over the count. onCreate builds mPics from the intent extras,
 * sets an adapter that reads mPics live, and jumps to the first picture; page changes and reload
 * refresh the title. The title's right button takes the current picture and saves it on a
 * background thread through savePicture, then shows the outcome as a toast on the UI thread.
 * Subclasses may change mPics and call reload, or override onInitImageView to load pictures
 * another way.
 */
package com.garbenor.common;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.garbenor.adapter.CommonPagerAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.library.R;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shows pictures (file paths or urls) one per page, starting at the given one; the title shows
 * "page/count". The title's right button saves the shown picture to the gallery.
 * Extras: "pic" (the picture shown first) and "pics" (all of them, an ArrayList of String).
 */
public class LookPhotosActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	protected ViewPager mViewPager;
	/**
	 * Read by the adapter on every call, so changes to it show only after reload.
	 */
	protected ArrayList<String> mPics;
	protected View mViewTitleRight;

	private CommonPagerAdapter mAdapter;

	/**
	 * pics goes in as a Serializable extra, which onCreate reads back with getSerializableExtra; a
	 * null list is allowed and falls back to pic alone.
	 */
	public static void launch(Activity activity, String pic, ArrayList<String> pics) {
		Intent intent = new Intent(activity, LookPhotosActivity.class);
		intent.putExtra("pic", pic);
		intent.putExtra("pics", pics);
		activity.startActivity(intent);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPics = (ArrayList<String>) getIntent().getSerializableExtra("pics");
		String pic = getIntent().getStringExtra("pic");
		// With no list, a lone pic becomes a one-item list; with neither, mPics stays empty and
		// the pager has no pages.
		if (mPics == null) {
			mPics = new ArrayList<String>();
		}
		if (mPics.isEmpty() && pic != null) {
			mPics.add(pic);
		}
		mViewTitleRight = addTextButtonInTitleRight(R.string.save);
		mViewPager = (ViewPager) findViewById(R.id.vp);
		mViewPager.setAdapter(mAdapter = new CommonPagerAdapter() {
			@Override
			public int getCount() {
				return mPics.size();
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes the pager drop and rebuild every page on
				// notifyDataSetChanged, so reload shows removed pictures as gone instead of as
				// stale pages.
				return POSITION_NONE;
			}

			@Override
			protected View getView(View convertView, int position, ViewGroup parent) {
				// Reuses a recycled ImageView when one is given; clearing its drawable first keeps
				// the previous picture from showing while the new one loads.
				ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setImageDrawable(null);
				onInitImageView(iv, position, mPics.get(position));
				return iv;
			}
		});
		mViewPager.addOnPageChangeListener(this);
		// indexOf gives -1 when pic is not in the list, and max turns that into the first page.
		// For example, pics [a, b, c] with pic c gives index 2 and the title 3/3.
		int index = pic == null ? 0 : Math.max(0, mPics.indexOf(pic));
		// false jumps straight to the page without the scroll animation.
		mViewPager.setCurrentItem(index, false);
		updateTitle();
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.common_activity_look_photos;
		ba.mAddBackButton = true;
	}

	/**
	 * Shows the picture (a file path or a url) in the page's image view.
	 */
	protected void onInitImageView(ImageView imageView, int position, String pic) {
		// A path naming an existing file loads from disk; anything else, null included, goes to
		// XApplication.setBitmap.
		if (pic != null && new File(pic).isFile()) {
			XApplication.setBitmapFromFile(imageView, pic);
		} else {
			XApplication.setBitmap(imageView, pic, 0);
		}
	}

	/**
	 * Shows mPics again (after pictures were removed); closes when none is left.
	 */
	protected void reload() {
		if (mPics.isEmpty()) {
			finish();
			return;
		}
		mAdapter.notifyDataSetChanged();
		updateTitle();
	}

	private void updateTitle() {
		// Skipped when there is no title view or no picture, so an empty list never shows 1/0.
		if (mTextViewTitle != null && !mPics.isEmpty()) {
			mTextViewTitle.setText((mViewPager.getCurrentItem() + 1) + "/" + mPics.size());
		}
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		if (mPics.isEmpty()) {
			return;
		}
		// The picture is read on the UI thread before the background work starts, so a later page
		// change does not change which picture is saved.
		final String pic = mPics.get(mViewPager.getCurrentItem());
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				final boolean ok = savePicture(LookPhotosActivity.this, pic);
				XApplication.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						mToastManager.show(ok ? R.string.look_photos_save_success : R.string.look_photos_save_fail);
					}
				});
			}
		});
	}

	/**
	 * Copies the picture (downloaded first when it is a url) into the gallery.
	 */
	public static boolean savePicture(Context context, String pic) {
		// The name is IMG_ followed by the current time in milliseconds; it is used both for the
		// gallery entry and for the temporary download.
		String name = "IMG_" + System.currentTimeMillis() + ".jpg";
		try {
			if (new File(pic).isFile()) {
				SystemUtils.saveImageToGallery(context, pic, name);
				return true;
			}
			// A url is first downloaded into the external cache under the same name, then copied
			// into the gallery, and the temporary file is deleted after that.
			File temp = new File(SystemUtils.getExternalCachePath(context), name);
			HttpURLConnection conn = (HttpURLConnection) new URL(pic).openConnection();
			InputStream is = conn.getInputStream();
			FileOutputStream os = new FileOutputStream(temp);
			try {
				FileHelper.copyFile(os, is);
			} finally {
				is.close();
				os.close();
				conn.disconnect();
			}
			SystemUtils.saveImageToGallery(context, temp.getAbsolutePath(), name);
			temp.delete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		updateTitle();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
