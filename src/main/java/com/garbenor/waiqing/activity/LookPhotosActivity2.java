package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.garbenor.adapter.CommonPagerAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.PicProtocol;
import com.garbenor.core.XApplication;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shows pictures one per page, starting at the given one; the title shows "page/count". The
 * pictures come from a PicProvider (subclasses give their own, e.g. with each picture's record);
 * by default the "pics" extra (an ArrayList of String, file paths or urls). Extra "pic": the one
 * shown first. A tap on a page hides or shows the title (unless turned off), or with large images
 * opens the picture zoomable; the title's save button saves the shown picture to the gallery.
 */
public class LookPhotosActivity2 extends BaseActivity implements ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;

	private CommonPagerAdapter mAdapter;

	private PicProvider mPicProvider;

	private boolean mUseLargeImage;

	private boolean mIsAutoHideTitle = true;

	private boolean mAddSaveBtn = true;

	public static void launch(Activity activity, String pic, ArrayList<String> pics) {
		Intent intent = new Intent(activity, LookPhotosActivity2.class);
		intent.putExtra("pic", pic);
		intent.putExtra("pics", pics);
		activity.startActivity(intent);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.common_activity_look_photos;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPicProvider = onCreatePicProvider();
		String pic = getIntent().getStringExtra("pic");
		if (mPicProvider.size() == 0 && pic != null) {
			mPicProvider.mPics.add(new StringPic(pic));
		}
		mViewPager = (ViewPager) findViewById(R.id.vp);
		mViewPager.setAdapter(mAdapter = new CommonPagerAdapter() {
			@Override
			public int getCount() {
				return mPicProvider.size();
			}

			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}

			@Override
			protected View getView(View convertView, int position, ViewGroup parent) {
				ImageView iv = new ImageView(parent.getContext());
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setOnClickListener(mOnPageClickListener);
				onInitImageView(iv, position, mPicProvider.get(position).getPic());
				return iv;
			}
		});
		mViewPager.addOnPageChangeListener(this);
		int index = 0;
		if (pic != null) {
			index = Math.max(0, mPicProvider.getAllPic().indexOf(pic));
		}
		mViewPager.setCurrentItem(index, false);
		onPageSelected(index);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mAddSaveBtn) {
			addTextButtonInTitleRight(R.string.save);
		}
	}

	/**
	 * The pictures shown; by default those of the "pics" extra.
	 */
	@SuppressWarnings("unchecked")
	protected PicProvider onCreatePicProvider() {
		PicProvider provider = new PicProvider();
		ArrayList<String> pics = (ArrayList<String>) getIntent().getSerializableExtra("pics");
		if (pics != null) {
			for (String pic : pics) {
				provider.mPics.add(new StringPic(pic));
			}
		}
		return provider;
	}

	/**
	 * Call before super.onCreate: a tap on a page opens the picture zoomable.
	 */
	public void setUseLargeImage(boolean useLargeImage) {
		mUseLargeImage = useLargeImage;
	}

	public void setIsAutoHideTitle(boolean autoHideTitle) {
		mIsAutoHideTitle = autoHideTitle;
	}

	/**
	 * Call in onCreate: whether the title gets the save button.
	 */
	public void setAddSaveBtn(boolean addSaveBtn) {
		mAddSaveBtn = addSaveBtn;
	}

	public PicProvider getPicProvider() {
		return mPicProvider;
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	@Override
	public RelativeLayout getViewTitle() {
		return mRelativeLayoutTitle;
	}

	/**
	 * Where the picture loads from: a local file as a "file://" url, else the url itself.
	 */
	public String getLoadUrl(String pic) {
		if (pic != null && new File(pic).isFile()) {
			return "file://" + pic;
		}
		return pic;
	}

	/**
	 * Shows the picture in the page's image view.
	 */
	public void onInitImageView(ImageView imageView, int position, String url) {
		XApplication.setBitmap(imageView, getLoadUrl(url), 0);
	}

	/**
	 * Shows the provider's pictures again (after pictures were removed or added); closes when none
	 * is left.
	 */
	public void reload() {
		if (mPicProvider.size() == 0) {
			finish();
			return;
		}
		mAdapter.notifyDataSetChanged();
		onPageSelected(mViewPager.getCurrentItem());
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		if (mPicProvider.size() > 0) {
			WUtils.savePictureToLocal(this, getLoadUrl(mPicProvider.get(mViewPager.getCurrentItem()).getPic()));
		}
	}

	private View.OnClickListener mOnPageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mUseLargeImage) {
				openLargeImage(mPicProvider.get(mViewPager.getCurrentItem()).getPic());
			} else if (mIsAutoHideTitle && mRelativeLayoutTitle != null) {
				mRelativeLayoutTitle.setVisibility(mRelativeLayoutTitle.getVisibility() == View.VISIBLE
						? View.GONE : View.VISIBLE);
			}
		}
	};

	/**
	 * The zoomable view reads a file: a url is downloaded to the cache first.
	 */
	private void openLargeImage(final String pic) {
		if (pic != null && new File(pic).isFile()) {
			launchLargeImage(pic);
			return;
		}
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				final File file = new File(SystemUtils.getExternalCachePath(LookPhotosActivity2.this),
						"large_" + Integer.toHexString(String.valueOf(pic).hashCode()) + ".jpg");
				try {
					if (!file.isFile()) {
						HttpURLConnection conn = (HttpURLConnection) new URL(pic).openConnection();
						InputStream is = conn.getInputStream();
						FileOutputStream os = new FileOutputStream(file);
						try {
							FileHelper.copyFile(os, is);
						} finally {
							is.close();
							os.close();
							conn.disconnect();
						}
					}
					XApplication.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							launchLargeImage(file.getAbsolutePath());
						}
					});
				} catch (Exception e) {
					file.delete();
					e.printStackTrace();
				}
			}
		});
	}

	private void launchLargeImage(String path) {
		Intent intent = new Intent(this, LookLargeImageActivity.class);
		intent.putExtra("filePath", path);
		startActivity(intent);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (mTextViewTitle != null && mPicProvider.size() > 0) {
			mTextViewTitle.setText((position + 1) + "/" + mPicProvider.size());
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * The pictures a LookPhotosActivity2 shows, in order.
	 */
	public static class PicProvider {

		final List<PicProtocol> mPics = new ArrayList<PicProtocol>();

		public PicProtocol get(int position) {
			return mPics.get(position);
		}

		public int size() {
			return mPics.size();
		}

		public List<String> getAllPic() {
			List<String> pics = new ArrayList<String>();
			for (PicProtocol p : mPics) {
				pics.add(p.getPic());
			}
			return pics;
		}

		/**
		 * Removes the first picture with this url or path; false when none had it.
		 */
		public boolean remove(String pic) {
			for (int i = 0; i < mPics.size(); i++) {
				if (pic != null && pic.equals(mPics.get(i).getPic())) {
					mPics.remove(i);
					return true;
				}
			}
			return false;
		}

		public void replaceAll(Collection<? extends PicProtocol> pics) {
			mPics.clear();
			if (pics != null) {
				mPics.addAll(pics);
			}
		}
	}

	/**
	 * Pictures that are records of their own (their get gives back the record).
	 */
	public static class SimpleProtocolProvider<T extends PicProtocol> extends PicProvider {

		public SimpleProtocolProvider(Collection<T> pics) {
			replaceAll(pics);
		}
	}

	private static class StringPic implements PicProtocol {

		private final String mPic;

		StringPic(String pic) {
			mPic = pic;
		}

		@Override
		public String getPic() {
			return mPic;
		}
	}
}
