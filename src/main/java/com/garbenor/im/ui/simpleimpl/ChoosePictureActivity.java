/*
 * Lets the user pick up to a given number of pictures from the device's image store and returns
 * their paths. onCreate reads the limit, sets up the grid and loads every image path, newest
 * first, into mPaths. Each grid cell shows a thumbnail and, when picked, a badge with its place in
 * the choosing order, taken from mChoosed. Tapping a cell toggles it, and the title's right button
 * returns mChoosed in that order. mPaths is filled once and not changed after, so grid positions
 * stay valid for the taps.
 */
package com.garbenor.im.ui.simpleimpl;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.NameObject;
import com.garbenor.core.ToastManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing_core.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures of the phone's albums (newest first), at most "maxchoosecount" (1 unless given);
 * 完成 returns them as "pics", a list of NameObject whose id is the picture's path.
 */
public class ChoosePictureActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	private final List<String> mPaths = new ArrayList<String>();
	private final ArrayList<String> mChoosed = new ArrayList<String>();
	private int mMaxCount;
	private PictureAdapter mAdapter;

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.photo;
		ba.mAddBackButton = true;
		ba.mActivityLayoutId = R.layout.activity_choose_picture;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing, zero or negative "maxchoosecount" becomes 1; 9 stays 9.
		mMaxCount = Math.max(1, getIntent().getIntExtra("maxchoosecount", 1));
		addTextButtonInTitleRight(R.string.complete);
		GridView gv = (GridView)findViewById(R.id.gv);
		gv.setOnItemClickListener(this);
		mAdapter = new PictureAdapter();
		gv.setAdapter(mAdapter);
		loadPictures();
	}

	private void loadPictures(){
		// Only the DATA column is asked for, so column 0 is the file path; DATE_ADDED DESC puts
		// the newest first.
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves the list empty, and the grid is still notified.
		if(c != null){
			try {
				while(c.moveToNext()){
					String path = c.getString(0);
					// Rows without a path or whose file is not a regular file are skipped.
					if(path != null && new File(path).isFile()){
						mPaths.add(path);
					}
				}
			} finally {
				// The cursor is closed even if reading a row throws.
				c.close();
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = mPaths.get(position);
		// remove is true when the path was already picked, so a second tap unpicks it; with [a, b,
		// c] picked, tapping a leaves [b, c] and their badges read 1 and 2.
		if(mChoosed.remove(path)){
			mAdapter.notifyDataSetChanged();
		}else if(mChoosed.size() < mMaxCount){
			mChoosed.add(path);
			mAdapter.notifyDataSetChanged();
		}else{
			// The limit is put into the message text.
			ToastManager.getInstance().show(getString(R.string.photo_add_limit, mMaxCount));
		}
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		ArrayList<NameObject> pics = new ArrayList<NameObject>();
		// Each result keeps the path as its id and the file's name as its name, in choosing order.
		for(String path : mChoosed){
			pics.add(new NameObject(path, new File(path).getName()));
		}
		Intent data = new Intent();
		data.putExtra("pics", pics);
		setResult(RESULT_OK, data);
		finish();
	}

	private class PictureAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return mPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				FrameLayout fl = new FrameLayout(parent.getContext());
				// Each cell is a square a quarter of the screen wide.
				int size = WQApplication.getScreenWidth() / 4;
				fl.setLayoutParams(new AbsListView.LayoutParams(size, size));
				ImageView iv = new ImageView(parent.getContext());
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The image is child 0 and the badge child 1; getView finds them by these indexes.
				fl.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				TextView tv = new TextView(parent.getContext());
				tv.setTextColor(0xffffffff);
				tv.setBackgroundColor(0xff1e88e5);
				tv.setGravity(Gravity.CENTER);
				int d = SystemUtils.dipToPixel(parent.getContext(), 22);
				fl.addView(tv, new FrameLayout.LayoutParams(d, d, Gravity.TOP | Gravity.RIGHT));
				convertView = fl;
			}
			FrameLayout fl = (FrameLayout)convertView;
			String path = mPaths.get(position);
			// The thumbnail is set on every bind because cells are reused for other paths.
			WQApplication.setThumbBitmap((ImageView)fl.getChildAt(0), path, 0);
			// indexOf gives the place in choosing order: -1 hides the badge, the third pick shows
			// "3".
			int index = mChoosed.indexOf(path);
			TextView tv = (TextView)fl.getChildAt(1);
			tv.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
			tv.setText(String.valueOf(index + 1));
			return convertView;
		}
	}
}
