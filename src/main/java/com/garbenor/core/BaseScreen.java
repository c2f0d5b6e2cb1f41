package com.garbenor.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.library.R;

/**
 * The frame of a BaseActivity (or of an activity group): its title bar (back button, title text, buttons on the right), the
 * progress dialog shown while events run, and the fail / no-result views over the content.
 */
public class BaseScreen {

	protected final Activity		mActivity;
	private final boolean			mHasTitle;

	RelativeLayout					mRelativeLayoutTitle;
	TextView						mTextViewTitle;
	ImageView						mImageViewBack;
	private LinearLayout			mLayoutTitleRight;
	private View					mViewTitleRight;

	private ProgressDialog			mProgressDialog;
	private int						mProgressCount;
	private boolean					mXProgressFocusable;
	private CharSequence			mXProgressText;

	private ContentStatusViewProvider mContentStatusViewProvider;

	private final InterfaceHelper	mInterfaceHelper = new InterfaceHelper();

	public BaseScreen(Activity activity, boolean hasTitle) {
		mActivity = activity;
		mHasTitle = hasTitle;
	}

	/**
	 * The content view: the title bar (when the screen has one) above the activity's layout.
	 */
	public View createContentView(int layoutId) {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		LinearLayout root = new LinearLayout(mActivity);
		root.setOrientation(LinearLayout.VERTICAL);
		if (mHasTitle) {
			mRelativeLayoutTitle = (RelativeLayout) inflater.inflate(R.layout.xlibrary_titlebar, root, false);
			mTextViewTitle = (TextView) mRelativeLayoutTitle.findViewById(R.id.core_title_text);
			mImageViewBack = (ImageView) mRelativeLayoutTitle.findViewById(R.id.core_title_back);
			mLayoutTitleRight = (LinearLayout) mRelativeLayoutTitle.findViewById(R.id.core_title_right);
			root.addView(mRelativeLayoutTitle);
		}
		if (layoutId != 0) {
			View content = inflater.inflate(layoutId, root, false);
			root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}
		return root;
	}

	/**
	 * The activity's layout as the whole content view; the title bar views are those the layout
	 * holds (the xlibrary_titlebar ids), if any.
	 */
	public View bindContentView(int layoutId) {
		View content = LayoutInflater.from(mActivity).inflate(layoutId, null);
		View title = content.findViewById(R.id.core_title_bar);
		if (title instanceof RelativeLayout) {
			mRelativeLayoutTitle = (RelativeLayout) title;
		}
		mTextViewTitle = (TextView) content.findViewById(R.id.core_title_text);
		mImageViewBack = (ImageView) content.findViewById(R.id.core_title_back);
		mLayoutTitleRight = (LinearLayout) content.findViewById(R.id.core_title_right);
		return content;
	}

	/**
	 * The screen's interfaces set by its plugins (e.g. the creator of its find button).
	 */
	public InterfaceHelper getInterfaceHelper() {
		return mInterfaceHelper;
	}

	public boolean hasTitle() {
		return mHasTitle;
	}

	public TextView getTextViewTitle() {
		return mTextViewTitle;
	}

	public ImageView getImageViewBack() {
		return mImageViewBack;
	}

	public View getViewTitle() {
		return mRelativeLayoutTitle;
	}

	/**
	 * The first button added to the right of the title, or null.
	 */
	public View getViewTitleRight() {
		return mViewTitleRight;
	}

	public void addBackButton() {
		if (mImageViewBack != null) {
			mImageViewBack.setVisibility(View.VISIBLE);
			mImageViewBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.onBackPressed();
				}
			});
		}
	}

	public View addTextButtonInTitleRight(int textId) {
		TextView tv = new TextView(mActivity);
		tv.setText(textId);
		tv.setTextColor(0xFFFFFFFF);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setGravity(Gravity.CENTER);
		int padding = (int) (12 * mActivity.getResources().getDisplayMetrics().density);
		tv.setPadding(padding, 0, padding, 0);
		addTitleRightView(tv);
		return tv;
	}

	public View addImageButtonInTitleRight(int resId) {
		View iv = createTitleRightImageButton(resId);
		addTitleRightView(iv);
		return iv;
	}

	/**
	 * An image button as those on the right of the title, not yet placed anywhere.
	 */
	public View createTitleRightImageButton(int resId) {
		ImageView iv = new ImageView(mActivity);
		iv.setImageResource(resId);
		iv.setScaleType(ImageView.ScaleType.CENTER);
		int size = (int) (48 * mActivity.getResources().getDisplayMetrics().density);
		iv.setMinimumWidth(size);
		iv.setMinimumHeight(size);
		return iv;
	}

	private void addTitleRightView(View v) {
		if (mLayoutTitleRight == null) {
			return;
		}
		mLayoutTitleRight.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (mViewTitleRight == null) {
			mViewTitleRight = v;
		}
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onTitleRightButtonClicked(view);
			}
		});
	}

	/**
	 * A click on a button of the title's right side: the BaseActivity's onTitleRightButtonClicked.
	 */
	protected void onTitleRightButtonClicked(View v) {
		if (mActivity instanceof BaseActivity) {
			((BaseActivity) mActivity).onTitleRightButtonClicked(v);
		}
	}

	public void showXProgressDialog() {
		showXProgressDialog(null);
	}

	/**
	 * Shows the progress dialog (counted: each show needs its dismiss).
	 */
	public void showXProgressDialog(CharSequence text) {
		mProgressCount++;
		if (text != null) {
			mXProgressText = text;
		}
		if (mActivity.isFinishing()) {
			return;
		}
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(mXProgressText == null
				? mActivity.getString(R.string.core_progress_loading) : mXProgressText);
		if (!mXProgressFocusable && mProgressDialog.getWindow() != null) {
			// the back key still goes to the screen
			mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	public void setXProgressText(CharSequence text) {
		mXProgressText = text;
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(text);
		}
	}

	/**
	 * A focusable progress dialog takes the back key (the screen can't be left while it shows).
	 */
	public void setIsXProgressFocusable(boolean focusable) {
		mXProgressFocusable = focusable;
		if (mProgressDialog != null && mProgressDialog.getWindow() != null) {
			if (focusable) {
				mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			} else {
				mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
		}
	}

	public boolean isXProgressDialogShowing() {
		return mProgressDialog != null && mProgressDialog.isShowing();
	}

	public void dismissXProgressDialog() {
		if (mProgressCount > 0) {
			mProgressCount--;
		}
		if (mProgressCount == 0) {
			dismissAllXProgressDialog();
		}
	}

	public void dismissAllXProgressDialog() {
		mProgressCount = 0;
		mXProgressText = null;
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	public ContentStatusViewProvider getContentStatusViewProvider() {
		if (mContentStatusViewProvider == null) {
			mContentStatusViewProvider = new SimpleContentStatusViewProvider(mActivity);
		}
		return mContentStatusViewProvider;
	}

	public void setFailText(CharSequence text) {
		getContentStatusViewProvider().setFailText(text);
	}

	public void showFailView() {
		getContentStatusViewProvider().showFailView();
	}

	public void hideFailView() {
		getContentStatusViewProvider().hideFailView();
	}

	public void showNoResultView() {
		getContentStatusViewProvider().showNoResultView();
	}

	public void hideNoResultView() {
		getContentStatusViewProvider().hideNoResultView();
	}

	public void showNetworkErrorTip() {
		ToastManager.getInstance(mActivity).show(R.string.core_network_error);
	}
}
